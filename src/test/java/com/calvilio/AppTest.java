package com.calvilio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilio.utils.Obj_Save;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /** US number as the SIM-less device defaults to the US; stored with its dial code. */
    static final String PHONE = "2015550123";
    static final String MOBILE = "12015550123";
    static final String PIN = "12345678";

    /** From the launcher to the partner-app screen over the TAC screen. */
    ShervonDownloadActivity requestTac() {
        host.launch();
        click(host.top(), R.id.btn_english);
        UserLoginActivity login = top(UserLoginActivity.class);
        type(login, R.id.et_phone, PHONE);
        ((CheckBox) login.findViewById(R.id.cb_tnc)).setChecked(true);
        click(login, R.id.btn_okay);
        return top(ShervonDownloadActivity.class);
    }

    /** From the launcher through language, login and TAC to the home screen. */
    HomeActivity login() {
        requestTac();
        host.back();
        type(top(UserTacVerifyActivity.class), R.id.et_passcode, server.pendingTac(MOBILE));
        return home();
    }

    /** A value the app saved. */
    String saved(String key) {
        return new Obj_Save(host.app).loadString(key);
    }

    /** Logs in a user who has a PIN already, so home is not covered by the PIN setup. */
    HomeActivity loginWithPin() {
        server.setPin(MOBILE, PIN);
        login();
        return top(HomeActivity.class);
    }

    HomeActivity home() {
        for (ActivityController<? extends Activity> controller : host.stack) {
            if (controller.get() instanceof HomeActivity) {
                return (HomeActivity) controller.get();
            }
        }
        throw new AssertionError("no home screen");
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        host.settle();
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

    String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
