/*
 * Stands in for the platform under Robolectric, so that tests can start the app's services and
 * wait until the app has done all its work. Each service class has one ServiceController in
 * running, which start creates on first use and reuses afterwards, while one counter hands out the
 * start ids. runUntil loops: it idles the main looper, passes on every service the app itself
 * started, and then asks busy whether AsyncTasks or IntentServices still have work. busy also
 * destroys each IntentService whose stopSelf id has reached its last start id. AsyncTasks run one
 * at a time on a single background thread, and a counter lets runUntil see queued work.
 */
package com.zentedor.aghaniclassic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: mounted external storage, one running
 * instance of each service that gets every start of that service, each service start that the
 * app makes handed on to its service, IntentServices destroyed once they have handled all their
 * starts, and the main looper idled so that broadcasts reach the app's receivers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class; destroy removes the entry, so a later start builds a
     * fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The latest start id given to each service class; busy compares it with the id the service
     * passed to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * A single thread runs AsyncTask bodies one at a time, in the order they were submitted, off
     * the test thread.
     */
    private final Executor asyncTasks = Executors.newFixedThreadPool(1);
    /**
     * Raised when a task is submitted, not when it begins, so busy also sees tasks that are still
     * waiting in the queue.
     */
    private final AtomicInteger asyncTasksLeft = new AtomicInteger();
    /**
     * Shared by all services and raised before each start, so the ids run 1, 2, 3 across every
     * service.
     */
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask goes through this executor; the decrement sits in finally, so a task
        // that throws still stops counting as work.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasksLeft.incrementAndGet();
            asyncTasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasksLeft.decrementAndGet();
                }
            });
        });
    }

    Intent intent(Class<? extends Service> service, String action) {
        // The intent names its component, which start uses to find the service class.
        return new Intent(action, null, app, service);
    }

    /**
     * Hands intent to the running instance of its service, created first if there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> service = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) running.get(service);
            if (controller == null) {
                // create() runs onCreate only once per instance; later intents go to the same
                // instance through startCommand.
                controller = Robolectric.buildService(service, intent).create();
                running.put(service, controller);
            }
            // Passes flags 0 and the next id, as the platform would give each onStartCommand a new
            // start id.
            controller.withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(service, startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void destroy(Class<? extends Service> service) {
        // The service must be running; its controller leaves the map before onDestroy runs.
        running.remove(service).destroy();
    }

    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Runs the app until every service start and broadcast is handled and no work is left.
     */
    void settle() {
        runUntil(null);
    }

    /**
     * Runs the app until done is true, which it must be before no work is left.
     */
    void runUntil(BooleanSupplier done) {
        // A run may take at most 20 seconds of wall-clock time before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the posted main-thread work, including delivery of broadcasts to the
            // app's receivers.
            shadowOf(Looper.getMainLooper()).idle();
            boolean handedOn = false;
            // Drains every service start that the app made since the last pass and hands each one
            // to start; handedOn turns true once at least one has been forwarded.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; handedOn = true) {
                start(started);
            }
            // The awaited condition is checked only after this pass's work, so it sees the state
            // that work produced.
            if (done != null && done.getAsBoolean()) {
                return;
            }
            // Work has ended only when nothing was forwarded on this pass, busy finds nothing
            // running, and the looper has no pending messages.
            if (!handedOn && !busy() && shadowOf(Looper.getMainLooper()).isIdle()) {
                if (done != null) {
                    // When a condition was given, reaching the end of all work before the
                    // condition holds is a failure.
                    throw new AssertionError("the app finished its work before the awaited state");
                }
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's work did not finish");
            }
            try {
                // A short pause gives the background threads time to make progress before the next
                // pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean busy() {
        // Any AsyncTask still queued or running counts as work.
        boolean busy = asyncTasksLeft.get() > 0;
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                // A stopSelf id at or above the last start id means that the IntentService has
                // handled every start it received, so it is destroyed as the platform would; the
                // iterator's remove keeps the loop valid.
                if (shadowOf(service).getStopSelfId() >= lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    i.remove();
                } else {
                    // Services that are not IntentServices never count as busy.
                    busy = true;
                }
            }
        }
        return busy;
    }
}
