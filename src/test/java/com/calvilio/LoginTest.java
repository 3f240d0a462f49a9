package com.calvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void newUserLogsInAndSeesTheServersBalances() {
        login();
        top(UserPinResetActivity.class);
        HomeActivity home = home();
        assertEquals("100.00", text(home, R.id.tv_point_normal));
        assertEquals("500.00", text(home, R.id.tv_point_luxury));
    }
}
