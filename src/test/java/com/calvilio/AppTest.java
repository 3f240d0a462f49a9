package com.calvilio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import standin.ApiServer;

/**
 * Base of the app's tests: the API stand-in runs in-process on the port app_api names, and a
 * Host does the Android host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ApiServer server;
    Host host;

    @Before
    public void startServer() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = ApiServer.start(8765, Paths.get("stubs/api/api-data.json"));
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        host.shutdown();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top(Class<T> type) {
        Activity top = host.top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top);
        }
        return (T) top;
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
