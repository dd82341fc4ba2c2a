// Stands in for the unserved BLE library com.example.blelibrary: the cloud server a module uses.
package com.example.blelibrary.protocol;

/**
 * Written as {"domain":"host","port":1234,"token":"...","appFlag":1}.
 */
public class CloudParam {
    private final String domain;
    private final int port;
    private final String token;
    private final int appFlag;

    public CloudParam(String domain, int port, String token, int appFlag) {
        this.domain = domain;
        this.port = port;
        this.token = token;
        this.appFlag = appFlag;
    }
}
