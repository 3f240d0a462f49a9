/*
 * Hosts the transaction-history screen: a three-tab ViewPager of child fragments for all, debit
 * and credit entries, plus a wallet filter driven from the host activity's title. Creating the
 * view resets that title to the all-wallets text and makes tapping it open a wallet dialog.
 * Picking a wallet writes the matching history title and posts a HistoryWalletTypeEvent, and
 * subscribed page fragments react by re-reading their rows. Starting the fragment asks the
 * activity for page 1 of the history, and the custom tab views are restyled whenever the selected
 * page changes.
 */
package com.calvilio.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvilio.HomeActivity;
import com.calvilio.R;
import com.calvilio.database.DB_TransactionHistory;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.utils.Obj_Dialog;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import org.greenrobot.eventbus.Subscribe;

public class HomeHistoryFragment extends Fragment {

    private View myView = null;

    HomeActivity activity;
    Obj_Dialog dialog;
    Obj_RegularExpression re;
    AQuery aq;
    Obj_Save memory;
    DB_TransactionHistory db_history;


    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    TextView tabOne,tabTwo,tabThree;
    private TabLayout tabLayout;

    public HomeHistoryFragment() {
    }

    public static HomeHistoryFragment newInstance() {
        HomeHistoryFragment fragment = new HomeHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so a recreated view can register again
        // without EventBus rejecting a duplicate registration.
        GlobalBus.getBus().register(this);
        myView = inflater.inflate(R.layout.fragment_home_history, null);
        activity = (HomeActivity) getActivity();
        aq=new AQuery(myView.getContext());
        memory=new Obj_Save(myView.getContext());
        dialog = new Obj_Dialog(myView.getContext());
        re = new Obj_RegularExpression(myView.getContext());
        db_history = new DB_TransactionHistory(myView.getContext());


        // Create the adapter that will return a fragment for each of the three
        // history tabs.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) myView.findViewById(R.id.container);
        // The adapter must be set before setupTab: setupWithViewPager creates the tabs from it,
        // and without tabs getTabAt(0..2) returns null.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        setupTab();

        // The title text is the filter state that the debit page compares against, so each new
        // view starts on all wallets.
        activity.tv_title.setText(activity.resources.getString(R.string.text_history_of_all));
        activity.tv_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_empty_18, 0, R.drawable.ic_arrow_drop_down, 0);
        activity.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalletType();
            }
        });

        return myView;
    }

    /**
     * Each option writes its history title first and then posts the event, with index 0, 1 or 2
     * for all, luxury or normal. The order matters because EventBus delivers to default-mode
     * subscribers synchronously on the posting thread, and the debit page reads the title while
     * handling the event.
     */
    private void selectWalletType(){
        final String[] items = new String[] {activity.resources.getString(R.string.text_wallet_all),
                activity.resources.getString(R.string.text_wallet_luxury),activity.resources.getString(R.string.text_wallet_normal)};
        final String[] itemsTitle = new String[] {activity.resources.getString(R.string.text_history_of_all),
                activity.resources.getString(R.string.text_history_of_luxury_wallet),activity.resources.getString(R.string.text_history_of_normal_wallet)};
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myView.getContext(), R.style.MyDialogTheme);
        final View dialogView = inflater.inflate(R.layout.dialog_wallet_type, null);

        dialogBuilder.setView(dialogView);

        TextView tv_dialog_wallet_select = (TextView) dialogView.findViewById(R.id.tv_dialog_wallet_select);
        final TextView tv_dialog_wallet_all = (TextView) dialogView.findViewById(R.id.tv_dialog_wallet_all);
        TextView tv_dialog_wallet_luxury = (TextView) dialogView.findViewById(R.id.tv_dialog_wallet_luxury);
        TextView tv_dialog_wallet_normal = (TextView) dialogView.findViewById(R.id.tv_dialog_wallet_normal);

        tv_dialog_wallet_select.setText(activity.resources.getString(R.string.text_wallet_select));
        tv_dialog_wallet_all.setText(activity.resources.getString(R.string.text_wallet_all));
        tv_dialog_wallet_luxury.setText(activity.resources.getString(R.string.text_wallet_luxury));
        tv_dialog_wallet_normal.setText(activity.resources.getString(R.string.text_wallet_normal));

        // show() both creates and displays the dialog; the reference is kept so each option can
        // dismiss it after posting.
        final AlertDialog alertDialog = dialogBuilder.show();


        tv_dialog_wallet_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.tv_title.setText(itemsTitle[0]);
                Events.HistoryWalletTypeEvent historyWalletTypeEvent = new Events.HistoryWalletTypeEvent("OK",0);
                GlobalBus.getBus().post(historyWalletTypeEvent);
                alertDialog.dismiss();
            }
        });
        tv_dialog_wallet_luxury.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.tv_title.setText(itemsTitle[1]);
                Events.HistoryWalletTypeEvent historyWalletTypeEvent = new Events.HistoryWalletTypeEvent("OK",1);
                GlobalBus.getBus().post(historyWalletTypeEvent);
                alertDialog.dismiss();
            }
        });
        tv_dialog_wallet_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.tv_title.setText(itemsTitle[2]);
                Events.HistoryWalletTypeEvent historyWalletTypeEvent = new Events.HistoryWalletTypeEvent("OK",2);
                GlobalBus.getBus().post(historyWalletTypeEvent);
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning to the screen always refetches the
        // first page.
        activity.droidHistoryService(1);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces each tab's default label with an inflated TextView so the selected tab can be drawn
     * as white text on a rounded black background. Tab 0 starts in the selected style because the
     * pager opens on page 0.
     */
    private void setupTab(){
        tabLayout = (TabLayout) myView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        tabOne = (TextView) LayoutInflater.from(myView.getContext()).inflate(R.layout.vp_item_title, null);
        tabTwo = (TextView) LayoutInflater.from(myView.getContext()).inflate(R.layout.vp_item_title, null);
        tabThree = (TextView) LayoutInflater.from(myView.getContext()).inflate(R.layout.vp_item_title, null);
        tabLayout.getTabAt(0).setCustomView(tabOne);
        tabLayout.getTabAt(1).setCustomView(tabTwo);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        tabOne.setText(activity.resources.getString(R.string.text_all));
        tabTwo.setText(activity.resources.getString(R.string.text_debit));
        tabThree.setText(activity.resources.getString(R.string.text_credit));

        tabOne.setTextColor(getResources().getColor(R.color.colorWhite));
        tabOne.setBackground(getResources().getDrawable(R.drawable.rounded_black));
        tabTwo.setTextColor(getResources().getColor(R.color.colorBlack));
        tabThree.setTextColor(getResources().getColor(R.color.colorBlack));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // All three tabs are reset to black text with no background before the one at
                // position is highlighted, so positions 0 to 2 leave exactly one tab styled as
                // selected.
                tabOne.setTextColor(getResources().getColor(R.color.colorBlack));
                tabTwo.setTextColor(getResources().getColor(R.color.colorBlack));
                tabThree.setTextColor(getResources().getColor(R.color.colorBlack));

                tabOne.setBackground(null);
                tabTwo.setBackground(null);
                tabThree.setBackground(null);

                switch (position){
                    case 0:
                        tabOne.setTextColor(getResources().getColor(R.color.colorWhite));
                        tabOne.setBackground(getResources().getDrawable(R.drawable.rounded_black));
                        break;
                    case 1:
                        tabTwo.setTextColor(getResources().getColor(R.color.colorWhite));
                        tabTwo.setBackground(getResources().getDrawable(R.drawable.rounded_black));
                        break;
                    case 2:
                        tabThree.setTextColor(getResources().getColor(R.color.colorWhite));
                        tabThree.setBackground(getResources().getDrawable(R.drawable.rounded_black));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    @Subscribe
    public void onWalletTypeSelected(Events.HistoryWalletTypeEvent historyWalletTypeEvent) {
    }


    @Override
    public void onDestroyView() {
        // Matches the register in onCreateView; the page fragments handle their own bus
        // registration.
        GlobalBus.getBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 maps to all, 1 to debit and 2 to credit, the same order as the tab labels in
         * setupTab and getPageTitle. Each call returns a new fragment instance.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            switch(position){
            case 0:
                fragment = new HomeHistoryAllFragment();
                break;
            case 1:
                fragment = new HomeHistoryDebitFragment();
                break;
            case 2:
                fragment = new HomeHistoryCreditFragment();
                break;
            default:
                fragment = new BlankFragment();

            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Positions 1 and 2 map to the debit and credit strings. Every other position, including
         * 0, falls back to the all label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 1:
                    title = activity.resources.getString(R.string.text_debit);
                    break;
                case 2:
                    title = activity.resources.getString(R.string.text_credit);
                    break;
                default:
                    title = activity.resources.getString(R.string.text_all);
                    break;
            }
            return title;
        }
    }
}
