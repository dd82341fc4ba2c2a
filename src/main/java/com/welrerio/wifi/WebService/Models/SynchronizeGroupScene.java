package com.welrerio.wifi.WebService.Models;

/**
 * The body and answer of batchGroupScene; no caller uses it yet.
 */
public class SynchronizeGroupScene {
}
