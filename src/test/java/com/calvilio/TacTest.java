package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TacTest extends AppTest {

    @Test
    public void wrongCodeIsClearedAndTheRightOneSavesTheSession() {
        click(requestTac(), R.id.btn_download);
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        host.back();
        UserTacVerifyActivity tac = top(UserTacVerifyActivity.class);
        assertTrue(text(tac, R.id.tv_remainingtime).matches(tac.getString(R.string.text_remaining_time) + " 0[45]:\\d\\d"));

        String code = server.pendingTac(MOBILE);
        type(tac, R.id.et_passcode, code.equals("000000") ? "111111" : "000000");
        assertEquals(tac.getString(R.string.text_passcode_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(tac, R.id.et_passcode));
        top(UserTacVerifyActivity.class);

        type(tac, R.id.et_passcode, code);
        top(UserPinResetActivity.class);
        home();
        assertEquals(server.tokenOf(MOBILE), saved("user_token"));
        assertEquals("1", saved("user_pincode_status"));
        assertEquals("", saved("loginTimeStamp"));
    }

    @Test
    public void afterFiveMinutesTheUserIsLoggedOutToLogin() {
        requestTac();
        host.back();
        UserTacVerifyActivity tac = top(UserTacVerifyActivity.class);
        assertEquals(MOBILE, saved("mobile_no"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        host.settle();
        assertTrue(text(tac, R.id.tv_remainingtime).matches(".* 0[01]:\\d\\d"));
        top(UserTacVerifyActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle();
        top(UserLoginActivity.class);
        assertEquals("", saved("mobile_no"));
    }
}
