/*
 * Shows the debit entries of the locally stored transaction history in a RecyclerView, filtered by
 * the wallet named in the host activity's title text. A cursor held in a field feeds an anonymous
 * adapter that reads the field on every call, so swapping the cursor and notifying the adapter
 * refreshes the list. Pull-to-refresh gestures ask the host activity to fetch a history page. When
 * a HistoryServiceEvent arrives on the bus, the spinners stop, the list is re-read from the
 * database and the page count and status are copied into the activity. A wallet-type event
 * rebuilds the list, and a null or closed cursor triggers a rebuild one second later.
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

public class HomeHistoryDebitFragment extends Fragment {

    private View myView = null;

    HomeActivity activity;
    Obj_InternetConnection ic;
    DB_TransactionHistory db_history;


    RecyclerView rv;
    TransactionHistoryRecyclerAdapter adapter;
    SwipyRefreshLayout swipeRefreshLayout;

    SwipeRefreshLayout swipe_refresh_no_transaction;

    /**
     * Current query result for the list. droidCursorDataFromDatabase closes and replaces it, the
     * adapter reads it live, and onDestroyView closes it.
     */
    Cursor cursor;

    public HomeHistoryDebitFragment() {
    }

    public static HomeHistoryDebitFragment newInstance() {
        HomeHistoryDebitFragment fragment = new HomeHistoryDebitFragment();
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
        // Paired with the unregister in onDestroyView so the two stay balanced when the view is
        // recreated; greenrobot EventBus throws if an already registered subscriber registers
        // again.
        GlobalBus.getBus().register(this);
        myView = inflater.inflate(R.layout.fragment_history_list, null);
        activity = (HomeActivity) getActivity();
        ic = new Obj_InternetConnection(myView.getContext());
        db_history = new DB_TransactionHistory(myView.getContext());

        swipe_refresh_no_transaction = (SwipeRefreshLayout) myView.findViewById(R.id.swipe_refresh_no_transaction);
        swipeRefreshLayout = (SwipyRefreshLayout) myView.findViewById(R.id.swipe_refresh_layout);

        rv = (RecyclerView) myView.findViewById(R.id.lv_list);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(myView.getContext(), LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(llm);

        swipe_refresh_no_transaction.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary2);
        swipe_refresh_no_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a connection the spinner stops at once and a toast is shown. Otherwise
                // it keeps spinning until onHistoryDatabaseUpdated stops it. The empty-state
                // layout always asks for the first page.
                if (!ic.isConneting()) {
                    swipe_refresh_no_transaction.setRefreshing(false);
                    Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
                } else {
                    activity.droidHistoryService(1);
                }
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary2);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!ic.isConneting()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(myView.getContext(), "" + activity.resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
                } else {
                    // A pull from the bottom asks for the page after the last one loaded
                    // (historyPageCount 3 gives page 4); a pull from the top restarts at page 1.
                    int page;
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        page = (activity.historyPageCount+1);
                    }else{
                        page = 1;
                    }
                    activity.droidHistoryService(page);
                }
            }
        });

        TextView tv_no_transaction_1 = (TextView) myView.findViewById(R.id.tv_no_transaction_1);
        tv_no_transaction_1.setText(activity.resources.getString(R.string.text_no_transaction_1));
        TextView tv_no_transaction_2 = (TextView) myView.findViewById(R.id.tv_no_transaction_2);
        tv_no_transaction_2.setText(activity.resources.getString(R.string.text_no_transaction_2));

        droidListingFromDatabase();

        return myView;
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the last page has been reported as finished, only pull-from-top stays enabled, so
        // no further bottom page is requested.
        if(activity.historyPageStatus.equals("finished")){
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
        // Re-reads the rows on each resume so that changes made while paused, such as a new wallet
        // filter, show up.
        droidListingUpdateFromDatabase();
    }

    /**
     * Picks the wallet filter by comparing the title text with the two wallet-history strings:
     * luxury gives 1 and normal gives 2. Any other title, such as the all-wallets one, gives 0,
     * which queries every debit row with no wallet condition.
     */
    private void droidCursorDataFromDatabase(){
        int walletType = 0;
        String _walletTitle = activity.tv_title.getText().toString();
        if(_walletTitle.equals(activity.resources.getString(R.string.text_history_of_luxury_wallet))){
            walletType = 1;
        } else if (_walletTitle.equals(activity.resources.getString(R.string.text_history_of_normal_wallet))) {
            walletType = 2;
        }

        // The old cursor is closed before the field is replaced. Because the adapter reads the
        // field, it uses the new cursor after the next notify.
        if (cursor != null) {
            cursor.close();
        }
        switch (walletType){
            case 1:
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_TYPE", "debit",
                        "TransactionHistory_TRANSACTION_HISTORY_WALLET", "luxury",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            case 2:
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_TYPE", "debit",
                        "TransactionHistory_TRANSACTION_HISTORY_WALLET", "normal",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            default:
                cursor = db_history.selectAllDataDESC("TransactionHistory_TRANSACTION_HISTORY_TYPE", "debit",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
        }
    }

    /**
     * With an adapter in place, only the cursor is swapped and the list notified. With none (first
     * load, or after the empty case nulled it), the full build runs. Only the full build changes
     * the empty-state visibility.
     */
    public void droidListingUpdateFromDatabase(){
        if(adapter!=null){
            droidCursorDataFromDatabase();
            adapter.notifyDataSetChanged();
            rv.invalidate();
        }else{
            droidListingFromDatabase();
        }
    }

    /**
     * Builds a fresh adapter over the current cursor and attaches it. A null or already closed
     * cursor cannot be read, so the whole build is retried a second later.
     */
    private void droidListingFromDatabase(){
        droidCursorDataFromDatabase();

        if(cursor == null){
            droidListingFromDatabaseAfterDelay();
        }else if (!cursor.isClosed()) {
            adapter = new TransactionHistoryRecyclerAdapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_transaction, parent, false);
                    ViewHolder vh = new ViewHolder(v);
                    return vh;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                    // Each getItem call moves the shared cursor and builds a new parcelable, so
                    // every value here comes from the row at this position.
                    int transaction_idn = getItem(position).transaction_idn;
                    final int transaction_history_id = getItem(position).transaction_history_id;
                    final String transaction_history_total_amount = getItem(position).transaction_history_total_amount;
                    final String transaction_history_transaction_date = getItem(position).transaction_history_transaction_date;
                    final String transaction_history_title = getItem(position).transaction_history_title;
                    String transaction_history_logo = getItem(position).transaction_history_logo;
                    final String transaction_history_type = getItem(position).transaction_history_type;
                    final String transaction_history_wallet = getItem(position).transaction_history_wallet;
                    final String transaction_history_detail = getItem(position).transaction_history_detail;

                    ((ViewHolder) holder).item_name.setText(transaction_history_title);
                    ((ViewHolder) holder).item_date.setText(transaction_history_transaction_date);
                    ((ViewHolder) holder).item_price.setText(transaction_history_total_amount);
                    ((ViewHolder) holder).item_wallet.setImageResource(transaction_history_wallet.equals("luxury")?R.mipmap.icon_wallet_luxury3:R.mipmap.icon_wallet_normal3);

                    // The type is compared in lower case, so "Debit" or "DEBIT" also match. A
                    // debit row opens the debit detail screen and a credit row opens the credit
                    // one, each passing the row as a parcelable under "transactionParcelable".
                    if (transaction_history_type.toLowerCase().equals("debit")) {
                        ((ViewHolder) holder).item_icon.setImageResource(R.mipmap.icon_debit);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The parcelable is built from the cursor as it is at click time,
                                // not bind time, since getItem repositions the cursor itself.
                                cursor.moveToPosition(position);
                                Intent intent = new Intent(myView.getContext(), HistoryDebitDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("transactionParcelable", getItem(position));
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }else if (transaction_history_type.toLowerCase().equals("credit")) {
                        ((ViewHolder) holder).item_icon.setImageResource(R.mipmap.icon_credit);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cursor.moveToPosition(position);
                                Intent intent = new Intent(myView.getContext(), HistoryCreditDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("transactionParcelable", getItem(position));
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }


                }

                @Override
                public int getItemCount() {
                    // If the cursor cannot be counted, for example after it was closed, the list
                    // reports zero rows and a full rebuild is scheduled a second later.
                    int count = 0;
                    try {
                        count = cursor.getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                        droidListingFromDatabaseAfterDelay();
                    }
                    return count;
                }

                @Override
                public TransactionHistoryParcelable getItem(int position) {
                    // The cursor is shared, so positioning and reading must happen together; any
                    // other adapter call can move it in between.
                    cursor.moveToPosition(position);
                    return new TransactionHistoryParcelable(cursor);
                }
            };
            rv.setAdapter(adapter);

            // With no rows, the adapter is detached and nulled so the next update takes the full
            // rebuild path, and the empty-state layout is shown. With rows, it is hidden.
            if (cursor.getCount() > 0) {
                swipe_refresh_no_transaction.setVisibility(View.GONE);
            }else{
                swipe_refresh_no_transaction.setVisibility(View.VISIBLE);
                rv.setAdapter(null);
                adapter=null;
            }

        }else{
            droidListingFromDatabaseAfterDelay();
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so the rebuild runs on that thread after
     * 1000 ms. Each failed attempt schedules another, so retries repeat every second until a
     * readable cursor is obtained.
     */
    private void droidListingFromDatabaseAfterDelay(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                droidListingFromDatabase();
            }
        }, 1000);
    }

    /**
     * Holds the five views of one history row, looked up once when the row is inflated and reused
     * on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder  {
        ImageView item_icon,item_wallet;
        TextView item_name,item_date,item_price;

        public ViewHolder(final View vi) {
            super(vi);
            item_icon = (ImageView) vi.findViewById(R.id.item_icon);
            item_wallet = (ImageView) vi.findViewById(R.id.item_wallet);
            item_name = (TextView) vi.findViewById(R.id.item_name);
            item_date = (TextView) vi.findViewById(R.id.item_date);
            item_price = (TextView) vi.findViewById(R.id.item_price);
        }
    }

    /**
     * Runs when the history service reports. It stops both spinners and shows the rows now in the
     * database. It then stores the returned page count and status in the activity, where the next
     * bottom pull and onResume read them.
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
     * The event's wallet index is not read. The filter comes from the title text, which the sender
     * sets before posting. The full build replaces the adapter rather than only notifying it.
     */
    @Subscribe
    public void onWalletTypeSelected(Events.HistoryWalletTypeEvent historyWalletTypeEvent) {
        droidListingFromDatabase();
    }


    @Override
    public void onDestroyView() {
        GlobalBus.getBus().unregister(this);
        // Releases the cursor together with the view; a new one is queried when the view is
        // created again.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }
}
