/*
 * Holds descriptive fields for a device, read from a settings string through
 * SettingsManager.paramByStringId. The constructor pulls name, serial, software and protocol
 * versions, Wi-Fi mode and battery from their keys. loadPortsInfo() fills four port slots from
 * "bus_dev1" to "bus_dev4", and channelCount() counts the slots that are non-empty.
 */
package com.ralsarix.refactor.device.devices;

import com.ralsarix.refactor.util.SettingsManager;

public class DevInfo {
    private String name;
    private String serial_number;
    private String soft_ver;
    private String protocol_ver;
    private String wifi_mode;
    private String bat;

    private String port1;

    private String port2;

    private String port3;

    private String port4;

    public String getPort1() {
        return port1;
    }

    public void setPort1(String port1) {
        this.port1 = port1;
    }

    public String getPort2() {
        return port2;
    }

    public void setPort2(String port2) {
        this.port2 = port2;
    }

    public String getPort3() {
        return port3;
    }

    public void setPort3(String port3) {
        this.port3 = port3;
    }

    public String getPort4() {
        return port4;
    }

    public void setPort4(String port4) {
        this.port4 = port4;
    }

    /**
     * Every slot is assigned on each call: a missing value becomes "" and overwrites any earlier
     * value. For example, if only bus_dev1 and bus_dev3 have values, port2 and port4 become "" and
     * channelCount() returns 2. paramByStringId must not return null, since its length is read.
     */
    public void loadPortsInfo(String ports) {

        for (int i = 1; i < 5; i++) {
            String param = "bus_dev" + Integer.toString(i);
            String busDevice = SettingsManager.paramByStringId(ports, param);
            if (busDevice.length() > 0) {
                switch (i) {
                    case 1: port1 = busDevice;
                        break;
                    case 2: port2 = busDevice;
                        break;
                    case 3: port3 = busDevice;
                        break;
                    case 4: port4 = busDevice;
                        break;
                }
            } else {
                switch (i) {
                    case 1: port1 = "";
                        break;
                    case 2: port2 = "";
                        break;
                    case 3: port3 = "";
                        break;
                    case 4: port4 = "";
                        break;
                }
            }
        }
    }

    /**
     * Null-safe: before loadPortsInfo() all ports are null and the count is 0, so the result
     * ranges from 0 to 4.
     */
    public int channelCount() {
        int count = 0;

        if (port1 != null && port1.length() > 0) {
            count++;
        }
        if (port2 != null && port2.length() > 0) {
            count++;
        }
        if (port3 != null && port3.length() > 0) {
            count++;
        }
        if (port4 != null && port4.length() > 0) {
            count++;
        }

        return count;
    }

    /**
     * A null info leaves every field null; note that wifi_mode is read from the key "wifi_mod".
     */
    public DevInfo(String info) {

        if (info == null) {
            return;
        }

        name = SettingsManager.paramByStringId(info, "dev_name");
        serial_number = SettingsManager.paramByStringId(info, "serial");
        soft_ver = SettingsManager.paramByStringId(info, "soft_ver");
        protocol_ver = SettingsManager.paramByStringId(info, "protocol_ver");
        wifi_mode = SettingsManager.paramByStringId(info, "wifi_mod");
        bat = SettingsManager.paramByStringId(info, "bat");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public String getSoft_ver() {
        return soft_ver;
    }

    public void setSoft_ver(String soft_ver) {
        this.soft_ver = soft_ver;
    }

    public String getProtocol_ver() {
        return protocol_ver;
    }

    public void setProtocol_ver(String protocol_ver) {
        this.protocol_ver = protocol_ver;
    }

    public String getWifi_mode() {
        return wifi_mode;
    }

    public void setWifi_mode(String wifi_mode) {
        this.wifi_mode = wifi_mode;
    }

    public String getBat() {
        return bat;
    }

    public void setBat(String bat) {
        this.bat = bat;
    }
}
