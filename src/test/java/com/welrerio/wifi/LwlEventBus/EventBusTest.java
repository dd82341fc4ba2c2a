/*
 * Checks EventBus delivery: a subscriber gets events only between register and unregister, and
 * only of the type its @Subscribe method takes. A sticky event reaches subscribers registered
 * later until it is removed. A MAIN_THREAD subscriber runs on the main looper even when the post
 * comes from another thread. Listener records what arrives, plus the thread name for its
 * main-thread method.
 */
package com.welrerio.wifi.LwlEventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.Data.model.SceneItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    public static class Listener {
        final List<Object> received = new ArrayList<>();
        final List<String> threads = new ArrayList<>();

        @Subscribe
        public void onScene(SceneChangeEvent event) {
            received.add(event.scene);
        }

        @Subscribe(thread = ThreadMode.MAIN_THREAD)
        public void onText(String text) {
            received.add(text);
            threads.add(Thread.currentThread().getName());
        }
    }

    @Test
    public void deliversToRegisteredSubscribersOnly() {
        EventBus bus = new EventBus();
        Listener listener = new Listener();
        SceneItem scene = new SceneItem("Evening", "u1");

        bus.post(new SceneChangeEvent(scene));
        bus.register(listener);
        bus.post(new SceneChangeEvent(scene));
        bus.post(42);
        bus.unregister(listener);
        bus.post(new SceneChangeEvent(scene));

        // The posts before register and after unregister are not delivered, and the Integer 42
        // matches no method, so only one scene arrives.
        assertEquals(List.of(scene), listener.received);
    }

    @Test
    public void stickyEventsReachLaterSubscribersUntilRemoved() {
        EventBus bus = new EventBus();
        bus.postSticky("first");
        bus.postSticky("latest");
        Listener early = new Listener();
        bus.register(early);
        // The second sticky String replaces the first, so a new subscriber receives only "latest".
        assertEquals(List.of("latest"), early.received);

        bus.removeStickyEvent("latest");
        Listener late = new Listener();
        bus.register(late);
        // After removeStickyEvent, a later subscriber receives nothing.
        assertEquals(List.of(), late.received);
    }

    @Test
    public void mainThreadSubscribersRunOnTheMainThread() throws InterruptedException {
        EventBus bus = new EventBus();
        Listener listener = new Listener();
        bus.register(listener);
        Thread poster = new Thread(() -> bus.post("from worker"), "worker");
        poster.start();
        poster.join();
        // The post from the worker thread is queued for the main thread, so nothing is received
        // until the main looper runs.
        assertEquals(List.of(), listener.received);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("from worker"), listener.received);
        // Once the looper idles, the event arrives on the main looper's thread, not on "worker".
        assertEquals(List.of(Looper.getMainLooper().getThread().getName()), listener.threads);
    }
}
