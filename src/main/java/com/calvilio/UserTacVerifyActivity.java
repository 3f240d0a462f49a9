/*
 * Verifies the TAC code sent at login within a five-minute window that starts at the saved login
 * timestamp. onCreate wires the passcode view so each entry calls droidSendTacVerification, then
 * starts droidCountDownTimer, which shows the remaining time and logs the user out when it runs
 * out. Success stores the token and pin status and opens the home screen; cancel or timeout logs
 * out and returns to the login screen. Back is ignored, so these are the only ways off this screen
 * besides the download screen.
 */
package com.calvilio;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvilio.ui.PasscodeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTacVerifyActivity extends BaseActivity {

    /**
     * Key under which the login time is stored. It is read to compute the deadline and cleared
     * once verification succeeds.
     */
    public static final String key_loginTimeStamp = "loginTimeStamp";

    //Security screen
    TextView tv_remainingtime;

    //Animation
    Animation animShake;

    PasscodeView et_passcode;

    /**
     * Kept so onDestroy can cancel it; otherwise onFinish could still log the user out after the
     * screen is gone.
     */
    CountDownTimer countDownTimer;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_tac_verify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Animation
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);

        tv_remainingtime = (TextView)findViewById(R.id.tv_remainingtime);
        et_passcode = (PasscodeView) findViewById(R.id.et_passcode);

        ((TextView)findViewById(R.id.tv_passcodetitle)).setText(resources.getString(R.string.text_passcode_title));
        ((TextView)findViewById(R.id.tv_passcodeenter)).setText(resources.getString(R.string.text_passcode_enter));
        ((TextView)findViewById(R.id.btn_cancel)).setText(resources.getString(R.string.text_cancel));

        et_passcode.requestToShowKeyboard();

        // Each passcode the view reports is sent straight to the server as one verification
        // request.
        et_passcode.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {

                droidSendTacVerification(passcode);
            }
        });

        droidCountDownTimer();

        // A null launch intent means the package is not installed or has no launcher activity, so
        // the download screen opens on top of this one, unless the timer has already closed it.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.hengman.shervon");
        if (launchIntent == null && !isFinishing()) {
            startActivity(new Intent(UserTacVerifyActivity.this,ShervonDownloadActivity.class));
        }
    }

    /**
     * The deadline is the stored timestamp plus 300 seconds, compared with the current time in
     * seconds. Example: logged in at 1000 and now 1120 gives a timeLeft of 180, so the timer runs
     * 180000 ms and first shows about 03:00. Zero or less logs out at once and returns to login
     * without starting a timer, leaving countDownTimer null.
     */
    private void droidCountDownTimer(){
        final String _remainingTime = resources.getString(R.string.text_remaining_time);

        long currentTime = re.toLong(re.getUnixTime());
        long loginTime = re.toLong(memory.loadString(key_loginTimeStamp))+(60*5);  //Add 5 mins
        long timeLeft = loginTime - currentTime;

        if(timeLeft < 1){
            userLogout();
            startActivity(new Intent(this, UserLoginActivity.class));
            finish();
        }else{
            countDownTimer = new CountDownTimer((timeLeft * 1000), 1000) {
                public void onTick(long millisUntilFinished) {
                    long _time = millisUntilFinished / 1000;
                    // The seconds left are split into minutes and seconds of two digits each; for
                    // example, 125 seconds shows 02:05.
                    tv_remainingtime.setText(_remainingTime + " " + String.format("%02d:%02d", (_time / 60), (_time % 60)));
                }
                public void onFinish() {
                    userLogout();
                    startActivity(new Intent(UserTacVerifyActivity.this, UserLoginActivity.class));
                    finish();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The keyboard request is posted to run 200 ms later rather than made directly. onCreate
        // already asks once, and this repeats the request on every resume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                et_passcode.requestToShowKeyboard();
            }
        }, 200);
    }

    /**
     * Sends the stored mobile number, the code and the language code. Status "1" clears the login
     * timestamp, saves the token and pin status, and opens the home screen. Any other status
     * clears the entry and shakes it so the user can try again. The progress dialog is dismissed
     * on every path.
     */
    private void droidSendTacVerification(String tac){
        dialog.showProgressDialog("" + resources.getString(R.string.app_name),"" + resources.getString(R.string.text_app_loading));
        if(ic.isConneting()) {
            loadData();

            String url = re.DecodeBase64(getString(R.string.app_api)) + "auth/verify-tac";

            Map<String, Object> params = new HashMap<>();
            params.put("mobile_no", mobile_no);
            params.put("tac_code", tac);
            params.put("lang", memory.loadString("languageCodeApi"));

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    dialog.dismissProgressDialog();
                    if(json != null){
                        try {
                            if(json.getString("status").equals("1")){
                                memory.saveString(key_loginTimeStamp,"");
                                memory.saveString("user_token",json.getString("token"));

                                //Pin Code status
                                memory.saveString("user_pincode_status",json.getString("set_pin_code"));

                                startActivity(new Intent(UserTacVerifyActivity.this, HomeActivity.class));
                                finish();
                            }else{
                                Toast.makeText(UserTacVerifyActivity.this, ""+resources.getString(R.string.text_passcode_error), Toast.LENGTH_SHORT).show();
                                et_passcode.clearText();
                                et_passcode.startAnimation(animShake);
                            }

                        } catch (JSONException e) {
                            log.logFirebaseCrashReport("droidSendTacVerification - auth/verify-tac", "JSONException", status);
                            e.printStackTrace();
                        }
                    }else{
                        log.logFirebaseCrashReport("droidSendTacVerification - auth/verify-tac", "JSON null", status);
                    }
                }
            });
        }else{
            dialog.dismissProgressDialog();
            Toast.makeText(this, ""+resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    /**
     * Back does nothing here; the cancel button logs out instead.
     */
    @Override
    public void onBackPressed() {}

    public void btn_cancelOnClick(View view) {
        userLogout();
        startActivity(new Intent(this, UserLoginActivity.class));
        finish();
    }

    /**
     * Opens the package's launcher activity when one exists; otherwise downloadShervon is called.
     */
    public void btn_shervonOnClick(View view) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.hengman.shervon");
        if (launchIntent != null) {
            startActivity(launchIntent);

        }else{
            downloadShervon();
        }
    }
}
