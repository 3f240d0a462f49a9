/*
 * Shows credit transaction history rows from a local database, filtered by the wallet named in the
 * host activity's title. onCreateView registers on the event bus, wires two pull-to-refresh
 * layouts that ask the host activity to load history pages, and builds the list at once from
 * stored rows. Bus events for a finished history load or a newly chosen wallet type cause the rows
 * to be queried again. A single cursor field is shared by the query method and the adapter, which
 * reads rows from it on demand, so the cursor is closed and replaced on every query and closed
 * again when the view is destroyed. While no open cursor is available, building the list is
 * retried every second.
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

public class HomeHistoryCreditFragment extends Fragment {
    private View myView = null;
    HomeActivity activity;
    Obj_InternetConnection ic;
    /**
     * Shared with the adapter, which reads every row straight from this field, so assigning a new
     * cursor changes what the existing adapter shows after the next notify.
     */
    Cursor cursor;
    RecyclerView rv;
    TransactionHistoryRecyclerAdapter adapter;
    /**
     * Pulled from the top it reloads page 1, from the bottom the next page;
     * swipe_refresh_no_transaction wraps the empty-state layout shown when there are no rows.
     */
    SwipyRefreshLayout swipeRefreshLayout;
    SwipeRefreshLayout swipe_refresh_no_transaction;
    DB_TransactionHistory db_history;

    public HomeHistoryCreditFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty bundle; onCreate reads nothing from it.
     */
    public static HomeHistoryCreditFragment newInstance() {
        HomeHistoryCreditFragment fragment = new HomeHistoryCreditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the bus handlers, which touch
        // views, run only while the view hierarchy exists.
        GlobalBus.getBus().register(this);
        myView = inflater.inflate(R.layout.fragment_history_list, null);
        // The host must be a HomeActivity; its resources, tv_title, historyPageCount and
        // historyPageStatus are read and written throughout this class.
        activity = (HomeActivity) getActivity();
        ic = new Obj_InternetConnection(myView.getContext());
        db_history = new DB_TransactionHistory(myView.getContext());

        swipe_refresh_no_transaction = (SwipeRefreshLayout) myView.findViewById(R.id.swipe_refresh_no_transaction);
        swipeRefreshLayout = (SwipyRefreshLayout) myView.findViewById(R.id.swipe_refresh_layout);
        rv = (RecyclerView) myView.findViewById(R.id.lv_list);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(myView.getContext(), LinearLayoutManager.VERTICAL, false));

        swipe_refresh_no_transaction.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary2);
        swipe_refresh_no_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner is stopped at once and a toast shown; online, page 1 is
                // requested and the spinner keeps running until onHistoryDatabaseUpdated stops it.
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
                    int pageCount;
                    // Example: with historyPageCount 3, a pull from the bottom requests page 4,
                    // while a pull from the top restarts at page 1.
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        pageCount = activity.historyPageCount + 1;
                    } else {
                        pageCount = 1;
                    }
                    activity.droidHistoryService(pageCount);
                }
            }
        });
        ((TextView) myView.findViewById(R.id.tv_no_transaction_1)).setText(activity.resources.getString(R.string.text_no_transaction_1));
        ((TextView) myView.findViewById(R.id.tv_no_transaction_2)).setText(activity.resources.getString(R.string.text_no_transaction_2));
        // Lists the rows already stored so the screen fills before any network load finishes.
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

        // Once the activity reports "finished", only top pulls stay enabled, so no further pages
        // are requested when the fragment comes back.
        if(activity.historyPageStatus.equals("finished")){
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
        // Queries again on resume so rows stored while the fragment was in the background appear.
        droidListingUpdateFromDatabase();
    }

    /**
     * Maps the title text to a wallet filter: luxury title gives 1, normal title gives 2, any
     * other text gives 0, which selects credit rows of every wallet. Each query orders rows by
     * history ID, descending.
     */
    private void droidCursorDataFromDatabase() {
        int wallet_type;
        String _walletTitle = activity.tv_title.getText().toString();
        if(_walletTitle.equals(activity.resources.getString(R.string.text_history_of_luxury_wallet))){
            wallet_type = 1;
        } else if(_walletTitle.equals(activity.resources.getString(R.string.text_history_of_normal_wallet))){
            wallet_type = 2;
        } else {
            wallet_type = 0;
        }

        // Closes the previous cursor before it is replaced so it is not left open; the adapter
        // only ever reads the field, never an older cursor.
        if (cursor != null) {
            cursor.close();
        }
        switch(wallet_type){
            case 1:
                cursor = db_history.selectAllDataDESC(
                        "TransactionHistory_TRANSACTION_HISTORY_TYPE", "credit",
                        "TransactionHistory_TRANSACTION_HISTORY_WALLET", "luxury",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            case 2:
                cursor = db_history.selectAllDataDESC(
                        "TransactionHistory_TRANSACTION_HISTORY_TYPE", "credit",
                        "TransactionHistory_TRANSACTION_HISTORY_WALLET", "normal",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
            default:
                cursor = db_history.selectAllDataDESC(
                        "TransactionHistory_TRANSACTION_HISTORY_TYPE", "credit",
                        "TransactionHistory_TRANSACTION_HISTORY_ID");
                break;
        }
    }

    /**
     * With an adapter in place only the cursor is swapped and the adapter notified; otherwise the
     * adapter is built. Example: a first build with zero rows nulls the adapter, so the next
     * update goes through droidListingFromDatabase and checks the row count again.
     */
    public void droidListingUpdateFromDatabase() {
        if(adapter!=null){
            droidCursorDataFromDatabase();

            adapter.notifyDataSetChanged();
            rv.invalidate();
        } else {
            droidListingFromDatabase();
        }
    }

    private void droidListingFromDatabase() {
        droidCursorDataFromDatabase();
        // A null or closed cursor schedules another attempt in one second, repeating until an open
        // cursor is obtained.
        if(cursor==null){
            droidListingFromDatabaseAfterDelay();
        } else if(!cursor.isClosed()){

            // Holds no data of its own: count and items come from the current cursor field on each
            // call.
            adapter = new TransactionHistoryRecyclerAdapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_transaction, parent, false);
                    ViewHolder vh = new ViewHolder(v);
                    return vh;
                }

                @Override
                public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

                    // Every getItem call moves the cursor and builds a new parcelable from that
                    // row, so each field read here repositions the shared cursor to the same
                    // position.
                    int transaction_idn = getItem(position).transaction_idn;
                    int transaction_history_id = getItem(position).transaction_history_id;
                    String transaction_history_total_amount = getItem(position).transaction_history_total_amount;
                    String transaction_history_transaction_date = getItem(position).transaction_history_transaction_date;
                    String transaction_history_title = getItem(position).transaction_history_title;
                    String transaction_history_logo = getItem(position).transaction_history_logo;
                    final String transaction_history_type = getItem(position).transaction_history_type;
                    String transaction_history_wallet = getItem(position).transaction_history_wallet;
                    String transaction_history_detail = getItem(position).transaction_history_detail;

                    ((ViewHolder) holder).item_name.setText(transaction_history_title);
                    ((ViewHolder) holder).item_date.setText(transaction_history_transaction_date);
                    ((ViewHolder) holder).item_price.setText(transaction_history_total_amount);
                    ((ViewHolder) holder).item_wallet.setImageResource(
                            (transaction_history_wallet.equals("luxury")) ?
                                    R.mipmap.icon_wallet_luxury3 : R.mipmap.icon_wallet_normal3);
                    // The type is lowercased before comparison; "debit" opens the debit detail
                    // screen, "credit" the credit one, and any other type gets neither an icon nor
                    // a click listener set here.
                    if(transaction_history_type.toLowerCase().equals("debit")){
                        ((ViewHolder)holder).item_icon.setImageResource(R.mipmap.icon_debit);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position captured at bind time selects the row; the detail
                                // activity receives it as a parcelable under the key
                                // "transactionParcelable".
                                cursor.moveToPosition(position);
                                Intent intent = new Intent(myView.getContext(),HistoryDebitDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("transactionParcelable", getItem(position));
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    } else if(transaction_history_type.toLowerCase().equals("credit")){
                        ((ViewHolder)holder).item_icon.setImageResource(R.mipmap.icon_credit);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cursor.moveToPosition(position);
                                Intent intent = new Intent(myView.getContext(),HistoryCreditDetailActivity.class);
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
                    // If reading the count throws, the list reports zero items and a rebuild is
                    // scheduled one second later.
                    int count = 0;
                    try {
                        count = cursor.getCount();
                    }catch (Exception e){
                        e.printStackTrace();
                        droidListingFromDatabaseAfterDelay();
                    }
                    return count;
                }

                @Override
                public TransactionHistoryParcelable getItem(int position) {
                    // Rows are in descending ID order, so position 0 is the row with the highest
                    // history ID.
                    cursor.moveToPosition(position);
                    return new TransactionHistoryParcelable(cursor);
                }
            };
            rv.setAdapter(adapter);
            // With no rows, the adapter is removed and nulled so the next update rebuilds it, and
            // the no-transaction layout is shown.
            if(cursor.getCount()>0){
                swipe_refresh_no_transaction.setVisibility(View.GONE);
            } else {
                swipe_refresh_no_transaction.setVisibility(View.VISIBLE);
                rv.setAdapter(null);
                adapter = null;
            }
        } else {
            droidListingFromDatabaseAfterDelay();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper; callers here run on the UI thread, so
     * the rebuild also runs there, 1000 ms later.
     */
    private void droidListingFromDatabaseAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                droidListingFromDatabase();
            }
        }, 1000);
    }

    /**
     * Caches the icon, wallet image and three text views of one item layout so binding does not
     * search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView item_icon, item_wallet;
        TextView item_name, item_date, item_price;

        public ViewHolder(View vi) {
            super(vi);
            item_icon = (ImageView) vi.findViewById(R.id.item_icon);
            item_wallet = (ImageView) vi.findViewById(R.id.item_wallet);
            item_name = (TextView) vi.findViewById(R.id.item_name);
            item_date = (TextView) vi.findViewById(R.id.item_date);
            item_price = (TextView) vi.findViewById(R.id.item_price);
        }
    }

    @Subscribe
    public void onHistoryDatabaseUpdated(Events.HistoryServiceEvent historyServiceEvent) {
        // Both spinners are stopped because either layout may have started the load.
        swipe_refresh_no_transaction.setRefreshing(false);
        swipeRefreshLayout.setRefreshing(false);

        // The list is refreshed from the database before the page counters are updated from the
        // event.
        droidListingUpdateFromDatabase();

        // Stored on the activity so the next bottom pull requests the following page and onResume
        // can read the status.
        activity.historyPageCount = historyServiceEvent.getHistoryPageCount();
        activity.historyPageStatus = historyServiceEvent.getMessage();

        // After the last page, bottom pulls are disabled so no page beyond it is requested.
        if(historyServiceEvent.getMessage().equals("finished")){
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Subscribe
    public void onWalletTypeSelected(Events.HistoryWalletTypeEvent historyWalletTypeEvent) {
        // A new wallet changes the title, so the adapter is rebuilt from a freshly filtered cursor
        // and the empty-state visibility is set again.
        droidListingFromDatabase();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops handlers from touching views that are being destroyed; the
        // cursor is closed because the adapter is no longer displayed.
        GlobalBus.getBus().unregister(this);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }
}
