/*
 * Static shortcuts that post to the app's default EventBus. ResultEvent and StatusEvent each carry
 * one int and differ only by type, so subscribers choose between them by event class. postSticky
 * and removeSticky forward to the bus's sticky calls.
 */
package com.welrerio.wifi.observer;

import com.welrerio.wifi.LwlEventBus.EventBus;

public class EventPoster {


    public static void postResultEvent(ResultEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void postStatusEvent(StatusEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void removeSticky(Object event) {
        EventBus.getDefault().removeStickyEvent(event);
    }

    public static class ResultEvent {
        private int value;

        public ResultEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class StatusEvent {
        private int value;

        public StatusEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
