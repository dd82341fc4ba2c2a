package com.welrerio.wifi.WebService.Models;

/**
 * The body of bindToAlexa; the app sends it without fields, the server knows the account from the
 * token.
 */
public class AlexaRequest {
}
