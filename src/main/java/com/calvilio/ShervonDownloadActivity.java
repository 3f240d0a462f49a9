package com.calvilio;

import android.view.View;

/**
 * Asks the user to get the partner app; back closes it.
 */
public class ShervonDownloadActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_shervon_download;
    }

    public void btn_downloadOnClick(View view) {
        downloadShervon();
    }
}
