package com.welrerio.wifi.COMM.Protocol;

/**
 * Runs a user-made symphony mode (Data.model.CustomSymphonyMode). Its constructor joins once that
 * model carries the mode's steps.
 */
public class CommandPackageSymphonyCustomMode extends CommandPackage {
}
