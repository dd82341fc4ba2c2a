/*
 * Delivers each event by reflection to the annotated methods of registered objects, keeping one
 * subscription per public one-argument Subscribe method and one sticky event per exact class.
 * register collects the methods, replaces the object's earlier subscriptions, then hands the new
 * ones every stored sticky event. post copies the list under the lock and delivers outside it.
 * Each subscription checks the event's type and either calls at once or queues the call on the
 * main looper.
 */
package com.welrerio.wifi.LwlEventBus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers posted events to the {@link Subscribe} methods of registered objects whose argument
 * type the event is an instance of. A sticky event is kept, one per class, and also reaches
 * objects registered later.
 */
public class EventBus {
    private static EventBus defaultBus;

    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<Class<?>, Object> stickyEvents = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventBus getDefault() {
        if (defaultBus == null) {
            defaultBus = new EventBus();
        }
        return defaultBus;
    }

    public void register(Object subscriber) {
        List<Subscription> added = new ArrayList<>();
        for (Method method : subscriber.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1) {
                added.add(new Subscription(subscriber, method, subscribe.thread()));
            }
        }
        List<Object> sticky;
        synchronized (this) {
            // Dropping earlier subscriptions makes a second register replace, not duplicate, them;
            // the lock is reentrant, so calling the synchronized unregister here is allowed.
            unregister(subscriber);
            subscriptions.addAll(added);
            sticky = new ArrayList<>(stickyEvents.values());
        }
        // Sticky events reach only the newly added subscriptions, outside the lock.
        for (Object event : sticky) {
            for (Subscription subscription : added) {
                subscription.deliver(event);
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        // Matches by identity, so an equal but distinct object is not removed.
        subscriptions.removeIf(subscription -> subscription.subscriber == subscriber);
    }

    public void post(Object event) {
        List<Subscription> current;
        synchronized (this) {
            // Delivery runs on a snapshot, so registering or unregistering inside a subscriber
            // leaves this post unaffected.
            current = new ArrayList<>(subscriptions);
        }
        for (Subscription subscription : current) {
            subscription.deliver(event);
        }
    }

    public void postSticky(Object event) {
        synchronized (this) {
            // Keyed by runtime class, so a later event of the same class replaces the earlier one.
            stickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    public synchronized void removeStickyEvent(Object event) {
        // Removes only when the stored event equals the given one, so a newer sticky event of that
        // class stays.
        if (event.equals(stickyEvents.get(event.getClass()))) {
            stickyEvents.remove(event.getClass());
        }
    }

    private class Subscription {
        final Object subscriber;
        final Method method;
        final ThreadMode threadMode;

        Subscription(Object subscriber, Method method, ThreadMode threadMode) {
            this.subscriber = subscriber;
            this.method = method;
            this.threadMode = threadMode;
        }

        void deliver(Object event) {
            // A subclass event reaches a method taking its superclass.
            if (!method.getParameterTypes()[0].isInstance(event)) {
                return;
            }
            // Queued from other threads, so post returns before the method runs.
            if (threadMode == ThreadMode.MAIN_THREAD && Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(() -> invoke(event));
            } else {
                invoke(event);
            }
        }

        private void invoke(Object event) {
            try {
                method.invoke(subscriber, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // The subscriber's own exception propagates and stops delivery to the remaining
                // subscriptions of that post.
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
