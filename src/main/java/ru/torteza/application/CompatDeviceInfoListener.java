/*
 * Turns each handling-layer DeviceInfo into the hardware DeviceInfo type and sends it to the
 * server on every call, replacing null text fields with n/a. Unlike DeviceInfoHandlingSender, it
 * keeps no previous value, so identical info is sent again. It also carries the update flag and
 * the update list.
 */
package ru.torteza.application;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.srv.connector.ClientInterface;

public class CompatDeviceInfoListener implements DeviceInfoListener {
  /**
   * Protected so subclasses can use the client. onDeviceInfo is final, so subclasses cannot change
   * the conversion.
   */
  protected final ClientInterface client;

  public CompatDeviceInfoListener(ClientInterface client) {
    if (client == null) throw new NullPointerException("ClientInterface is null");
    this.client = client;
  }

  @Override
  public final void onDeviceInfo(DeviceInfo info) {
    ru.torteza.hardware.device.DeviceInfo di = new ru.torteza.hardware.device.DeviceInfo(info.getDeviceClass(), info.getDeviceType());
    di.setFirmware(getNotNull(info.getFirmware()));
    di.setFirmware1(getNotNull(info.getFirmware1()));
    di.setFirmware2(getNotNull(info.getFirmware2()));
    di.setPort(getNotNull(info.getPort()));
    di.setInfo(getNotNull(info.getInfo()));
    di.setModel(getNotNull(info.getModel()));
    di.setProto(getNotNull(info.getProto()));
    di.setVendor(getNotNull(info.getVendor()));
    di.setSerial(getNotNull(info.getSerial()));
    di.setHasUpdate(info.isHasUpdate());
    // Update info is set only when a list exists, using the list's toString form. Otherwise the
    // target keeps its default.
    if (info.getUpdateList() != null)
      di.setUpdateInfo(info.getUpdateList().toString());

    client.send(di);
  }

  /**
   * Example: a null serial becomes n/a, and an empty string stays empty.
   */
  private String getNotNull(String val) {
    return val == null ? "n/a" : val;
  }
}
