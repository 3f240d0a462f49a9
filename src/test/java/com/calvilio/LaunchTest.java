/*
 * These tests check which screen the launcher opens at each stage: the language choice on first
 * run, login once a language is chosen, and home once logged in. shutdown between launches ends
 * every activity but keeps the saved preferences, and the stack size of one shows that no routing
 * activity was left below the screen that opened.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunOpensTheLanguageChoice() {
        host.launch();
        top(ChooseLanguageActivity.class);
        assertEquals(1, host.stack.size());
    }

    @Test
    public void laterRunOpensLoginOnceTheLanguageIsChosen() {
        host.launch();
        click(host.top(), R.id.btn_english);
        host.shutdown();
        host.launch();
        top(UserLoginActivity.class);
        assertEquals(1, host.stack.size());
    }

    @Test
    public void laterRunOpensHomeWhenLoggedIn() {
        loginWithPin();
        host.shutdown();
        host.launch();
        assertEquals(MOBILE, text(top(HomeActivity.class), R.id.nav_menu_phone_item));
        assertEquals(1, host.stack.size());
    }
}
