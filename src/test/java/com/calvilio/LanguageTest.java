/*
 * These tests cover the first-run language choice. Choosing Chinese stores the language codes and
 * relabels the login screen. With camera permission denied, choosing a language saves nothing and
 * leaves the choice screen on top, until the permission is granted and the choice is made again.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;

import org.junit.Test;

import java.util.Locale;

public class LanguageTest extends AppTest {

    String chinese(int id) {
        Configuration config = new Configuration(host.app.getResources().getConfiguration());
        config.setLocale(Locale.CHINESE);
        return host.app.createConfigurationContext(config).getString(id);
    }

    @Test
    public void chineseIsSavedAndTheLoginScreenSpeaksChinese() {
        host.launch();
        click(host.top(), R.id.btn_chinese);
        UserLoginActivity login = top(UserLoginActivity.class);
        // Two codes are stored for Chinese, "zh" locally and "cn" for the API.
        assertEquals("zh", saved("languageCodeLocal"));
        assertEquals("cn", saved("languageCodeApi"));
        // The Chinese text must differ from the default text, or the next assertions would pass
        // without proving the switch.
        assertNotEquals(host.app.getString(R.string.text_okay), chinese(R.string.text_okay));
        assertEquals(chinese(R.string.text_okay), text(login, R.id.btn_okay));
        assertEquals(chinese(R.string.text_tnc_agree), text(login, R.id.tv_tnc_agree));
        assertEquals(chinese(R.string.text_tnc2), text(login, R.id.tv_tnc));
    }

    @Test
    public void withoutTheCameraNothingIsSavedUntilItIsGranted() {
        // The permission is denied before launch, so the first choice is made without it.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.launch();
        click(host.top(), R.id.btn_english);
        top(ChooseLanguageActivity.class);
        // With the camera denied, both keys stay empty and the choice screen stays on top.
        assertEquals("", saved("languageCodeLocal"));
        assertEquals("", saved("languageCodeApi"));

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        click(host.top(), R.id.btn_english);
        UserLoginActivity login = top(UserLoginActivity.class);
        assertEquals("en", saved("languageCodeLocal"));
        // English stores "en" as both the local code and the API code.
        assertEquals("en", saved("languageCodeApi"));
        assertEquals(host.app.getString(R.string.text_okay), text(login, R.id.btn_okay));
    }
}
