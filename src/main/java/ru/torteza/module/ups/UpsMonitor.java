/*
 * Wraps a NUT client connection and reads power status and battery figures for the UPS devices the
 * server lists. connect opens the connection and caches the device list. The readers refresh that
 * cache and look variables up by device name. Instead of throwing, they report failure as null for
 * text, false for flags and ND for numbers. Methods without a Device argument act on the first
 * device in the list.
 */
package ru.torteza.module.ups;

import java.io.IOException;

import org.networkupstools.jnut.Client;
import org.networkupstools.jnut.Device;
import org.networkupstools.jnut.NutException;
import org.networkupstools.jnut.Variable;

public class UpsMonitor {

    /**
     * Sentinel for a number that could not be read or parsed.
     */
    public static final int ND = -999;
    private final Client client;
    private Device[] deviceList;
    private String host = "localhost";
    /**
     * 3493 is the standard port of the NUT server.
     */
    private int port = 3493;
    private String login = "";
    private String pass = "";

    public UpsMonitor() {
        client = new Client();
    }

    public UpsMonitor(String host, int port) {
        this.host = host;
        this.port = port;
        client = new Client();
    }

    public UpsMonitor(String host, int port, String login, String pass) {
        this.host = host;
        this.port = port;
        this.login = login;
        this.pass = pass;
        client = new Client();
    }

    /**
     * An exception from client.connect gives false. A listing failure does not, and only leaves
     * deviceList null.
     */
    public boolean connect() {
        try {
            client.connect(host, port, login, pass);
            getDevices();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Replaces the cached list on each call. It holds the server's current list when connected,
     * and null otherwise or after an IO or protocol error.
     */
    protected void getDevices() {
        try {
            if (isConnected()) {
                deviceList = client.getDeviceList();
            } else {
                deviceList = null;
            }
        } catch (IOException ex) {
            deviceList = null;
        } catch (NutException ex) {
            deviceList = null;
        }

    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Refreshes the list, then asks the client for the device by name, so a Device from an earlier
     * listing is looked up afresh. Returns null when disconnected, when the device is missing, or
     * on any IO or NUT error.
     */
    public String getVariableValue(Device device, String variable) {
        if (!isConnected()) {
            return null;
        }
        getDevices();
        try {
            Device dev = client.getDevice(device.getName());
            if (dev == null) {
                return null;
            }
            Variable var = dev.getVariable(variable);
            return var.getValue();
        } catch (IOException ex) {
            return null;
        } catch (NutException ex) {
            return null;
        }

    }

    /**
     * Uses only the first device. Each call queries the server for the list again, and a null list
     * reads as not on battery.
     */
    public boolean isOnBattery() {
        getDevices();
        if (deviceList != null) {
            return isOnBattery(deviceList[0]);
        }
        return false;
    }

    public boolean isOnLine() {
        getDevices();
        if (deviceList != null) {
            return isOnLine(deviceList[0]);
        }
        return false;
    }

    public int getBatteryCharge() {
        getDevices();
        if (deviceList != null) {
            return getBatteryCharge(deviceList[0]);
        }
        return ND;
    }

    public int getBatteryRuntime() {
        getDevices();
        if (deviceList != null) {
            return getBatteryRuntime(deviceList[0]);
        }
        return ND;
    }

    public String getBatteryInfo() {
        getDevices();
        if (deviceList != null) {
            return getBatteryInfo(deviceList[0]);
        }
        return null;
    }

    /**
     * Substring test on ups.status, so "OB DISCHRG" gives true. A missing status gives false, so
     * isOnBattery and isOnLine can both be false at once.
     */
    public boolean isOnBattery(Device device) {
        String answer = getVariableValue(device, "ups.status");

        if (answer != null) {
            return answer.contains("OB");
        }
        return false;
    }

    public boolean isOnLine(Device device) {
        String answer = getVariableValue(device, "ups.status");
        if (answer != null) {
            return answer.contains("OL");
        }
        return false;
    }

    /**
     * Example: "87" gives 87, while a missing value gives ND and so does "87.5", which parseInt
     * rejects.
     */
    public int getBatteryCharge(Device device) {
        int result = ND;
        String answer = getVariableValue(device, "battery.charge");

        if (answer != null) {
            try {
                result = Integer.parseInt(answer);
            } catch (NumberFormatException ex) {
                return ND;
            }
        }
        return result;
    }

    /**
     * Same parsing and ND fallback as getBatteryCharge, applied to battery.runtime.
     */
    public int getBatteryRuntime(Device device) {
        int result = ND;
        String answer = getVariableValue(device, "battery.runtime");

        if (answer != null) {
            try {
                result = Integer.parseInt(answer);
            } catch (NumberFormatException ex) {
                return ND;
            }
        }
        return result;
    }

    /**
     * Each line makes its own server lookup, so values that cannot be read print as null. The load
     * value is followed by a percent sign.
     */
    public String getBatteryInfo(Device device) {
        String result = "Device name: " + device.getName() + "\n";
        result += "Vendor id:   " + getVariableValue(device, "ups.vendorid") + "\n";
        result += "Product id:  " + getVariableValue(device, "ups.productid") + "\n";
        result += "Driver: " + getVariableValue(device, "driver.name") + "\n";
        result += "Status: " + getVariableValue(device, "ups.status") + "\n";
        result += "Load:   " + getVariableValue(device, "ups.load") + "% \n";
        return result;
    }

    public void disconnect() {
        client.disconnect();
    }

    /**
     * Refreshes before returning, so the result may be null when disconnected or after an error.
     */
    public Device[] getDeviceList() {
        getDevices();
        return deviceList;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
