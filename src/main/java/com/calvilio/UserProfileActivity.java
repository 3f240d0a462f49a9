/*
 * Shows the signed-in user's profile from the user/profile endpoint and lets the user edit and
 * resubmit it. onCreate locks every field, then droidGetProfile fills them and droidEditMode picks
 * view or edit mode. editMode swaps key listeners, backgrounds and touch handlers, and the edit
 * button toggles between the two modes. droidUpdateProfile checks the fields in order, sends them
 * with PUT, and reloads the profile on success. The gender field carries two values at once: its
 * text is the translated label, and its hint is the numeric gender id that is actually sent.
 */
package com.calvilio;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {

    //Translate
    TextView tv_title;
    TextView tv_name;
    TextView tv_gender;
    TextView tv_dob;
    TextView tv_email;
    TextView tv_address;

    EditText et_name;
    EditText et_gender;
    EditText et_dob;
    EditText et_email;
    EditText et_address;
    TextView btn_update;

    /**
     * Original key listeners of the three free-text fields, kept so editMode can restore typing
     * after they are nulled; gender and date of birth have none saved because they are only set
     * through dialogs.
     */
    KeyListener nameKeyListener;
    KeyListener emailKeyListener;
    KeyListener addressKeyListener;

    //Animation
    Animation animShake;

    //Datepicker
    Calendar myCalendar = Calendar.getInstance();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_user_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Animation
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);

        tv_title = (TextView)findViewById(R.id.tv_title);

        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_gender = (TextView)findViewById(R.id.tv_gender);
        tv_dob = (TextView)findViewById(R.id.tv_dob);
        tv_email = (TextView)findViewById(R.id.tv_email);
        tv_address = (TextView)findViewById(R.id.tv_address);

        //Profile
        et_name = (EditText)findViewById(R.id.et_name);
        et_gender = (EditText)findViewById(R.id.et_gender);
        et_dob = (EditText)findViewById(R.id.et_dob);
        et_email = (EditText)findViewById(R.id.et_email);
        et_address = (EditText)findViewById(R.id.et_address);
        btn_update = (TextView) findViewById(R.id.btn_update);

        // store the listener
        nameKeyListener = et_name.getKeyListener();
        emailKeyListener = et_email.getKeyListener();
        addressKeyListener = et_address.getKeyListener();

        // These calls must come after the listeners are read just above, since reading afterwards
        // would give null and edit mode could never re-enable typing. Nulling leaves each field
        // shown but not typeable, so the screen starts read-only until the profile load picks the
        // mode.
        et_name.setKeyListener(null);
        et_gender.setKeyListener(null);
        et_dob.setKeyListener(null);
        et_email.setKeyListener(null);
        et_address.setKeyListener(null);
        // Gender and date of birth open their pickers only through the touch listeners that
        // editMode installs, so clearing them here keeps those dialogs closed in view mode.
        et_gender.setOnTouchListener(null);
        et_dob.setOnTouchListener(null);

        // The keyboard is hidden first, then droidUpdateProfile checks and submits the fields.
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                droidUpdateProfile();
            }
        });

        // The profile is fetched once per creation; after that it is reloaded only after a
        // successful update.
        droidGetProfile();
    }

    /**
     * Labels are set here rather than in onCreate, so they are read from resources again each time
     * the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Translate
        tv_title.setText(resources.getString(R.string.text_my_profile));

        tv_name.setText(resources.getString(R.string.text_full_name));
        tv_gender.setText(resources.getString(R.string.text_gender));
        tv_dob.setText(resources.getString(R.string.text_dob));
        tv_email.setText(resources.getString(R.string.text_email_address));
        tv_address.setText(resources.getString(R.string.text_delivery_address));
        btn_update.setText(resources.getString(R.string.text_update));
    }

    /**
     * Shows a progress dialog, then requests the profile with the stored token in the
     * Authorization header. The dialog is dismissed on every path: no connection, null JSON, a
     * parse failure, or any status. Only status "1" fills the fields and calls droidEditMode;
     * other statuses leave the fields as they were.
     */
    private void droidGetProfile(){
        dialog.showProgressDialog("" + resources.getString(R.string.app_name),"" + resources.getString(R.string.text_app_loading));
        if(ic.isConneting()) {
            loadData();

            // The endpoint path is appended to the result of re.DecodeBase64 on the app_api
            // resource, and the same URL serves both this GET and the PUT in droidUpdateProfile.
            String url = re.DecodeBase64(getString(R.string.app_api)) + "user/profile";

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", user_token);

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    dialog.dismissProgressDialog();
                    if(json != null){
                        try {
                            if(json.getString("status").equals("1")){
                                String _name = json.getJSONObject("user").getString("name");
                                String _gender_id = json.getJSONObject("user").getString("gender_id");
                                String _dob = json.getJSONObject("user").getString("dob");
                                String _email = json.getJSONObject("user").getString("email");
                                String _delivery_address = json.getJSONObject("user").getString("delivery_address");

                                // Each value for which re.isEmpty returns true is replaced with an
                                // empty string before it reaches a field.
                                if(re.isEmpty(_name)){_name = "";}
                                if(re.isEmpty(_gender_id)){_gender_id = "";}
                                if(re.isEmpty(_dob)){_dob = "";}
                                if(re.isEmpty(_email)){_email = "";}
                                if(re.isEmpty(_delivery_address)){_delivery_address = "";}

                                et_name.setText(_name);
                                // The gender id goes into the hint, not the text. The hint is the
                                // source of gender_id when the profile is saved, and the branch
                                // below turns it into a label.
                                et_gender.setHint(_gender_id);
                                et_dob.setText(_dob);
                                et_email.setText(_email);
                                et_address.setText(_delivery_address);

                                // Id "1" shows the male label and "2" the female label. Any other
                                // id, including an empty one, leaves the text blank, so the gender
                                // check in droidUpdateProfile fails until a choice is made.
                                if(et_gender.getHint().toString().equals("1")){ //Male
                                    et_gender.setText(resources.getString(R.string.text_male));
                                }else if(et_gender.getHint().toString().equals("2")){ //Female
                                    et_gender.setText(resources.getString(R.string.text_female));
                                }else{
                                    et_gender.setText("");
                                }

                                // Runs only after a successful load, so the screen stays fully
                                // locked if the request fails.
                                droidEditMode();
                            }

                        } catch (JSONException e) {
                            // A missing status or user field lands here, and the fields keep
                            // whatever they held.
                            log.logFirebaseCrashReport("droidGetProfile - user/profile", "JSONException", status);
                            e.printStackTrace();
                        }
                    }else{
                        log.logFirebaseCrashReport("droidGetProfile - user/profile", "JSON null", status);
                    }
                }
            }.headers(headers));
        }else{
            dialog.dismissProgressDialog();
            Toast.makeText(this, ""+resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty name is taken as an unfilled profile and opens edit mode straight away; any other
     * name starts in view mode with the edit button shown. Example: an account whose name comes
     * back empty shows the update button at once.
     */
    private void droidEditMode(){
        String name = et_name.getText().toString();

        if(re.isEmpty(name)){
            editMode(true);
        }else{
            editMode(false);
        }
    }

    /**
     * Checks in a fixed order: name, gender, date of birth, email presence, email format, address.
     * Only the first failing field gets a toast and the shake animation, so with both name and
     * email empty only the name shakes. The request is built only when every check passes.
     */
    private void droidUpdateProfile(){
        String name = et_name.getText().toString();
        String gender = et_gender.getText().toString();
        String dob = et_dob.getText().toString();
        String email = et_email.getText().toString();
        String address = et_address.getText().toString();

        if(re.isEmpty(name)){
            Toast.makeText(this,""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
            et_name.startAnimation(animShake);
        }else if(re.isEmpty(gender)){
            Toast.makeText(this,""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
            et_gender.startAnimation(animShake);
        }else if(re.isEmpty(dob)){
            Toast.makeText(this,""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
            et_dob.startAnimation(animShake);
        }else if(re.isEmpty(email)){
            Toast.makeText(this,""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
            et_email.startAnimation(animShake);
        }else if(!re.isEmailValid(email)){
            Toast.makeText(this,""+resources.getString(R.string.text_invalid_email), Toast.LENGTH_SHORT).show();
            et_email.startAnimation(animShake);
        }else if(re.isEmpty(address)){
            Toast.makeText(this,""+resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
            et_address.startAnimation(animShake);
        } else {
            dialog.showProgressDialog("" + resources.getString(R.string.app_name),"" + resources.getString(R.string.text_app_loading));
            if (ic.isConneting()) {
                loadData();

                String url = re.DecodeBase64(getString(R.string.app_api))+"user/profile";

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", user_token);

                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                // gender_id is read from the hint set by the load or by selectGender, not from the
                // visible label, which is translated text.
                params.put("gender_id", et_gender.getHint().toString());
                params.put("dob", dob);
                params.put("email", email);
                params.put("delivery_address", address);
                // The language code saved under languageCodeApi is sent with every update.
                params.put("lang", memory.loadString("languageCodeApi"));

                // The request uses PUT, set on the callback together with the headers, and carries
                // the parameter map built above.
                aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        dialog.dismissProgressDialog();
                        if(json != null){
                            try {
                                if(json.getString("status").equals("1")){
                                    dialog.showAlertDialog(""+resources.getString(R.string.app_name),""+resources.getString(R.string.text_successfully_updated),""+resources.getString(R.string.text_okay));
                                    // Locks the fields and hides both buttons at once. The reload
                                    // below then runs droidEditMode, which shows the edit button
                                    // again when the saved name is not empty.
                                    btn_update.setVisibility(View.GONE);
                                    et_name.setKeyListener(null);
                                    et_email.setKeyListener(null);
                                    et_address.setKeyListener(null);
                                    et_gender.setOnTouchListener(null);
                                    et_dob.setOnTouchListener(null);
                                    findViewById(R.id.btn_edit).setVisibility(View.GONE);

                                    droidGetProfile();
                                }

                            } catch (JSONException e) {
                                log.logFirebaseCrashReport("droidUpdateProfile - user/profile", "JSONException", status);
                                e.printStackTrace();
                            }
                        }else{
                            log.logFirebaseCrashReport("droidUpdateProfile - user/profile", "JSON null", status);
                        }
                    }
                }.method(AQuery.METHOD_PUT).headers(headers));
            } else {
                dialog.dismissProgressDialog();
                Toast.makeText(this,""+resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the mode by the update button's visibility: visible means edit mode is on, so a tap
     * returns to view mode. Typed text stays in the fields until the next reload.
     */
    public void btn_editOnClick(View view) {
        if(btn_update.getVisibility() == View.VISIBLE){
            editMode(false);
        }else{
            editMode(true);
        }
    }

    /**
     * Both modes act on the same five fields. View mode nulls the key and touch listeners and uses
     * the textbox2 background. Edit mode restores the saved key listeners for name, email and
     * address only, and attaches picker touch listeners to gender and date of birth.
     */
    private void editMode(boolean isEditMode){
        if(!isEditMode){ // View Mode
            findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
            btn_update.setVisibility(View.GONE);
            et_name.setKeyListener(null);
            et_email.setKeyListener(null);
            et_address.setKeyListener(null);
            et_gender.setOnTouchListener(null);
            et_dob.setOnTouchListener(null);
            et_name.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_email.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_address.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_gender.setBackgroundResource(R.drawable.rounded_transparent_textbox2);
            et_dob.setBackgroundResource(R.drawable.rounded_transparent_textbox2);

        }else{ // Edit Mode
            findViewById(R.id.btn_edit).setVisibility(View.GONE);
            btn_update.setVisibility(View.VISIBLE);
            et_name.setKeyListener(nameKeyListener);
            et_email.setKeyListener(emailKeyListener);
            et_address.setKeyListener(addressKeyListener);
            et_name.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_email.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_address.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_gender.setBackgroundResource(R.drawable.rounded_transparent_textbox);
            et_dob.setBackgroundResource(R.drawable.rounded_transparent_textbox);

            // Each free-text field gets an input type that matches its content: a person name, an
            // email address, or multi-line text for the address.
            et_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            et_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            et_address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            // The picker opens on ACTION_DOWN only, so one tap opens one dialog. Returning false
            // lets the field still handle the touch itself.
            et_gender.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        selectGender();
                    }
                    return false;
                }
            });

            et_dob.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        datePicker();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds a themed dialog from dialog_gender, labels its three texts, and shows it before
     * wiring the clicks, so the listeners can dismiss that same dialog instance. A choice writes
     * the label to the text and the matching id to the hint: male is "1" and female is "2", the
     * same mapping droidGetProfile uses.
     */
    private void selectGender(){
        final String[] items = {resources.getString(R.string.text_male),resources.getString(R.string.text_female)};

        LayoutInflater inflater = this.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        View dialogView = inflater.inflate(R.layout.dialog_gender, null);
        builder.setView(dialogView);

        TextView tv_dialog_gender;
        TextView tv_dialog_male;
        TextView tv_dialog_female;

        tv_dialog_gender = (TextView) dialogView.findViewById(R.id.tv_dialog_gender);
        tv_dialog_male = (TextView) dialogView.findViewById(R.id.tv_dialog_male);
        tv_dialog_female = (TextView) dialogView.findViewById(R.id.tv_dialog_female);

        tv_dialog_gender.setText(resources.getString(R.string.text_gender));
        tv_dialog_male.setText(resources.getString(R.string.text_male));
        tv_dialog_female.setText(resources.getString(R.string.text_female));

        final AlertDialog alertDialog = builder.show();

        tv_dialog_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_gender.setText(items[0]);
                et_gender.setHint("1");
                alertDialog.dismiss();
            }
        });

        tv_dialog_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_gender.setText(items[1]);
                et_gender.setHint("2");
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The dialog opens on the date held by myCalendar, which is set when the activity is created
     * and never changed here, so it does not start on a previously picked date. Picker months
     * start at zero, hence month+1. No zero padding is added, so the fifth day of the first month
     * is written as year-1-5.
     */
    private void datePicker(){
        DatePickerDialog mdiDialog = new DatePickerDialog(UserProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                et_dob.setText(year + "-" + (month+1) + "-" + day);
            }
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        mdiDialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideKeyboard();
    }
}
