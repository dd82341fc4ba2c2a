package com.welrerio.wifi.COMM.Protocol;

/**
 * Sets a colour on a symphony strip. MainFragment builds it from the strip's parameters
 * (SymphonyParamsBuilder.build()), the colour, two zeros and true; its constructor joins once that
 * builder's result type exists.
 */
public class CommandPackageSymphonyColor extends CommandPackage {
}
