/*
 * Keeps an ordered list of handlers and, between start and shutdown, feeds them the advertisements
 * of one BLE scan and repeatedly invokes their public @PeriodCheck methods on the main looper. The
 * running flag, the scanner state and the periodChecks map are changed under the board's lock by
 * addHandler, removeHandler, start and shutdown. The handler list is copy-on-write, so dispatch
 * and summon walk it without that lock. A handler added while running starts at once, and one
 * added while stopped starts on the next start. Each handler's checks share one list object, and a
 * check re-posts itself only while that very list is still mapped to its handler.
 */
package com.welrerio.hagallbjarkan.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.zghb.HandlerStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one BLE scan for a set of handlers. While started it offers each advertisement to the
 * running handlers in the order they were added, until one claims it, and calls their
 * {@link PeriodCheck} methods on the main looper.
 */
public class DisBoard {

    private static final String TAG = DisBoard.class.getName();

    /**
     * Copy-on-write lets dispatch, called from the scan callback, and summon iterate while
     * handlers are added or removed under the lock. Each loop sees the list as it was when it
     * began.
     */
    private final List<BaseHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * The scheduled period checks of each running handler.
     */
    private final Map<BaseHandler, List<Runnable>> periodChecks = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothLeScanner scanner;

    private ScanCallback scanCallback;

    private Consumer<Throwable> onError;

    private boolean running = false;

    public synchronized void addHandler(BaseHandler handler) {
        handlers.add(handler);
        handler.onAdd();
        if (running) {
            handler.setHandlerStatus(HandlerStatus.RUNNING);
            schedulePeriodChecks(handler);
        }
    }

    /**
     * A running handler is shut down first. Null or a handler not on the board is ignored.
     */
    public synchronized void removeHandler(BaseHandler handler) {
        if (handler == null || !handlers.remove(handler)) {
            return;
        }
        if (handler.getHandlerStatus() == HandlerStatus.RUNNING) {
            handler.setHandlerStatus(HandlerStatus.SHUTDOWN);
            handler.onShutdown();
        }
        handler.onRemove();
        // Unmapping the list also stops a check already running from re-posting itself, besides
        // dropping the pending ones.
        cancelPeriodChecks(handler);
    }

    /**
     * The handler of exactly this class, or null.
     */
    public <T extends BaseHandler> T summon(Class<T> type) {
        for (BaseHandler handler : handlers) {
            // This is an exact class match, so a subclass of type is not returned. If two handlers
            // share a class, the first one added wins.
            if (handler.getClass() == type) {
                return type.cast(handler);
            }
        }
        return null;
    }

    /**
     * Starts the scan and the period checks; a board already running is left as it is. A scan
     * that cannot start, fails later, or a handler that throws, is reported to onError.
     */
    public synchronized void start(Context context, Consumer<Throwable> onError) {
        if (running) {
            return;
        }
        // Handlers are set running and their checks scheduled before Bluetooth is looked up, so
        // they stay running even when no scanner is found and onError is called.
        running = true;
        this.onError = onError;
        for (BaseHandler handler : handlers) {
            handler.setHandlerStatus(HandlerStatus.RUNNING);
            schedulePeriodChecks(handler);
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            onError.accept(new RuntimeException("Bluetooth is not available."));
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                dispatch(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    dispatch(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                DisBoard.this.onError.accept(new RuntimeException("scan failed: " + errorCode));
            }
        };
        try {
            // A null filter list means every advertisement is reported.
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (RuntimeException e) {
            // Clearing the callback makes shutdown skip stopScan for a scan that never started.
            scanCallback = null;
            onError.accept(e);
        }
    }

    /**
     * Stops the scan and the period checks, and shuts every handler down; the handlers stay on the
     * board for the next start.
     */
    public synchronized void shutdown(Context context) {
        if (!running) {
            return;
        }
        running = false;
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "stop scan failed", e);
            }
        }
        scanner = null;
        scanCallback = null;
        for (BaseHandler handler : handlers) {
            // Checks are cancelled under the lock before the status change, so none re-posts after
            // the handler is shut down.
            cancelPeriodChecks(handler);
            handler.setHandlerStatus(HandlerStatus.SHUTDOWN);
            handler.onShutdown();
        }
    }

    private void dispatch(ScanResult result) {
        if (result.getScanRecord() == null) {
            return;
        }
        byte[] bytes = result.getScanRecord().getBytes();
        for (BaseHandler handler : handlers) {
            // Skips handlers that are not RUNNING, such as one removed while this loop walks an
            // older snapshot of the list.
            if (handler.getHandlerStatus() != HandlerStatus.RUNNING) {
                continue;
            }
            try {
                if (handler.onFilter(bytes, result)) {
                    // The first handler returning true claims the advertisement. A handler that
                    // throws is reported, and the next handler is still offered it.
                    return;
                }
            } catch (Throwable throwable) {
                onError.accept(throwable);
            }
        }
    }

    private void schedulePeriodChecks(BaseHandler handler) {
        List<Runnable> checks = new ArrayList<>();
        // The fresh list replaces any earlier one for this handler, so checks from an earlier
        // schedule stop re-posting after their next run.
        periodChecks.put(handler, checks);
        // getMethods yields public methods only, inherited ones included. Each annotated method
        // gets its own self-re-posting Runnable.
        for (Method method : handler.getClass().getMethods()) {
            PeriodCheck periodCheck = method.getAnnotation(PeriodCheck.class);
            if (periodCheck == null) {
                continue;
            }
            Runnable check = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The method is invoked with no arguments, so an annotated method that
                        // takes parameters throws an exception that goes to onError. The loop
                        // still goes on.
                        method.invoke(handler);
                    } catch (Exception e) {
                        onError.accept(e);
                    }
                    synchronized (DisBoard.this) {
                        // This is an identity check that ends the loop once the list is unmapped
                        // or replaced. For example, with milliseconds 1000 the method runs about 1
                        // s after scheduling, then 1 s after each previous call ends.
                        if (periodChecks.get(handler) == checks) {
                            mainHandler.postDelayed(this, periodCheck.milliseconds());
                        }
                    }
                }
            };
            checks.add(check);
            mainHandler.postDelayed(check, periodCheck.milliseconds());
        }
    }

    private void cancelPeriodChecks(BaseHandler handler) {
        List<Runnable> checks = periodChecks.remove(handler);
        if (checks != null) {
            for (Runnable check : checks) {
                mainHandler.removeCallbacks(check);
            }
        }
    }
}
