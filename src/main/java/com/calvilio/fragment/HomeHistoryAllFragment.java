/*
 * Lists locally stored transaction history in a RecyclerView backed by a database Cursor, filtered
 * by wallet according to the host activity's title text. Two pull-to-refresh layouts ask the host
 * activity to fetch history pages over the network. When a HistoryServiceEvent arrives on the bus,
 * the fragment stops the spinners, re-reads the database and copies the paging state into the
 * activity. Bus registration happens in onCreateView and unregistration in onDestroyView, so
 * events arrive only while the view exists. The single cursor field is shared by the query code
 * and every adapter method, and it is closed before each replacement and when the view is
 * destroyed.
 */
package com.calvilio.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.calvilio.HistoryCreditDetailActivity;
import com.calvilio.HistoryDebitDetailActivity;
import com.calvilio.HomeActivity;
import com.calvilio.R;
import com.calvilio.database.DB_TransactionHistory;
import com.calvilio.database.adapter.TransactionHistoryParcelable;
import com.calvilio.database.adapter.TransactionHistoryRecyclerAdapter;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.utils.Obj_InternetConnection;

import org.greenrobot.eventbus.Subscribe;

public class HomeHistoryAllFragment extends Fragment {
    /**
     * Wraps the list: a top pull reloads page 1, and a bottom pull requests the page after the
     * activity's last loaded one.
     */
    SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Empty-state layout, shown only when a full rebuild finds no rows; pulling it always requests
     * page 1.
     */
    SwipeRefreshLayout swipe_refresh_no_transaction;
    RecyclerView rv;

    HomeActivity activity;
    Obj_InternetConnection ic;
    DB_TransactionHistory db_history;

    /**
     * Current query result. The adapter reads rows through this field, so replacing it changes
     * what the existing adapter shows.
     */
    Cursor cursor;
    /**
     * A null value means the next update takes the full rebuild path in droidListingFromDatabase.
     */
    TransactionHistoryRecyclerAdapter adapter;

    private View myView = null;


    /**
     * The argument bundle is empty, and onCreate reads nothing from it.
     */
    public static HomeHistoryAllFragment newInstance() {
        HomeHistoryAllFragment fragment = new HomeHistoryAllFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public HomeHistoryAllFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalBus.getBus().register(this);
        myView = inflater.inflate(R.layout.fragment_history_list, null);
        // The fragment needs HomeActivity as host for its paging fields, title view, resources and
        // service call; any other host fails this cast.
        activity = (HomeActivity) getActivity();
        ic = new Obj_InternetConnection(myView.getContext());
        db_history = new DB_TransactionHistory(myView.getContext());
        swipe_refresh_no_transaction = (SwipeRefreshLayout) myView.findViewById(R.id.swipe_refresh_no_transaction);
        swipeRefreshLayout = (SwipyRefreshLayout) myView.findViewById(R.id.swipe_refresh_layout);
        rv = (RecyclerView) myView.findViewById(R.id.lv_list);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(myView.getContext(), LinearLayoutManager.VERTICAL, false));



        swipe_refresh_no_transaction.setColorSchemeResources(R.color.colorPrimary2,R.color.colorPrimary2);
        swipe_refresh_no_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // When offline, the spinner is stopped and a toast is shown, so no request is
                // sent.
                if (!ic.isConneting()) {
                    swipe_refresh_no_transaction.setRefreshing(false);
                    Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
                    return;
                }

                activity.droidHistoryService(1);
            }
        });


        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2,R.color.colorPrimary2);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                if (!ic.isConneting()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Example: if activity.historyPageCount is 3, a bottom pull requests page 4; a top
                // pull always requests page 1.
                int page=1;
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    page=activity.historyPageCount+1;
                }
                activity.droidHistoryService(page);

            }
        });


        ((TextView)(myView.findViewById(R.id.tv_no_transaction_1))).setText(activity.resources.getString(R.string.text_no_transaction_1));
        ((TextView)(myView.findViewById(R.id.tv_no_transaction_2))).setText(activity.resources.getString(R.string.text_no_transaction_2));

        // Builds the first adapter. If the query is not usable yet, it retries on its own.
        droidListingFromDatabase();

        return myView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Once the last page has been reached, the layout is limited to top pulls, so no request
        // goes past the final page.
        if (activity.historyPageStatus.equals("finished")) {
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }

        droidListingUpdateFromDatabase();
    }

    private void droidCursorDataFromDatabase() {
        // The wallet filter comes from matching the title text against two string resources. For
        // example, the luxury title gives walletType 1 and selects only rows whose wallet column
        // is "luxury"; any other title gives 0 and selects all rows.
        String _walletTitle = activity.tv_title.getText().toString();
        int walletType = 0;//included all wallet type
        if (_walletTitle.equals(activity.resources.getString(R.string.text_history_of_luxury_wallet))) {
            walletType = 1;//luxury only
        } else if (_walletTitle.equals(activity.resources.getString(R.string.text_history_of_normal_wallet))) {
            walletType = 2;//normal only
        }

        // The old cursor is closed before it is replaced. The adapter follows the field, so it
        // will read the new cursor.
        if (cursor != null) {
            cursor.close();
        }
        switch (walletType) {
            case 1:
                // The arguments are the wallet column, the wallet value and the history id column
                // used for ordering.
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_WALLET", "luxury", "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            case 2:
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_WALLET", "normal", "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            default:
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
        }


    }


    /**
     * The existing adapter can be reused because it reads through the cursor field;
     * notifyDataSetChanged makes it fetch the count again and rebind the visible rows.
     */
    public void droidListingUpdateFromDatabase(){
        if (adapter != null) {
            droidCursorDataFromDatabase();
            adapter.notifyDataSetChanged();
            rv.invalidate();
        }else{
            droidListingFromDatabase();
        }
    }

    private void droidListingFromDatabase(){


        droidCursorDataFromDatabase();
        // A null or closed cursor cannot back an adapter, so the build is retried after one
        // second, and it keeps retrying until the query succeeds.
        if(cursor==null){
            droidListingFromDatabaseAfterDelay();
            return;
        }
        if(cursor.isClosed()){
            droidListingFromDatabaseAfterDelay();
            return;
        }

        // An anonymous adapter whose count, items and click targets all come from the shared
        // cursor field.
        adapter = new TransactionHistoryRecyclerAdapter(){
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_transaction, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each getItem call moves the cursor and builds a new parcelable, so one bind
                // reads the same row nine times.
                int transaction_idn=getItem(position).transaction_idn;
                int transaction_history_id=getItem(position).transaction_history_id;
                String transaction_history_total_amount=getItem(position).transaction_history_total_amount;
                String transaction_history_transaction_date=getItem(position).transaction_history_transaction_date;
                String transaction_history_title=getItem(position).transaction_history_title;
                String transaction_history_logo=getItem(position).transaction_history_logo;
                String transaction_history_type=getItem(position).transaction_history_type;
                String transaction_history_wallet=getItem(position).transaction_history_wallet;
                String transaction_history_detail=getItem(position).transaction_history_detail;



                ((ViewHolder) holder).item_name.setText(transaction_history_title);
                ((ViewHolder) holder).item_date.setText(transaction_history_transaction_date);
                ((ViewHolder) holder).item_price.setText(transaction_history_total_amount);
                ((ViewHolder) holder).item_wallet.setImageResource(transaction_history_wallet.equals("luxury")?R.mipmap.icon_wallet_luxury3: R.mipmap.icon_wallet_normal3);



                // The type is compared in lower case, so "Debit" and "DEBIT" both match. Types
                // other than debit and credit set no icon and no click listener here.
                if(transaction_history_type.toLowerCase().equals("debit")){
                    ((ViewHolder) holder).item_icon.setImageResource(R.mipmap.icon_debit);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position captured at bind time selects the row, which is sent to
                            // the detail screen as a parcelable under "transactionParcelable".
                            cursor.moveToPosition(position);
                            Intent intent=new Intent(myView.getContext(),HistoryDebitDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("transactionParcelable",getItem(position));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                }else if(transaction_history_type.toLowerCase().equals("credit")){
                    ((ViewHolder) holder).item_icon.setImageResource(R.mipmap.icon_credit);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cursor.moveToPosition(position);
                            Intent intent=new Intent(myView.getContext(),HistoryCreditDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("transactionParcelable",getItem(position));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                }
            }

            @Override
            public int getItemCount() {
                // If reading the count throws, the list reports zero rows and a full rebuild is
                // scheduled one second later.
                int i=0;
                try {
                    i=cursor.getCount();
                }catch (Exception e){
                    e.printStackTrace();
                    droidListingFromDatabaseAfterDelay();
                }

                return i;
            }

            @Override
            public TransactionHistoryParcelable getItem(int position) {
                // Moves the cursor first, because the parcelable is built from the cursor's
                // current row.
                cursor.moveToPosition(position);
                return new TransactionHistoryParcelable(cursor);
            }
        };

        rv.setAdapter(adapter);


        // An empty result detaches and drops the adapter, so the next update takes the full
        // rebuild path, and shows the empty-state layout.
        if (cursor.getCount() > 0) {
            swipe_refresh_no_transaction.setVisibility(View.GONE);
        } else {
            swipe_refresh_no_transaction.setVisibility(View.VISIBLE);
            rv.setAdapter(null);
            adapter = null;
        }
    }
    private void droidListingFromDatabaseAfterDelay(){

        // Posts the rebuild to the current thread's looper with a 1000 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                droidListingFromDatabase();
            }
        }, 1000);
    }

    /**
     * Runs after the activity has stored a fetched page. It stops both spinners, shows the new
     * rows, and then records the page count and status that the next bottom pull and onResume
     * depend on.
     */
    @Subscribe
    public void onHistoryDatabaseUpdated(Events.HistoryServiceEvent historyServiceEvent) {
        swipe_refresh_no_transaction.setRefreshing(false);
        swipeRefreshLayout.setRefreshing(false);
        droidListingUpdateFromDatabase();


        activity.historyPageCount = historyServiceEvent.getHistoryPageCount();
        activity.historyPageStatus = historyServiceEvent.getMessage();
        if(historyServiceEvent.getMessage().equals("finished")){
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }

    }


    /**
     * Always takes the full rebuild path, which reads the new wallet filter from the title.
     */
    @Subscribe
    public void onWalletTypeSelected(Events.HistoryWalletTypeEvent historyWalletTypeEvent){
        droidListingFromDatabase();
    }
    @Override
    public void onDestroyView() {
        // Unregistering first stops events that would query through a destroyed view; the cursor
        // is closed after that.
        GlobalBus.getBus().unregister(this);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }


    /**
     * Caches the five views of one history row so binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView item_icon;
        ImageView item_wallet;
        TextView item_name;
        TextView item_date;
        TextView item_price;

        public ViewHolder(View vi) {
            super(vi);
            item_icon = (ImageView) vi.findViewById(R.id.item_icon);
            item_wallet = (ImageView) vi.findViewById(R.id.item_wallet);
            item_name = (TextView) vi.findViewById(R.id.item_name);
            item_date = (TextView) vi.findViewById(R.id.item_date);
            item_price = (TextView) vi.findViewById(R.id.item_price);

        }
    }



}
