package com.welrerio.wifi.COMM.Protocol;

/**
 * Saves a timer list (Model.TimerDetailItem) to every device; SwitchDelayFragment builds it with
 * the devices and the list. Its constructor joins once TimerDetailItem carries a timer's time and
 * action, which ProtocolCodec.buildGetTimersCommand's reply also needs to be read.
 */
public class SetTimersCommand extends CommandPackage {
}
