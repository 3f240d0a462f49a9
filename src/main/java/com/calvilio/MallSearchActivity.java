/*
 * Lets the user search malls by keyword. On creation it fetches popular keywords into lv_search.
 * Typing, the keyboard search action, tapping a popular keyword, or a keyword passed in the intent
 * each lead to droidMallList, which fills lv_mall with matching malls. Typed searches are delayed
 * through the shared handler and the single pending runnable, and each explicit search path
 * removes that runnable so a late typed search does not run on top of it. Tapping a mall opens
 * MallWebViewActivity with that mall's fields, and both requests send the stored user_token as the
 * Authorization header.
 */
package com.calvilio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallSearchActivity extends BaseActivity{
    TextView btn_back,tv_search_title;
    EditText et_search;
    RecyclerView lv_search,lv_mall;
    SearchAdapter searchAdapter;
    MallAdapter mallAdapter;

    /**
     * Shared by the text watcher, the explicit search paths and onDestroy; only the most recently
     * posted runnable can be cancelled, because the field is overwritten on each text change.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Starts as an empty string and is replaced by the intent extra when one is present, so the
     * check in onCreate can decide whether to run a search at once.
     */
    String category_search_keyword = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mallsearch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is started without extras, getExtras() returns null; the resulting
        // exception is caught here, and the keyword stays "" so no initial search runs.
        try{
            category_search_keyword = getIntent().getExtras().getString("category_search_keyword");
        }catch (Exception e){
            e.printStackTrace();
        }

        et_search       = (EditText)findViewById(R.id.et_search);
        btn_back        = (TextView)findViewById(R.id.btn_back);
        tv_search_title = (TextView)findViewById(R.id.tv_search_title);
        lv_search       = (RecyclerView)findViewById(R.id.lv_search);
        lv_mall         = (RecyclerView)findViewById(R.id.lv_mall);

        lv_search.setHasFixedSize(true);
        lv_search.setNestedScrollingEnabled(false);
        lv_search.setLayoutManager(new GridLayoutManager(this, 1));

        lv_mall.setHasFixedSize(true);
        lv_mall.setNestedScrollingEnabled(false);
        lv_mall.setLayoutManager(new GridLayoutManager(this, 1));


        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the search posted for the previous text on every edit, so during fast
                // typing only the runnable posted for the final text survives.
                handler.removeCallbacks(runnable);

            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Non-empty text shows the cancel icon as the right-hand drawable, which the touch
                // listener treats as a clear button. Empty text hides the old results and swaps in
                // ic_empty_18 instead.
                if (!re.isEmpty(s.toString())){
                    et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.drawable.ic_cancel_black_18dp, 0);
                }else{
                    lv_mall.setVisibility(View.GONE);
                    et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.drawable.ic_empty_18, 0);
                }

                // search only after typing has paused for two seconds
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread 2000 ms after the last edit and needs at least
                        // two characters, so typing just "a" never searches automatically, while
                        // the keyboard search action accepts one character. No progress dialog is
                        // shown on this path.
                        if (s.toString().length() > 1 )
                            droidMallList( s.toString() );
                    }
                };
                handler.postDelayed(runnable, 2000);
            }
        });

        // tapping the right-hand drawable clears the search text
        et_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 is the right-hand icon.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Counts a release as a tap on the icon when its X lies within the icon's
                    // width of the field's right edge. For example, with a right edge of 1000 and
                    // a 48-pixel icon, any X of 952 or more clears the text. Returning true
                    // consumes the event.
                    if(event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        et_search.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is handled here; any other action returns false so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handler.removeCallbacks(runnable);

                    String keyword = et_search.getText().toString();

                    // The progress dialog is shown before the request and dismissed in
                    // droidMallList's callback or in its offline branch.
                    if (keyword.length() > 0){
                        dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));
                        droidMallList(keyword);
                    }

                    handled = true;
                }
                return handled;
            }
        });
        droidSearchList();

        // setText triggers afterTextChanged, which posts a delayed search, so the runnable is
        // removed after setText to stop a second request for the same keyword.
        if (!re.isEmpty(category_search_keyword)){
            dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));
            droidMallList(category_search_keyword);
            et_search.setText(category_search_keyword);
            handler.removeCallbacks(runnable);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These labels are set again from resources on every resume, not only once at creation.
        btn_back.setText(resources.getString(R.string.text_cancel));
        tv_search_title.setText(resources.getString(R.string.text_popular_search));
        et_search.setHint("  " + resources.getString(R.string.text_enter_your_keyword));
    }

    private void droidSearchList(){
        // The base address comes from decoding the app_api string resource, and the endpoint path
        // is appended to it.
        String url = re.DecodeBase64(getString(R.string.app_api)) + "search/listing-keyword";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put( "Authorization", memory.loadString("user_token") );

        // When ic.isConneting() is false, no request is made and only a toast is shown, so the
        // keyword list stays empty.
        if (ic.isConneting()){
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status){
                    if (json != null){
                        try{
                            // Only a status of "1" installs the adapter. Any other status leaves
                            // the list as it was, and a missing field throws JSONException, which
                            // is caught below.
                            if (json.getString("status").equals("1")){
                                searchAdapter = new SearchAdapter(MallSearchActivity.this, json.getJSONArray("search_keywords"));
                                lv_search.setAdapter(searchAdapter);
                            }

                        }catch (JSONException e){
                            log.logFirebaseCrashReport("droidSearchList - search/listing-keyword", "JSONException", status);
                            e.printStackTrace();
                        }
                    }else{
                        log.logFirebaseCrashReport("droidSearchList - search/listing-keyword", "JSON null", status);
                    }
                }
            }.headers(headers));
        }else{
            Toast.makeText(this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
        }
    }
    private void droidMallList(String keyword){
        // An empty keyword does nothing here; it does not even dismiss a progress dialog that a
        // caller may have shown.
        if (keyword.length() >= 1){
            // Uri.encode percent-escapes the keyword, so "shoe store" is sent as shoe%20store.
            String url = re.DecodeBase64(getString(R.string.app_api)) + "mall/listing?keyword="+Uri.encode(keyword);

            Map<String, String> headers = new HashMap<String, String>();
            headers.put( "Authorization", memory.loadString("user_token") );

            if (ic.isConneting()){
                aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status){
                        // Dismissed first, so the dialog closes on every response, including null
                        // JSON and parse errors.
                        dialog.dismissProgressDialog();
                        if (json != null){
                            try{
                                if (json.getString("status").equals("1")){
                                    // A zero total only adds a toast; the adapter is still
                                    // replaced with the returned malls array, which clears the
                                    // previous results.
                                    if (json.getInt("total_malls")<1){
                                        Toast.makeText(MallSearchActivity.this, resources.getString(R.string.text_no_result), Toast.LENGTH_SHORT).show();
                                    }

                                    mallAdapter = new MallAdapter(MallSearchActivity.this, json.getJSONArray("malls"));
                                    lv_mall.setAdapter(mallAdapter);
                                    lv_mall.setVisibility(View.VISIBLE);
                                }

                            }catch (JSONException e){
                                log.logFirebaseCrashReport("droidMallList - mall/listing", "JSONException", status);

                                e.printStackTrace();
                            }
                        }else{
                            log.logFirebaseCrashReport("droidMallList - mall/listing", "JSON null", status);
                        }
                    }
                }.headers(headers));
            }else{
                // The offline branch also dismisses the dialog, because the callers show it before
                // calling this method.
                dialog.dismissProgressDialog();
                Toast.makeText(this, "" + resources.getString(R.string.text_no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending typed search so that droidMallList does not run after the activity is
        // destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Binds the keyword array returned by search/listing-keyword. Each element must hold id, count
     * and keyword. If any of them is missing, binding stops at the JSONException and that row
     * keeps whatever the holder last showed.
     */
    class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.RvViewHolder> {
        private Context context;
        private JSONArray json;
        public SearchAdapter(Context context, JSONArray json) {
            this.context = context;
            this.json = json;
        }

        @Override
        public void onBindViewHolder(@NonNull RvViewHolder holder, int position) {
            try{
                // getString converts numeric JSON values to their string form, so a numeric id or
                // count is accepted.
                final String data_id = json.getJSONObject(position).getString("id");
                final String data_count = json.getJSONObject(position).getString("count");
                final String data_keyword = json.getJSONObject(position).getString("keyword");


                holder.item_name.setText(data_keyword);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.showProgressDialog("" + resources.getString(R.string.app_name), "" + resources.getString(R.string.text_app_loading));
                        // Mirrors the intent-keyword path. The search starts directly, then
                        // setText fills the field and posts a delayed search through the watcher,
                        // and removeCallbacks must come after setText to cancel it.
                        droidMallList(data_keyword);
                        et_search.setText(data_keyword);
                        handler.removeCallbacks(runnable);
                    }
                });
            }catch (JSONException e){
                log.logFirebaseCrashReport("SearchAdapter - search/listing-keyword", "JSONException");

                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per keyword object, so an empty array shows an empty list.
            return json.length();
        }

        @NonNull
        @Override
        public RvViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with attachToRoot false takes layout params from the parent while leaving
            // the attaching to RecyclerView.
            View view = LayoutInflater.from(context).inflate(R.layout.item_mall_search, parent, false);
            RvViewHolder rvViewHolder = new RvViewHolder(view);

            return rvViewHolder;
        }

        class RvViewHolder extends RecyclerView.ViewHolder {
            TextView item_name;
            public RvViewHolder(View itemView) {
                super(itemView);
                item_name = (TextView)itemView.findViewById(R.id.item_name);
            }

        }
    }

    /**
     * Binds the malls array returned by mall/listing, using the same row layout as the keyword
     * list. Each element needs id, url, logo, company_name, bookmarked and a mall_category array.
     */
    class MallAdapter extends RecyclerView.Adapter<MallAdapter.RvViewHolder> {
        private Context context;
        private JSONArray json;
        public MallAdapter(Context context, JSONArray json) {
            this.context = context;
            this.json = json;
        }

        @Override
        public void onBindViewHolder(@NonNull RvViewHolder holder, int position) {
            try{
                final String mall_id = json.getJSONObject(position).getString("id");
                final String malls_url  = json.getJSONObject(position).getString("url");
                final String malls_logo  = json.getJSONObject(position).getString("logo");
                final String malls_company_name  = json.getJSONObject(position).getString("company_name");
                final String malls_bookmarked = json.getJSONObject(position).getString("bookmarked");
                // The category array is turned into JSON text because it travels in the Bundle as
                // a string, so MallWebViewActivity receives it as a serialized array.
                final String malls_mall_category = json.getJSONObject(position).getJSONArray("mall_category").toString();

                holder.item_name.setText(malls_company_name);
                // The values are captured as final locals, so each row's listener keeps the mall
                // it was bound with even after the holder is reused.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MallSearchActivity.this, MallWebViewActivity.class);

                        Bundle bundle = new Bundle();
                        // Only the id is passed as an int, via re.toINT; every other field goes as
                        // a string under a mall_listing_ key.
                        bundle.putInt("mall_listing_id", re.toINT(mall_id) );
                        bundle.putString("mall_listing_url", malls_url );
                        bundle.putString("mall_listing_logo", malls_logo );
                        bundle.putString("mall_listing_company_name", malls_company_name );
                        bundle.putString("mall_listing_bookmarked", malls_bookmarked );
                        bundle.putString("mall_listing_mall_category", malls_mall_category );

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }catch (JSONException e){
                log.logFirebaseCrashReport("SearchAdapter - search/listing-keyword", "JSONException");

                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per mall, so a result with total_malls of 0 and an empty array shows an
            // empty but visible list.
            return json.length();
        }

        @NonNull
        @Override
        public RvViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_mall_search, parent, false);
            RvViewHolder rvViewHolder = new RvViewHolder(view);

            return rvViewHolder;
        }

        /**
         * Looks up item_name once per holder, so binding does not repeat the findViewById lookup.
         */
        class RvViewHolder extends RecyclerView.ViewHolder {
            TextView item_name;
            public RvViewHolder(View itemView) {
                super(itemView);
                item_name = (TextView)itemView.findViewById(R.id.item_name);
            }

        }
    }
}
