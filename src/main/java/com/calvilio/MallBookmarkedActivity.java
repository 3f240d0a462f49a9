/*
 * Lists the merchants in the local DB_MallBookmarked table in a two-column grid and lets the user
 * remove bookmarks in an edit mode. The adapter reads the cursor_mallBookmarked field on every
 * call, so a refresh closes the old cursor, stores a new one and notifies the adapter. In edit
 * mode, taps add ids to unbookmardList or cancel them. Leaving edit mode posts those ids to the
 * server, writes the returned flags into both local tables and reloads the grid. Outside edit
 * mode, a tap opens MallWebViewActivity for that merchant.
 */
package com.calvilio;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvilio.database.DB_MallBookmarked;
import com.calvilio.database.DB_MallListing;
import com.calvilio.database.adapter.MallBookmarkedParcelable;
import com.calvilio.database.adapter.MallBookmarkedRecyclerAdapter;
import com.calvilio.ui.FontAwesome.TextAwesome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MallBookmarkedActivity extends BaseActivity {

    TextView tv_title;
    TextAwesome btn_edit;

    /**
     * Shared by the adapter's count and item lookups. It is replaced on each refresh and closed in
     * onDestroy.
     */
    Cursor cursor_mallBookmarked;
    RecyclerView lv_mall;
    MallBookmarkedRecyclerAdapter adapter_mallBookmarked;
    DB_MallBookmarked db_mallBookmarked;
    DB_MallListing db_mallListing;

    /**
     * Read at bind time, so a toggle only changes rows bound afterwards. Entering edit mode
     * rebinds the grid. Leaving it rebinds only once droidBookmark reloads, which does not happen
     * offline or when the reply is null or fails to parse.
     */
    boolean isEdit = false;
    /**
     * Holds the ids of rows tapped in edit mode, as strings. When a tap handler returns, each id
     * is in the list at most once, because a second tap cancels the first.
     */
    List<String> unbookmardList = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mallbookmarked;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Both tables are opened because the server reply updates the listing table as well as the
        // bookmark table.
        db_mallListing = new DB_MallListing(this);
        db_mallBookmarked = new DB_MallBookmarked(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_edit = (TextAwesome) findViewById(R.id.btn_edit);
        lv_mall = (RecyclerView) findViewById(R.id.lv_mall);

        lv_mall.setHasFixedSize(true);
        lv_mall.setNestedScrollingEnabled(false);
        lv_mall.setLayoutManager(new GridLayoutManager(MallBookmarkedActivity.this, 2));

        // The adapter is built here, and onResume then re-queries the cursor, so the first start
        // reads the table twice.
        droidMallBookmarkedFromDatabase();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        tv_title.setText(resources.getString(R.string.text_favourites_merchants));
        // Reloads on every return to this screen, so rows changed while another screen was in
        // front show up.
        droidMallBookmarkedUpdateFromDatabase();
    }

    /**
     * Toggles edit mode and swaps the glyph on the edit button. Entering the mode rebinds the rows
     * with removal taps. Leaving it hands the queued ids to droidBookmark.
     */
    public void btn_editOnClick(View v)
    {
        isEdit = !isEdit;

        if(!isEdit)
        {
            btn_edit.setText("\uf044");
            droidBookmark();
        }
        else
        {
            btn_edit.setText("\uf058");
            droidMallBookmarkedUpdateFromDatabase();
        }
    }

    /**
     * The old cursor is closed before the new query so it is not leaked. The adapter picks up the
     * new one through the field.
     */
    private void droidMallBookmarkedCursorDataFromDatabase()
    {
        if (cursor_mallBookmarked != null) {
            cursor_mallBookmarked.close();
        }
        cursor_mallBookmarked = db_mallBookmarked.selectAllData("MallBookmarkedMALL_BOOKMARKED_BOOKMARKED", "true");
    }

    /**
     * With an adapter present, the new cursor reaches the grid through notifyDataSetChanged. With
     * none, because the first load failed or the list was empty, the adapter is rebuilt from
     * scratch.
     */
    public void droidMallBookmarkedUpdateFromDatabase()
    {
        if (adapter_mallBookmarked != null)
        {
            droidMallBookmarkedCursorDataFromDatabase();
            adapter_mallBookmarked.notifyDataSetChanged();
            lv_mall.invalidate();
        }
        else {
            droidMallBookmarkedFromDatabase();
        }
    }

    /**
     * Retries after a second when the query returns null or a closed cursor. An empty result
     * removes and nulls the adapter without scheduling a retry, so the grid stays blank until the
     * next refresh call.
     */
    private void droidMallBookmarkedFromDatabase()
    {
        droidMallBookmarkedCursorDataFromDatabase();

        if (cursor_mallBookmarked == null) {
            droidMallBookmarkedFromDatabaseAfterDelay();
        } else {
            if (!cursor_mallBookmarked.isClosed()) {
                adapter_mallBookmarked = new MallBookmarkedRecyclerAdapter()
                {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                    // Every item uses the edit layout. The heart overlay ly_fav is
                                    // shown or hidden on each bind instead of switching layouts.
                                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mall_merchant_edit, parent, false);
                        ViewHolder_MallBookmarked vh = new ViewHolder_MallBookmarked(v);
                        return vh;
                    }

                    @Override
                    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
                    {
                        // Each getItem call moves the shared cursor and builds a new parcelable,
                        // so all six reads here come from the same row.
                        final int mall_bookmarked_id = getItem(position).mall_bookmarked_id;
                        final String mall_bookmarked_url = getItem(position).mall_bookmarked_url;
                        final String mall_bookmarked_logo = getItem(position).mall_bookmarked_logo;
                        final String mall_bookmarked_company_name = getItem(position).mall_bookmarked_company_name;
                        final String mall_bookmarked_bookmarked = getItem(position).mall_bookmarked_bookmarked;
                        final String mall_bookmarked_mall_category = getItem(position).mall_bookmarked_mall_category;

                        Glide.with(MallBookmarkedActivity.this).load(mall_bookmarked_logo)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.icon_merchant_default_large).fallback(R.mipmap.icon_merchant_default_large).placeholder(R.mipmap.icon_merchant_default_large)
                                .into(((ViewHolder_MallBookmarked)holder).iv_image);

                        // Click listeners are replaced on each bind, so a row acts in the mode
                        // that was active when it was last bound.
                        if(isEdit)
                        {
                            ((ViewHolder_MallBookmarked)holder).ly_fav.setVisibility(View.VISIBLE);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    // Trace from an empty list: the first tap on id 7 gives ["7"]
                                    // and an empty heart. The second gives ["7","7"]; the loop
                                    // finds 7 at indexes 0 and 1, removes both copies and shows
                                    // the filled heart again.
                                    String unbookmardId = re.toString(mall_bookmarked_id);
                                    unbookmardList.add(unbookmardId);
                                    ((ViewHolder_MallBookmarked)holder).iv_fav.setImageResource(R.drawable.ic_favorite_border_white_24dp);

                                    // a second tap on the same item drops both entries and restores the bookmark icon
                                    Object[] st = unbookmardList.toArray();
                                    // The loop walks a copy because it removes from the list. When
                                    // it reaches the second copy of a pair, both indexes are
                                    // already -1, so nothing more happens.
                                    for (Object s : st)
                                    {
                                        if (unbookmardList.indexOf(s) != unbookmardList.lastIndexOf(s))
                                        {
                                            // remove(int) drops the later copy, and then
                                            // remove(Object) drops the first one.
                                            unbookmardList.remove(unbookmardList.lastIndexOf(s));
                                            unbookmardList.remove(s);

                                            ((ViewHolder_MallBookmarked)holder).iv_fav.setImageResource(R.drawable.ic_favorite_white_24dp);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            ((ViewHolder_MallBookmarked)holder).ly_fav.setVisibility(View.GONE);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    // The values from the bookmarked row are sent under
                                    // mall_listing_ keys.
                                    Intent intent = new Intent(MallBookmarkedActivity.this, MallWebViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("mall_listing_id", mall_bookmarked_id);
                                    bundle.putString("mall_listing_url", mall_bookmarked_url);
                                    bundle.putString("mall_listing_logo", mall_bookmarked_logo);
                                    bundle.putString("mall_listing_company_name", mall_bookmarked_company_name);
                                    bundle.putString("mall_listing_bookmarked", mall_bookmarked_bookmarked);
                                    bundle.putString("mall_listing_mall_category", mall_bookmarked_mall_category);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        }

                        // The icon follows the stored flag on every bind, and a row queued for
                        // removal keeps its empty heart.
                        if (mall_bookmarked_bookmarked.equals("true") && !unbookmardList.contains(re.toString(mall_bookmarked_id))) {
                            ((ViewHolder_MallBookmarked) holder).iv_fav.setImageResource(R.drawable.ic_favorite_white_24dp);
                        } else {
                            ((ViewHolder_MallBookmarked) holder).iv_fav.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                        }
                    }

                    @Override
                    public int getItemCount()
                    {
                        // If reading the count throws, for example on a null cursor, the grid
                        // reports zero items and schedules a reload one second later.
                        int count = 0;

                        try
                        {
                            count = cursor_mallBookmarked.getCount();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                            droidMallBookmarkedFromDatabaseAfterDelay();
                        }

                        return count;
                    }

                    @Override
                    public MallBookmarkedParcelable getItem(int position)
                    {
                        // Positions the shared cursor at the row and builds the parcelable from
                        // it.
                        cursor_mallBookmarked.moveToPosition(position);
                        return new MallBookmarkedParcelable(cursor_mallBookmarked);
                    }
                };

                lv_mall.setAdapter(adapter_mallBookmarked);

                // An empty table leaves no adapter, so the next update goes through
                // droidMallBookmarkedFromDatabase again.
                if (cursor_mallBookmarked.getCount() <= 0) {

                    lv_mall.setAdapter(null);
                    adapter_mallBookmarked = null;
                }

            } else {
                droidMallBookmarkedFromDatabaseAfterDelay();
            }
        }
    }

    private void droidMallBookmarkedFromDatabaseAfterDelay()
    {
        // The Handler is bound to the calling thread's looper, which is the main thread for every
        // caller here. The retry repeats each second for as long as the cursor stays null or
        // closed.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                droidMallBookmarkedFromDatabase();
            }
        }, 1000);
    }

    /**
     * With no ids queued, nothing is sent and the grid is only reloaded. Otherwise the ids are
     * joined into one list: ["3","9"] builds "3,9,", and the last comma is cut to give "3,9".
     */
    private void droidBookmark()
    {
        if(unbookmardList.size()< 1)
        {
            droidMallBookmarkedUpdateFromDatabase();
        }
        else
        {
            String mall_ids = "";
            for (int i = 0; i < unbookmardList.size(); i++)
            {
                mall_ids += unbookmardList.get(i) + ",";
            }

            mall_ids = mall_ids.substring(0, mall_ids.length() - 1);

            // The endpoint is the app_api string passed through re.DecodeBase64, followed by
            // bookmark/store-or-destroy.
            String url = re.DecodeBase64(getString(R.string.app_api)) + "bookmark/" + "store-or-destroy";

            Map<String, String> headers = new HashMap<String, String>();
            // The stored user_token goes into the Authorization header exactly as stored.
            headers.put("Authorization", memory.loadString("user_token"));

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mall_ids", mall_ids);

            // Shown before the connectivity check, so both branches below dismiss it.
            dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));
            if (ic.isConneting())
            {
                aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status)
                    {
                        dialog.dismissProgressDialog();

                        // A null json is only logged. No alert appears, the grid is not reloaded
                        // and the queue is kept.
                        if (json != null)
                        {
                            try
                            {
                                if (json.getString("status").equals("1"))
                                {
                                    // The queue is kept until the server has taken it.
                                    unbookmardList.clear();
                                    // Each returned item writes its bookmarked value into both
                                    // local tables. Rows whose value is not "true" are also
                                    // deleted from the bookmark table, which is what drops them
                                    // from the grid on the reload below.
                                    for(int i=0;i<json.getJSONArray("data").length();i++)
                                    {
                                        String data_id = json.getJSONArray("data").getJSONObject(i).getString("id");
                                        String data_bookmarked = json.getJSONArray("data").getJSONObject(i).getString("bookmarked");

                                        db_mallListing.updateData("MallListingMALL_LISTING_ID", data_id, "MallListingMALL_LISTING_BOOKMARKED", data_bookmarked);
                                        db_mallBookmarked.updateData("MallBookmarkedMALL_BOOKMARKED_ID", data_id, "MallBookmarkedMALL_BOOKMARKED_BOOKMARKED", data_bookmarked);

                                        if(!data_bookmarked.equals("true"))
                                        {
                                            db_mallBookmarked.deleteData("MallBookmarkedMALL_BOOKMARKED_ID", data_id);
                                        }
                                    }
                                }

                                // The reload and the alert run whenever the status field parses,
                                // even when it is not "1" and nothing was updated.
                                droidMallBookmarkedUpdateFromDatabase();

                                dialog.showAlertDialog("" + resources.getString(R.string.app_name), ""+ resources.getString(R.string.text_favourites_updated), "" + resources.getString(R.string.ok));
                            }
                            catch (JSONException e)
                            {
                                // If this is thrown inside the loop, the queue is already cleared
                                // and the earlier items are already written, but the grid is not
                                // reloaded.
                                log.logFirebaseCrashReport("droidBookmark - bookmark/store-or-destroy", "JSONException", status);
                                e.printStackTrace();
                            }
                        }
                        else {
                            log.logFirebaseCrashReport("droidBookmark - bookmark/store-or-destroy", "JSON null", status);
                        }
                    }
                }.method(AQuery.METHOD_POST).headers(headers));
            }
            else
            {
                // The queued ids stay and are sent when edit mode is left again.
                dialog.dismissProgressDialog();

                Toast.makeText(MallBookmarkedActivity.this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is kept across refreshes and is released only here.
        if (cursor_mallBookmarked != null) {
            cursor_mallBookmarked.close();
        }
    }

    /**
     * Holds the logo image, the heart overlay that is visible only in edit mode, and the heart
     * icon for one grid cell.
     */
    class ViewHolder_MallBookmarked extends RecyclerView.ViewHolder {

        RelativeLayout ly_fav;
        ImageView iv_image;
        ImageView iv_fav;

        public ViewHolder_MallBookmarked(View vi) {
            super(vi);

            this.ly_fav = (RelativeLayout) vi.findViewById(R.id.ly_fav);
            this.iv_image = (ImageView) vi.findViewById(R.id.iv_image);
            this.iv_fav = (ImageView) vi.findViewById(R.id.iv_fav);

        }
    }
}
