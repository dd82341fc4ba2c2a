package com.welrerio.wifi.WebService.Models;

/**
 * One past order of the account; no caller reads it yet.
 */
public class SOPayRecord {
}
