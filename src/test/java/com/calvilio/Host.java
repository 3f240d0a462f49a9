/*
 * Tests use Host in a fixed order: start an intent, settle, then read the top activity. open
 * chains exactly these steps for the tests. settle drains the intents and service requests that
 * Robolectric has queued, feeds them to start, runService and stopService, and removes finishing
 * activities until a full pass changes nothing. stack holds the activity controllers with the top
 * at its head, services holds one controller per running service, and markTop keeps
 * ActivityManager's task list in step with the head of stack.
 */
package com.calvilio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.androidquery.AQuery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Does the Android host's part under Robolectric: runs the activities and services the app
 * starts, keeps the back stack, hands results back, and tells ActivityManager which activity is
 * on top. Intents for other apps are only recorded.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * push, peek and pop all work on the head, so the head is always the top activity.
     */
    public final Deque<ActivityController<? extends Activity>> stack = new LinkedList<>();
    /**
     * runService reuses the entry whose class matches, so a service started twice gets a second
     * start command and is not created again.
     */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * These are intents that start leaves unrun because they have no explicit component or name
     * another package.
     */
    public final List<Intent> external = new ArrayList<>();
    final ShadowApplication shadowApp = shadowOf(app);

    public Host() {
        // Normal permissions are granted when the app is installed.
        shadowApp.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Starts the app as its launcher icon does and settles. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens an intent as the system would (a launcher tap or a link from another app). */
    public Activity open(Intent intent) {
        start(intent);
        settle();
        return top();
    }

    public Activity top() {
        // Returns null while nothing is open, for example right after shutdown.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper, services, new activities and finished ones until all is quiet. */
    public void settle() {
        // Sets a 20 s wall-clock limit, so an app that keeps posting work fails with the error
        // below instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task that is already due before looking at the queues that
            // this work may have filled.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                runService(intent);
                busy = true;
            }
            // A stopService call destroys every running controller of the named class.
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stopService(intent.getComponent().getClassName());
                busy = true;
            }
            // A copy is looped over because stopService removes entries from services during the
            // loop.
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    stopService(service.get().getClass().getName());
                    busy = true;
                }
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                start(intent);
                busy = true;
            }
            // Finishing activities under the top are destroyed without handing back a result. A
            // finishing top is left to finishTop so that its result reaches the activity below it.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing() && controller != stack.peek()) {
                    stack.remove(controller);
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
                busy = true;
            }
            // The app is quiet only when this pass changed nothing and AQuery reports no requests
            // in flight.
            if (!busy && AQuery.pendingCount() == 0) {
                return;
            }
            // When only network requests are pending, the loop sleeps 10 ms so their threads can
            // run instead of spinning. A busy pass loops again at once because its work may have
            // posted more.
            if (!busy) {
                sleep();
            }
        }
        throw new AssertionError("the app did not settle");
    }

    void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component, or one for another package, is recorded in external and
        // never run.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        try {
            String name = component.getClassName();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // The stack is walked from the top down, so CLEAR_TOP goes back to the nearest
                // instance of the class. Everything above it is destroyed with no result, and the
                // intent is delivered through newIntent. If no instance is found, a new one is
                // launched as usual.
                for (ActivityController<? extends Activity> controller : stack) {
                    if (controller.get().getClass().getName().equals(name)) {
                        while (stack.peek() != controller) {
                            stack.pop().pause().stop().destroy();
                        }
                        markTop(name);
                        controller.newIntent(intent).resume();
                        return;
                    }
                }
            }
            // The activity being covered is paused and stopped, unless it is already finishing,
            // since settle or finishTop will tear it down.
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.peek().pause().stop();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // The new class is marked as the top before setup, so its own lifecycle callbacks
            // already see it as the top task.
            markTop(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(controller);
            // setup runs create, start, postCreate and resume and makes the activity visible.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void finishTop() {
        ActivityController<? extends Activity> finished = stack.pop();
        Activity done = finished.get();
        // Control returns to an activity only if one is left below and that one is not finishing
        // as well.
        boolean returnsToOne = !stack.isEmpty() && !top().isFinishing();
        if (returnsToOne) {
            markTop(top().getClass().getName());
            // A result is delivered only when the code is not RESULT_CANCELED, and always with
            // request code 0. It is delivered before the finished activity is destroyed and before
            // the one below restarts, so onActivityResult runs ahead of onRestart and onResume.
            if (shadowOf(done).getResultCode() != Activity.RESULT_CANCELED) {
                shadowOf(top()).callOnActivityResult(0, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
        finished.pause().stop().destroy();
        if (returnsToOne) {
            stack.peek().restart().resume();
        }
    }

    /** Presses back on the top activity. */
    public void back() {
        // Needs at least one open activity, because top() returns null on an empty stack.
        top().onBackPressed();
        settle();
    }

    void runService(Intent intent) {
        for (ServiceController<? extends Service> service : services) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                // Every start command uses flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
                return;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent);
            services.add(service);
            service.create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void stopService(String name) {
        // A copy is looped over because matching entries are removed during the loop.
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            if (service.get().getClass().getName().equals(name)) {
                services.remove(service);
                service.destroy();
            }
        }
    }

    /** The app asks ActivityManager which activity is on top. */
    void markTop(String className) {
        // The task list is replaced by a single task whose top activity is the given class.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, className);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** Ends every activity and service, and waits for requests in flight. */
    public void shutdown() {
        // Waits at most 5 s for AQuery requests, running looper tasks in between, so callbacks
        // don't arrive after teardown.
        long end = System.currentTimeMillis() + 5000;
        while (AQuery.pendingCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // Activities are torn down from the top with no result handed back. The empty stack lets a
        // later launch start fresh, as LaunchTest's stack counts expect.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
    }

    static void sleep() {
        try {
            // Each call waits 10 ms; an interrupt is turned into an AssertionError so the test
            // fails.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
