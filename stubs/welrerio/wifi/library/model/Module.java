// Stand-in for the maker's Wi-Fi library (not served): a Wi-Fi module found on the network.
package welrerio.wifi.library.model;

import java.io.Serializable;

/**
 * A module as it answers the discovery text on UDP port 48899: "ip,mac,model", for example
 * "192.168.1.20,ACCF23A1B2C3,AK001-ZJ2145". The model is the module id.
 */
public class Module implements Serializable {
    private String ip;
    private String macAddress;
    private String moduleId;

    /**
     * The module of a discovery reply, or null when the reply does not hold three comma-separated
     * fields (such as the discovery text itself, which a broadcast also brings back).
     */
    public static Module parse(String reply) {
        String[] parts = reply.trim().split(",");
        if (parts.length != 3) {
            return null;
        }
        Module module = new Module();
        module.setIp(parts[0]);
        module.setMacAddress(parts[1]);
        module.setModuleId(parts[2]);
        return module;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}
