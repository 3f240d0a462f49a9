package com.calvilio;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A payment link from another app is kept for HomeActivity, then the first screen
 * opens: language choice on first run, home when logged in, else login.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            memory.saveString("URI_VTRANS_APPS_PAYMENT", getIntent().getDataString());
        }

        if (re.isEmpty(memory.loadString(key_languageCodeLocal))) {
            startActivity(new Intent(this, ChooseLanguageActivity.class));
        } else if (userIsLogin()) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(new Intent(this, UserLoginActivity.class));
        }
        finish();
    }
}
