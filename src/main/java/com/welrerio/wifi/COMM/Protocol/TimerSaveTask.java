package com.welrerio.wifi.COMM.Protocol;

/**
 * Saves the timers of a digital clock light (Model.TimerDetailItem) to every device;
 * DigitalLightsFragment builds it with the devices and the list and sends it with
 * sendCommandsAsync. Its constructor joins once TimerDetailItem carries a timer's time and action.
 */
public class TimerSaveTask extends CommandPackage {
}
