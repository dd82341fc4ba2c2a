package com.welrerio.wifi.WebService.Models;

/**
 * The server's answer to a registration; the app reads nothing from it.
 */
public class RegisterResponse {
}
