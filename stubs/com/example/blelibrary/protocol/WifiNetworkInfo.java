// Stands in for the unserved BLE library com.example.blelibrary: the module's network report.
package com.example.blelibrary.protocol;

/**
 * Read from JSON with these keys, e.g. {"LANcode":0,"WANcode":0,"MAC":"A1B2C3D4E5F6",
 * "MID":"M1","Lver":"33_08","MACID":"A1B2C3D4E5F6"}. A code of 0 means the module is on
 * the router's LAN (LANcode) or reaches the cloud (WANcode); any other value means not yet.
 * Lver, the firmware version, may be empty.
 */
public class WifiNetworkInfo {
    private int LANcode;
    private int WANcode;
    private String MAC;
    private String MID;
    private String Lver;
    private String MACID;

    public int getLANcode() {
        return LANcode;
    }

    public int getWANcode() {
        return WANcode;
    }

    public String getMAC() {
        return MAC;
    }

    public String getMID() {
        return MID;
    }

    public String getLver() {
        return Lver;
    }

    public String getMACID() {
        return MACID;
    }
}
