package com.welrerio.hagallbjarkan.handler;

import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.handler.zghb.HandlerStatus;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One kind of device work on a DisBoard. The board offers it every advertisement through onFilter
 * and sets handlerStatus as it starts and shuts down. Devices it reports go to the objects
 * registered with addEvent, through an EventBus of its own (their @Subscribe methods); frames
 * received from devices go to the subscribers of their type.
 */
public abstract class BaseHandler {

    protected volatile HandlerStatus handlerStatus = HandlerStatus.SHUTDOWN;

    private final EventBus eventBus = EventBus.builder().build();

    /**
     * Each subscriber with the frame type it takes.
     */
    private final Map<Subscriber, Integer> subscribers = new LinkedHashMap<>();

    /**
     * Returns true when the advertisement belongs to this handler, so later handlers are not
     * offered it.
     */
    public abstract boolean onFilter(byte[] bytes, ScanResult scanResult);

    public void onAdd() {
    }

    public void onRemove() {
    }

    public void onShutdown() {
    }

    public HandlerStatus getHandlerStatus() {
        return handlerStatus;
    }

    public void setHandlerStatus(HandlerStatus handlerStatus) {
        this.handlerStatus = handlerStatus;
    }

    /**
     * An object already registered stays registered once.
     */
    public void addEvent(Object subscriber) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public void postEvent(Object event) {
        eventBus.post(event);
    }

    public synchronized void subscribe(int type, Subscriber subscriber) {
        subscribers.put(subscriber, type & 0xFF);
    }

    public synchronized void unSubscribe(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Hands a received frame to every subscriber of its type, outside the lock, so a subscriber
     * may unsubscribe.
     */
    public void dispatch(byte type, byte[] payload, BaseDevice device) {
        List<Subscriber> matching = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Subscriber, Integer> entry : subscribers.entrySet()) {
                if (entry.getValue() == (type & 0xFF)) {
                    matching.add(entry.getKey());
                }
            }
        }
        for (Subscriber subscriber : matching) {
            subscriber.onReceive(type, payload, device);
        }
    }
}
