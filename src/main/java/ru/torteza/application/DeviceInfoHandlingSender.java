/*
 * Sends device information, device state and device problems to the server. Info and state are
 * each sent only when they differ, by equals, from the last value sent, and null input is ignored.
 * Problems are logged and sent as Warning events on every call.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class DeviceInfoHandlingSender implements DeviceInfoListener, DeviceStateListener, DeviceProblemListener {
  private ClientInterface client;
  private DeviceInfo last;
  private DeviceState lastState;
  private Logger log;

  public DeviceInfoHandlingSender(ClientInterface client) {
    if(client == null) {
      throw new NullPointerException("Client interface is needed");
    }
    this.client = client;
    log = Logger.getLogger("app");
  }

  public void onDeviceInfo(DeviceInfo info) {
    if(info == null) return;
    // Identical info repeated many times is sent once. Fields are copied as they are, nulls
    // included, unlike CompatDeviceInfoListener.
    if(last == null || !last.equals(info)) {
      ru.torteza.hardware.device.DeviceInfo di = new ru.torteza.hardware.device.DeviceInfo(info.getDeviceClass(), info.getDeviceType());
      di.setFirmware(info.getFirmware());
      di.setFirmware1(info.getFirmware1());
      di.setFirmware2(info.getFirmware2());
      di.setInfo(info.getInfo());
      di.setModel(info.getModel());
      di.setPort(info.getPort());
      di.setProto(info.getProto());
      di.setSerial(info.getSerial());
      di.setVendor(info.getVendor());
      client.send(di);
      // Recorded only after client.send returns. If send throws, last is not updated and equal
      // info is tried again on the next call.
      last = info;
    }
  }

  public void onState(DeviceState ds) {
    if(ds == null) return;
    if(lastState == null || !lastState.equals(ds)) {
      // Class, state and flags are copied into the server status type. The state is then
      // remembered so equal states are not sent again.
      DeviceStatus ds1 = new DeviceStatus(ds.getDeviceClass(), ds.getState(), ds.getFlags());
      client.sendStatus(ds1);
      lastState = ds;
    }
  }

  /**
   * No deduplication here: every problem is logged and sent as a Warning event, with the device id
   * and the message joined by a space.
   */
  public void onProblem(DeviceId di, String message) {
    log.error("" + di + " " + message);
    client.sendEvent(new Event(EventType.Warning, "" + di.toString() + " " + message));
  }
}
