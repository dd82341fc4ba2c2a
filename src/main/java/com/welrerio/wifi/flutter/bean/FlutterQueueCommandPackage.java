package com.welrerio.wifi.flutter.bean;

import com.welrerio.wifi.COMM.Protocol.CommandPackage;

import java.util.List;

/**
 * A batch of Flutter commands waiting in a PeriodicQuerySender queue. When its turn comes the
 * commands are sent as they were wrapped.
 */
public class FlutterQueueCommandPackage extends CommandPackage {
    private final List<FlutterCommandWrap> flutterCommandWraps;

    public FlutterQueueCommandPackage(List<FlutterCommandWrap> flutterCommandWraps) {
        this.flutterCommandWraps = flutterCommandWraps;
    }

    public List<FlutterCommandWrap> getFlutterCommandWraps() {
        return flutterCommandWraps;
    }
}
