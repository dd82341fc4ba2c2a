package com.welrerio.wifi.WebService.Models;

import java.io.Serializable;

/**
 * A region the account can be moved to; serverCode names its server.
 */
public class Nation implements Serializable {
    public String serverCode;
}
