/*
 * Shows the two wallet balances, normal and luxury, that are stored as strings on the host
 * HomeActivity, and lets the user move an amount from luxury to normal. onCreateView inflates the
 * layout, registers on the global event bus and wires the listeners. onResume clears the input,
 * rebuilds labels and asks the activity to refresh balances. Each GetUserWalletServiceEvent
 * repaints the balances and animates any change. As the user types, a live preview of both
 * balances appears, and the confirm button checks the amount before opening
 * UserWalletTransferActivity with it.
 */
package com.calvilio.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.calvilio.HomeActivity;
import com.calvilio.R;
import com.calvilio.UserWalletTransferActivity;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.ui.TV_Anim_AvenirLight;
import com.calvilio.utils.Obj_Dialog;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.Subscribe;

public class HomeWalletFragment extends Fragment {
    /**
     * Root of the inflated layout; listeners take their Context from it, and the same instance is
     * returned to the framework.
     */
    private View myView = null;
    /**
     * The host is cast to HomeActivity in onCreateView, so attaching this fragment to any other
     * activity fails with a ClassCastException there; balances, transfer rate, title bar and
     * resources are all read from it.
     */
    HomeActivity activity;
    Animation animShake;
    AQuery aq;
    Obj_Save memory;
    Obj_Dialog dialog;
    Obj_RegularExpression re;
    DecimalFormat formatter;

    ScrollView ly_transfer;
    TextView tv_balance_normal,tv_balance_luxury,tv_enter_amount,tv_transfer_vcredit_from,btn_transfer_now;
    TV_Anim_AvenirLight tv_point_normal,tv_point_luxury;
    EditText et_amount;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeWalletFragment.
     */
    public static HomeWalletFragment newInstance() {
        HomeWalletFragment fragment = new HomeWalletFragment();
        // The bundle is empty but set anyway, so getArguments() never returns null in onCreate.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeWalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registration here is matched by unregistration in onDestroyView, so each recreated view
        // registers once; greenrobot EventBus throws if the same subscriber registers twice.
        GlobalBus.getBus().register(this); //register eventbus

        myView = inflater.inflate(R.layout.fragment_home_wallet, null);
        activity = ((HomeActivity) getActivity());
        formatter = new DecimalFormat("0.00");
        animShake = AnimationUtils.loadAnimation(myView.getContext(), R.anim.shake);
        aq = new AQuery(myView.getContext());
        memory = new Obj_Save(myView.getContext());
        dialog = new Obj_Dialog(myView.getContext());
        re = new Obj_RegularExpression(myView.getContext());

        ly_transfer = (ScrollView) myView.findViewById(R.id.ly_transfer);

        tv_balance_normal = (TextView) myView.findViewById(R.id.tv_balance_normal);
        tv_point_normal = (TV_Anim_AvenirLight) myView.findViewById(R.id.tv_point_normal);
        tv_balance_luxury = (TextView) myView.findViewById(R.id.tv_balance_luxury);
        tv_point_luxury = (TV_Anim_AvenirLight) myView.findViewById(R.id.tv_point_luxury);

        et_amount = (EditText) myView.findViewById(R.id.et_amount);

        tv_enter_amount = (TextView) myView.findViewById(R.id.tv_enter_amount);
        tv_transfer_vcredit_from = (TextView) myView.findViewById(R.id.tv_transfer_vcredit_from);
        btn_transfer_now = (TextView) myView.findViewById(R.id.btn_transfer_now);

        //preview balances after transfer while typing
        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Preview: both parsed balances shift by amount times rate. Example: amount 10,
                // rate 0.5, normal 100, luxury 50 gives a converted 5, so normal shows 105 and
                // luxury 45.
                if(!re.isEmpty(s.toString())){
                    try {
                        double transfer_amount = re.toDouble(s.toString());
                        double balance_normal = re.toDouble(activity.user_wallet_normal);
                        double balance_luxury = re.toDouble(activity.user_wallet_luxury);
                        double transfer_rate = re.toDouble(activity.wallet_transfer_rate);

                        double transfer_amount_result = (transfer_amount * transfer_rate );
                        double balance_normal_result = (balance_normal + transfer_amount_result);
                        double balance_luxury_result = (balance_luxury - transfer_amount_result);

                        tv_point_normal.setText(activity.toMoneyFormat(balance_normal_result));
                        tv_point_luxury.setText(activity.toMoneyFormat(balance_luxury_result));

                        // The button is shown only when the converted amount is positive. The
                        // parse-failure and empty branches below hide it too.
                        if(transfer_amount_result > 0) {
                            btn_transfer_now.setVisibility(View.VISIBLE);
                        } else {
                            btn_transfer_now.setVisibility(View.GONE);
                        }
                    } catch(Exception e) {
                        // If any of the four strings throws while parsing, the preview falls back
                        // to the unchanged balances so the display never shows partial results.
                        e.printStackTrace();
                        tv_point_normal.setText(activity.toMoneyFormat(activity.user_wallet_normal));
                        tv_point_luxury.setText(activity.toMoneyFormat(activity.user_wallet_luxury));
                        btn_transfer_now.setVisibility(View.GONE);
                    }
                } else {
                    // An empty field shows the current balances and hides the button; onResume
                    // relies on this by clearing the field.
                    tv_point_normal.setText(activity.toMoneyFormat(activity.user_wallet_normal));
                    tv_point_luxury.setText(activity.toMoneyFormat(activity.user_wallet_luxury));
                    btn_transfer_now.setVisibility(View.GONE);
                }
            }
        });

        //scroll to bottom when the amount field is touched
        et_amount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll is posted 200 ms later so the layout can change, for example when the
                // soft keyboard opens, before jumping to the bottom. Returning false lets the
                // EditText still handle the touch for focus and cursor placement.
                ly_transfer.postDelayed(new Runnable() {
                    public void run() {
                        ly_transfer.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 200);
                return false;
            }
        });
        tv_enter_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label focuses the field and opens the keyboard explicitly, then
                // scrolls down with the same delay as a direct touch.
                et_amount.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) myView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et_amount, 0);
                ly_transfer.postDelayed(new Runnable() {
                    public void run() {
                        ly_transfer.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 200);
            }
        });
        btn_transfer_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trailing " VC" suffix is removed before parsing; the stripped text is also
                // what gets passed on.
                String _transfer_amount = et_amount.getText().toString().replace(" VC","");
                if (re.isEmpty(_transfer_amount)) {
                    tv_enter_amount.startAnimation(animShake);
                    et_amount.startAnimation(animShake);
                    Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_cannot_be_empty) , Toast.LENGTH_SHORT).show();
                } else {
                    double _amount = re.toDouble(_transfer_amount);
                    // A negative amount is rejected with the same empty-field message and shake as
                    // a blank field.
                    if (_amount < 0) {
                        tv_enter_amount.startAnimation(animShake);
                        et_amount.startAnimation(animShake);
                        Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    } else if (_amount > re.toDouble(activity.user_wallet_luxury)) {
                        tv_point_luxury.startAnimation(animShake);
                        Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_payment_no_money), Toast.LENGTH_SHORT).show();
                    } else {
                        activity.hideKeyboard(et_amount);
                        Intent intent = new Intent(myView.getContext(), UserWalletTransferActivity.class);
                        Bundle bundle = new Bundle();
                        // The amount travels as the stripped string under "transfer_amount", not
                        // as the parsed double.
                        bundle.putString("transfer_amount", _transfer_amount);
                        intent.putExtras(bundle);
                        myView.getContext().startActivity(intent);
                    }
                }
            }
        });
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing triggers afterTextChanged's empty branch, which hides the button and restores
        // the plain balances.
        et_amount.setText("");
        // The title bar belongs to the activity, so on each resume this fragment resets its text
        // to the app name and removes all its compound drawables.
        activity.tv_title.setText(activity.resources.getString(R.string.app_name));
        activity.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);

        tv_balance_normal.setText(activity.resources.getString(R.string.text_wallet_normal));
        tv_point_normal.setText(activity.toMoneyFormat(activity.user_wallet_normal));
        tv_balance_luxury.setText(activity.resources.getString(R.string.text_wallet_luxury));
        tv_point_luxury.setText(activity.toMoneyFormat(activity.user_wallet_luxury));

        //droid animation
        droidWalletAnimation();

        tv_enter_amount.setText(activity.resources.getString(R.string.text_enter_amount));
        // For the "zh" language code saved under "languageCodeLocal", the parts join with no
        // spaces or line break. Other languages get a <br> after the lead text and spaces around
        // the "to" word. Html.fromHtml turns the <b> tags into bold wallet names.
        String transfer_text = (memory.loadString("languageCodeLocal").equals("zh")) ?
                activity.resources.getString(R.string.text_transfer_vcredit_from) +
                "<b>" + activity.resources.getString(R.string.text_wallet_luxury) + "</b>" +
                activity.resources.getString(R.string.text_transfer_credit) +
                activity.resources.getString(R.string.text_to) +
                "<b>" + activity.resources.getString(R.string.text_wallet_normal) + "</b>" :
                activity.resources.getString(R.string.text_transfer_vcredit_from) +
                "<br><b>" + activity.resources.getString(R.string.text_wallet_luxury) + "</b> " +
                activity.resources.getString(R.string.text_to) +
                " <b>" + activity.resources.getString(R.string.text_wallet_normal) + "</b>";
        tv_transfer_vcredit_from.setText(Html.fromHtml(transfer_text));
        btn_transfer_now.setText(activity.resources.getString(R.string.text_transfer_now));

        //refresh wallet balance
        activity.droidGetWalletBalanceService();
    }

    //droid on wallet updated
    @Subscribe
    public void onUserWalletUpdated(Events.GetUserWalletServiceEvent getUserWalletServiceEvent) {
        // The handler reloads the activity's data first, then writes both balances.
        // droidWalletAnimation may then replace that text with an animated count.
        activity.loadData();
        tv_point_normal.setText(activity.toMoneyFormat(activity.user_wallet_normal));
        tv_point_luxury.setText(activity.toMoneyFormat(activity.user_wallet_luxury));
        droidWalletAnimation();
    }

    /**
     * Compares the last balances saved under "user_wallet_normal_old" and "user_wallet_luxury_old"
     * with the current ones, and animates only those that differ. Example: saved normal "100" and
     * current "105" animate from 100 to 105 and save "105". When nothing changed, the formatted
     * current value is shown.
     */
    private void droidWalletAnimation() {
        //droid animation
        String user_wallet_normal_old = memory.loadString("user_wallet_normal_old");
        String user_wallet_luxury_old = memory.loadString("user_wallet_luxury_old");

        //foreground check
        ActivityManager mActivityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
        // Only the top activity of the most recent task is checked. Its class name is compared as
        // a literal string, so renaming or moving HomeActivity silently skips all updates below.
        String CurrentActivity = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();

        // When HomeActivity is not on top, the stored values stay as they were, so the change
        // still animates on a later call once it is.
        if(CurrentActivity.equals("com.calvilio.HomeActivity")) {
            if(!user_wallet_normal_old.equals(activity.user_wallet_normal)) {
                tv_point_normal.setNumberString(user_wallet_normal_old, activity.user_wallet_normal);
                // Both keys are saved together, but the luxury check below compares against the
                // local copy read before this write. A luxury change therefore still animates in
                // the same call.
                memory.saveString("user_wallet_normal_old", activity.user_wallet_normal);
                memory.saveString("user_wallet_luxury_old", activity.user_wallet_luxury);
            } else {
                tv_point_normal.setText(activity.toMoneyFormat(activity.user_wallet_normal));
            }

            if(!user_wallet_luxury_old.equals(activity.user_wallet_luxury)) {
                tv_point_luxury.setNumberString(user_wallet_luxury_old, activity.user_wallet_luxury);
                memory.saveString("user_wallet_normal_old", activity.user_wallet_normal);
                memory.saveString("user_wallet_luxury_old", activity.user_wallet_luxury);
            } else {
                tv_point_luxury.setText(activity.toMoneyFormat(activity.user_wallet_luxury));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops bus events from touching views that are
        // about to be released.
        GlobalBus.getBus().unregister(this); //unregister eventbus
        super.onDestroyView();
    }
}
