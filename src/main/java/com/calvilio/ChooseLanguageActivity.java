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
            // Permissions are requested up front. A failure here is only logged, and the screen
            // stays usable.
            PermissionsUtil.requestPermissions(this, PermissionsUtil.PERMISSIONS_);
        } catch (Exception e) {
            e.printStackTrace();
            log.logFirebaseCrashReport("ChooseLanguageActivity - PermissionsUtil",e.getMessage());
        }
    }

    /**
     * Back is ignored, so the user has to pick a language to leave this screen.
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
        // Nothing is saved and the screen stays open until every permission in the set is granted.
        if (PermissionsUtil.checkAndRequestPermissions(this, v, PermissionsUtil.PERMISSIONS_)) {
            String key_localeStr = "";
            String key_apiStr = "";
            // Chinese uses "zh" for the app locale but "cn" for the API. Any unknown id falls back
            // to English for both.
            switch (languageId) {
                case 0:
                    key_localeStr = "en";
                    key_apiStr = "en";
                    break;
                case 1:
                    key_localeStr = "zh";
                    key_apiStr = "cn";
                    break;
                default:
                    key_localeStr = "en";
                    key_apiStr = "en";
                    break;
            }
            memory.saveString(key_languageCodeLocal, key_localeStr);
            memory.saveString(key_languageCodeApi, key_apiStr);
            Intent intent = new Intent(ChooseLanguageActivity.this, UserLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
