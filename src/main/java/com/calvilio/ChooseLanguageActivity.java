/*
 * First-run language screen. It requests the app's permissions when it opens; tapping English or
 * Chinese, once those permissions are granted, saves the matching local and API language codes,
 * opens the login screen and removes this screen from the back stack.
 */
package com.calvilio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvilio.utils.PermissionsUtil;

public class ChooseLanguageActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_choose_language;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is logged and swallowed so the screen still opens; nextActivity
            // checks the permissions again before moving on.
            PermissionsUtil.requestPermissions(this, PermissionsUtil.PERMISSIONS_);
        } catch (Exception e) {
            e.printStackTrace();
            log.logFirebaseCrashReport("ChooseLanguageActivity - PermissionsUtil",e.getMessage());
        }
    }

    /**
     * Back is ignored so that a language must be chosen.
     */
    @Override
    public void onBackPressed() {

    }

    /******************/
    /** Click Action **/
    /******************/
    public void btn_englishOnClick(View view) {
        nextActivity(view, 0);
    }

    public void btn_chineseOnClick(View view) {
        nextActivity(view, 1);
    }

    private void nextActivity(View v, int languageId) {
        // The tap does nothing further until checkAndRequestPermissions returns true.
        if (PermissionsUtil.checkAndRequestPermissions(this, v, PermissionsUtil.PERMISSIONS_)) {
            String languageCodeLocal = "";
            String languageCodeApi = "";
            switch (languageId) {
                case 0:
                    languageCodeLocal = "en";
                    languageCodeApi = "en";
                    break;
                // Chinese uses "zh" for local resources but "cn" for the API lang parameter.
                case 1:
                    languageCodeLocal = "zh";
                    languageCodeApi = "cn";
                    break;
                default:
                    languageCodeLocal = "en";
                    languageCodeApi = "en";
                    break;
            }
            memory.saveString(key_languageCodeLocal, languageCodeLocal);
            memory.saveString(key_languageCodeApi, languageCodeApi);
            Intent intent = new Intent(ChooseLanguageActivity.this, UserLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
