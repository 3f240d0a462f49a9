/*
 * Shows the mall home screen: a horizontal category strip and a three-column merchant grid filled
 * from local database tables, plus a paged banner with dot indicators and timed rotation. Each
 * list reads through a cursor field that is re-queried before every refresh, and its adapter reads
 * that field directly, so a refresh means re-query and then notifyDataSetChanged. Pulling the
 * swipe layout asks the host activity to fetch a mall listing page. The result arrives as a bus
 * event, which reloads the merchant grid and records paging state on the activity. The bus
 * registration made in onCreateView is undone in onDestroyView, where the timer and cursors are
 * also released.
 */
package com.calvilio.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.calvilio.HomeActivity;
import com.calvilio.MallSearchActivity;
import com.calvilio.MallWebViewActivity;
import com.calvilio.R;
import com.calvilio.database.DB_CategoryListing;
import com.calvilio.database.DB_MallListing;
import com.calvilio.database.adapter.CategoryListingParcelable;
import com.calvilio.database.adapter.CategoryListingRecyclerAdapter;
import com.calvilio.database.adapter.MallListingParcelable;
import com.calvilio.database.adapter.MallListingRecyclerAdapter;
import com.calvilio.eventbus.Events;
import com.calvilio.eventbus.GlobalBus;
import com.calvilio.ui.FontAwesome.TextAwesome;
import com.calvilio.ui.TV_Anim_AvenirLight;
import com.calvilio.ui.TV_AvenirBook;
import com.calvilio.utils.Obj_Dialog;
import com.calvilio.utils.Obj_RegularExpression;
import com.calvilio.utils.Obj_Save;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

/**
 * Works only inside HomeActivity: the cast in onCreateView throws with any other host, and paging
 * state is read from and written to that activity.
 */
public class HomeMallFragment extends Fragment {
	
	private View myView = null;
	HomeActivity activity;
	Obj_Save memory;
	Obj_Dialog dialog;
	AQuery aq;
	Obj_RegularExpression re;
	DB_CategoryListing db_categoryListing;
	DB_MallListing db_mallListing;
	/**
	 * Result sets read by the adapters; each is closed before it is replaced and again in
	 * onDestroyView.
	 */
	Cursor cursor_categoryListing, cursor_mallListing;
	TV_AvenirBook tv_merchants, tv_brands, tv_products;
	TV_Anim_AvenirLight tv_point_1, tv_point_2, tv_point_3;
	ViewPager gallery;
	AdapterGallery adapterView;
	CategoryListingRecyclerAdapter adapter_categoryListing;
	MallListingRecyclerAdapter adapter_mallListing;
	NestedScrollView ly_nestedScrollView;
	LinearLayout ly_tabProduct, mDotsLayout;
	RecyclerView lv_category, lv_mall;
	/**
	 * Drives banner rotation; it is created only by GalleryTimer and cancelled in onDestroyView.
	 */
	Timer timer;
	int mDotsCount;
	/**
	 * One dot per banner page, indexed by page position so onPageSelected can highlight a dot by
	 * index.
	 */
	ImageView[] mDotsImage;
	SwipyRefreshLayout swipeRefreshLayout;
	
	/**
	 * Attaches an empty argument bundle, so getArguments() is non-null in onCreate.
	 */
	public static HomeMallFragment newInstance() {
		HomeMallFragment fragment = new HomeMallFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
    }
	
	public HomeMallFragment() {
		
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	 
        }
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroyView, so events arrive only while this view
		// exists.
		GlobalBus.getBus().register(this);
		myView = inflater.inflate(R.layout.fragment_home_mall, null);
		// The refresh listener, onResume and the event handler all go through this reference to
		// the activity's title and paging fields.
		activity = (HomeActivity)getActivity();
		db_categoryListing = new DB_CategoryListing(myView.getContext());
		db_mallListing = new DB_MallListing(myView.getContext());
		aq = new AQuery(myView.getContext());
		memory = new Obj_Save(myView.getContext());
		dialog = new Obj_Dialog(myView.getContext());
		re = new Obj_RegularExpression(myView.getContext());
		
		swipeRefreshLayout = (SwipyRefreshLayout)myView.findViewById(R.id.swipe_refresh_layout);
		ly_nestedScrollView = (NestedScrollView)myView.findViewById(R.id.ly_nestedScrollView);
		ly_tabProduct = (LinearLayout)myView.findViewById(R.id.ly_tabProduct);
		lv_category = (RecyclerView)myView.findViewById(R.id.lv_category);
		lv_mall = (RecyclerView)myView.findViewById(R.id.lv_mall);
		gallery = (ViewPager)myView.findViewById(R.id.lv_gallery);
		mDotsLayout = (LinearLayout)myView.findViewById(R.id.image_count);
		tv_merchants = (TV_AvenirBook)myView.findViewById(R.id.tv_merchants);
		tv_brands = (TV_AvenirBook)myView.findViewById(R.id.tv_brands);
		tv_products = (TV_AvenirBook)myView.findViewById(R.id.tv_products);
		tv_point_1 = (TV_Anim_AvenirLight)myView.findViewById(R.id.tv_point_1);
		tv_point_2 = (TV_Anim_AvenirLight)myView.findViewById(R.id.tv_point_2);
		tv_point_3 = (TV_Anim_AvenirLight)myView.findViewById(R.id.tv_point_3);
		
		tv_point_1.setNumberString("0", "203");
		tv_point_2.setNumberString("0", "108");
		tv_point_3.setNumberString("0", "1214");
		
		// ### Category Listing Recycler Adapter ###
		lv_category.setHasFixedSize(true);
		// Nested scrolling is off, so the outer NestedScrollView does the scrolling instead of
		// this list.
		lv_category.setNestedScrollingEnabled(false);
		lv_category.setLayoutManager(new LinearLayoutManager(myView.getContext(), LinearLayoutManager.HORIZONTAL, false));

		// ### Mall Listing Recycler Adapter ###
		lv_mall.setHasFixedSize(true);
		lv_mall.setNestedScrollingEnabled(false);
		// Three columns, so for example nine merchants fill three rows.
		lv_mall.setLayoutManager(new GridLayoutManager(myView.getContext(),3));

		swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary2, R.color.colorPrimary2);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				int pageCount;
				// A pull from the bottom asks for the page after the last one recorded, so a count
				// of 2 requests page 3. A pull from the top restarts at page 1.
				if(direction == SwipyRefreshLayoutDirection.BOTTOM){
					pageCount = activity.mallListingPageCount+1;
				}else{
					pageCount = 1;
				}
				// The spinner keeps showing until onMallListingDatabaseUpdated turns it off.
				activity.droidGetMallListingService(pageCount);
			}
		});

		return myView;
	}

	@Override
	public void onResume(){
		super.onResume();
		activity.tv_title.setText(activity.resources.getString(R.string.text_home_mall));
		activity.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv_merchants.setText(activity.resources.getString(R.string.text_merchants));
		tv_brands.setText(activity.resources.getString(R.string.text_brands));
		tv_products.setText(activity.resources.getString(R.string.text_products));

		if(activity.mallListingPageStatus.equals("finished")){
		}

		// Both lists are rebuilt or re-queried on every resume, so rows written while the fragment
		// was hidden show on return.
		droidCategoryListingUpdateFromDatabase();
		droidMallListingUpdateFromDatabase();
	}
	
	// ### Category Listing adapter ###
	private void droidCategoryCursorDataFromDatabase(){
		// The old cursor is closed before it is replaced. The adapter reads this field on each
		// call, so it sees the new cursor from its next call on.
		if(cursor_categoryListing != null){
			cursor_categoryListing.close();
		}
		cursor_categoryListing = db_categoryListing.selectAllData();
	}
	
	public void droidCategoryListingUpdateFromDatabase(){
		// If an adapter exists, only the cursor is swapped and the list told to redraw. Otherwise
		// the adapter is built from scratch.
		if(adapter_categoryListing != null){
			droidCategoryCursorDataFromDatabase();
			adapter_categoryListing.notifyDataSetChanged();
			lv_category.invalidate();
		}else{
			droidCategoryListingFromDatabase();
		}
	}
	
	private void droidCategoryListingFromDatabase(){
		droidCategoryCursorDataFromDatabase();
		// A null or already-closed cursor schedules the whole build again one second later, and
		// this repeats until a live cursor comes back.
		if(cursor_categoryListing == null){
			droidCategoryListingFromDatabaseAfterDelay();
		}else if(!cursor_categoryListing.isClosed()){
			adapter_categoryListing = new CategoryListingRecyclerAdapter(){
				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mall_category, parent, false);
					ViewHolder_CategoryListing vh = new ViewHolder_CategoryListing(v);
					return vh;
				}

				@Override
				public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
					int category_listing_id = getItem(position).category_listing_id;
					String category_listing_cn_name = getItem(position).category_listing_cn_name;
					String category_listing_icon_class = getItem(position).category_listing_icon_class;
					String category_listing_icon_unicode = getItem(position).category_listing_icon_unicode;
					String category_listing_en_name = getItem(position).category_listing_en_name;

					String categoryName;
					// Any stored language code other than zh shows the English name.
					if(!memory.loadString("languageCodeLocal").equals("zh")){
						categoryName = category_listing_en_name;
					}else{
						categoryName = category_listing_cn_name;
					}

					String unicode = unicodeDecode("\\u"+category_listing_icon_unicode);

					((ViewHolder_CategoryListing)holder).item_icon.setText(unicode);
					((ViewHolder_CategoryListing)holder).item_name.setText(categoryName);
					((ViewHolder_CategoryListing)holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(myView.getContext(), MallSearchActivity.class);
							Bundle bundle = new Bundle();
							// The search screen receives the name in the display language, not the
							// category id.
							bundle.putString("category_search_keyword", categoryName);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}

				@Override
				public int getItemCount() {
					int count = 0;
					try{
						// If the cursor can't be read, the list reports zero rows and a rebuild is
						// scheduled one second later.
						count = cursor_categoryListing.getCount();
					}catch (Exception e){
						e.printStackTrace();
						droidCategoryListingFromDatabaseAfterDelay();
					}
					return count;
				}

				@Override
				public CategoryListingParcelable getItem(int position) {
					// Each call moves the shared cursor and copies the current row, so a row's
					// values must be read before another position is requested.
					cursor_categoryListing.moveToPosition(position);
					return new CategoryListingParcelable(cursor_categoryListing);
				}
			};
			lv_category.setAdapter(adapter_categoryListing);

			// An empty table detaches and drops the adapter. The next update then goes through
			// this full build again instead of a notify.
			if(cursor_categoryListing.getCount() <= 0){
				lv_category.setAdapter(null);
				adapter_categoryListing = null;
			}
		}else{
			droidCategoryListingFromDatabaseAfterDelay();
		}
	}
	
	private void droidCategoryListingFromDatabaseAfterDelay(){
		// The Handler is bound to the calling thread's looper. Every caller here runs on the main
		// thread, so the retry runs there too.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				droidCategoryListingFromDatabase();
			}
		}, 1000);
	}
	
	// ### Mall Listing adapter ###
	private void droidMallCursorDataFromDatabase(){
		if(cursor_mallListing != null){
			cursor_mallListing.close();
		}
		cursor_mallListing = db_mallListing.selectAllData();
	}
	
	public void droidMallListingUpdateFromDatabase(){
		if(adapter_mallListing != null){
			droidMallCursorDataFromDatabase();
			adapter_mallListing.notifyDataSetChanged();
			lv_mall.invalidate();
		}else{
			droidMallListingFromDatabase();
		}
	}
	
	private void droidMallListingFromDatabase(){
		droidMallCursorDataFromDatabase();
		// Same build and retry rules as the category list, applied to the merchant table and its
		// cursor.
		if(cursor_mallListing == null){
			droidMallListingFromDatabaseAfterDelay();
		}else if(!cursor_mallListing.isClosed()){
			adapter_mallListing = new MallListingRecyclerAdapter(){
				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mall_merchant, parent, false);
					ViewHolder_MallListing vh = new ViewHolder_MallListing(v);
					return vh;
				}

				@Override
				public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
					// These values are final, so the click listener keeps the row as it was at
					// bind time, whatever later cursor moves do.
					final int mall_listing_id = getItem(position).mall_listing_id;
					final String mall_listing_url = getItem(position).mall_listing_url;
					final String mall_listing_logo = getItem(position).mall_listing_logo;
					final String mall_listing_company_name = getItem(position).mall_listing_company_name;
					final String mall_listing_bookmarked = getItem(position).mall_listing_bookmarked;
					final String mall_listing_mall_category = getItem(position).mall_listing_mall_category;

					// The default merchant icon covers loading, a failed load and a null logo URL.
					// ALL keeps both the source and the resized images in the disk cache.
					Glide.with(myView.getContext())
							.load(mall_listing_logo)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.error(R.mipmap.icon_merchant_default_large)
							.fallback(R.mipmap.icon_merchant_default_large)
							.placeholder(R.mipmap.icon_merchant_default_large)
							.into(((ViewHolder_MallListing)holder).iv_image);

					holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(myView.getContext(), MallWebViewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("mall_listing_id", mall_listing_id);
							bundle.putString("mall_listing_url", mall_listing_url);
							bundle.putString("mall_listing_logo", mall_listing_logo);
							bundle.putString("mall_listing_company_name", mall_listing_company_name);
							bundle.putString("mall_listing_bookmarked", mall_listing_bookmarked);
							bundle.putString("mall_listing_mall_category", mall_listing_mall_category);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}

				@Override
				public int getItemCount() {
					int count = 0;
					try{
						count = cursor_mallListing.getCount();
					}catch (Exception e){
						e.printStackTrace();
						droidMallListingFromDatabaseAfterDelay();
					}
					return count;
				}

				@Override
				public MallListingParcelable getItem(int position) {
					cursor_mallListing.moveToPosition(position);
					return new MallListingParcelable(cursor_mallListing);
				}
			};
			lv_mall.setAdapter(adapter_mallListing);

			// An empty result drops the adapter, so the next update rebuilds it instead of
			// notifying.
			if(cursor_mallListing.getCount() <= 0){
				lv_mall.setAdapter(null);
				adapter_mallListing = null;
			}
		}else{
			droidMallListingFromDatabaseAfterDelay();
		}
	}
	
	private void droidMallListingFromDatabaseAfterDelay(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				droidMallListingFromDatabase();
			}
		}, 1000);
	}
	
	/**
	 * Builds the banner pager from a fixed list of three image URLs, then adds one dot per page
	 * and starts rotation. galleryDots needs the adapter to be set first.
	 */
	private void droidBannerListing(){
		String array_image[] = {"https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/slider1%401x.png?alt=media&token=YOUR_TOKEN_1",
				"https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/slider2%401x.png?alt=media&token=YOUR_TOKEN_2",
				"https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/slider3%401x.png?alt=media&token=YOUR_TOKEN_3"};

		adapterView = new AdapterGallery(myView.getContext(), array_image);
		gallery.setAdapter(adapterView);
		galleryDots();
		GalleryTimer();
	}

	private void GalleryTimer(){
	        // The Timer thread only posts to this Handler, so page changes run on the thread that
	        // called GalleryTimer.
	        final Handler mHandler = new Handler();
	        final Runnable UpdateResults = new Runnable(){
	            public void run() {
	            	try{
	            		// From the last page it wraps to the first: with three images, page 2 goes
	            		// to 0. Otherwise it moves forward one page.
	            		if (gallery.getCurrentItem() == adapterView.getCount()-1) {
		                    gallery.setCurrentItem(0, true);
		                } else {
		                	gallery.setCurrentItem(gallery.getCurrentItem() + 1, true);
		                }
	            	}catch(Exception e){
	            		// Any failure while turning the page removes the adapter and hides the
	            		// banner.
	            		gallery.setAdapter(null);
	                	gallery.setVisibility(View.GONE);
	                	e.printStackTrace();
	            	}
	            }
	        };

			// First turn after one second, then one every four seconds. scheduleAtFixedRate runs
			// missed turns back to back if the timer thread falls behind.
			int delay = 1000; // initial delay in ms
			int period = 4000; // repeat every 4000 ms
			timer = new Timer();

			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					mHandler.post(UpdateResults);
				}
			}, delay, period);
	}

	private void galleryDots(){
		// The count comes from the pager's adapter, which must already be set.
		mDotsCount = gallery.getAdapter().getCount();
        mDotsImage = new ImageView[mDotsCount];
                 
        for (int i = 0; i < mDotsCount; i++) {
            mDotsImage[i] = new ImageView(myView.getContext());
            mDotsImage[i].setImageResource(R.drawable.dot_white);
            mDotsImage[i].setPadding(re.dpToPixel(3), 
            		re.dpToPixel(3), re.dpToPixel(3), re.dpToPixel(3));
            mDotsLayout.addView(mDotsImage[i]);
        }
         
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 
            @Override
            public void onPageSelected(int position) {
                // All dots are reset to white and then the selected one turns purple, so exactly
                // one is highlighted after any page change. Until the first change, all dots stay
                // white.
                for (int i = 0; i < mDotsCount; i++) {
                    mDotsImage[i].setImageResource(R.drawable.dot_white);
                }
                mDotsImage[position].setImageResource(R.drawable.dot_purple);
            }
 
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
 
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	}

    // ### Decode unicode string ###
    private String unicodeDecode(String in){
        String working = in;
        int index;
        index = working.indexOf("\\u");
        while(index > -1){
            int length = working.length();
            // Stops when fewer than four characters follow the marker and leaves the rest
            // unchanged. Non-hex digits make parseInt throw NumberFormatException.
            if(index > length-6)break;
            int numStart = index + 2;
            int numFinish = numStart + 4;
            String substring = working.substring(numStart, numFinish);
            int number = Integer.parseInt(substring, 16);
            String stringStart = working.substring(0, index);
            String stringEnd   = working.substring(numFinish);
            // Four hex digits never exceed 0xFFFF, so the cast to char loses nothing.
            working = stringStart + ((char)number) + stringEnd;
            index = working.indexOf("\\u");
        }
        return working;
    }

    @Subscribe
	public void onMallListingDatabaseUpdated(Events.MallListingServiceEvent serviceEvent) {
		// Stops the spinner and reloads the grid, then records the page count that the next bottom
		// pull adds one to.
		swipeRefreshLayout.setRefreshing(false);
		droidMallListingUpdateFromDatabase();
		activity.mallListingPageCount = serviceEvent.getMallListingPageCount();
		activity.mallListingPageStatus = serviceEvent.getMessage();
		// Once the service reports finished, only top pulls are allowed, so no further pages are
		// requested from the bottom.
		if(serviceEvent.getMessage().equals("finished")){
			swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
		}
	}
	
	/**
	 * Keeps the icon and name views of one category cell, so binding skips view lookups.
	 */
	class ViewHolder_CategoryListing extends RecyclerView.ViewHolder {
		TextAwesome item_icon;
		TextView item_name;
		public ViewHolder_CategoryListing(View vi) {
			super(vi);
			item_icon = (TextAwesome)vi.findViewById(R.id.item_icon);
			item_name = (TextView)vi.findViewById(R.id.item_name);
        }
	}

	/**
	 * Keeps the logo view of one merchant cell for Glide to load into.
	 */
	class ViewHolder_MallListing extends RecyclerView.ViewHolder {
		ImageView iv_image;
		public ViewHolder_MallListing(View vi) {
			super(vi);
			iv_image = (ImageView)vi.findViewById(R.id.iv_image);
        }
	}
	
	// ### Banner slider Adapter Class ###
 	private class AdapterGallery extends PagerAdapter {
         Context mContext;
         private LayoutInflater layoutInflater;
         private String[] images;
          
         /**
          * The images array is kept by reference, and its length sets the page count.
          */
         public AdapterGallery(Context c, String[] images){
        	 mContext = c;
        	 this.images = images;
         }
          
         @Override
         public int getCount() {
             return images.length;
         }
      
         @Override
         public boolean isViewFromObject(View v, Object obj) {
             // instantiateItem returns the page view itself as its key, so keys match by identity.
             return v == ((View) obj);
         }
         
         @Override
         public Object instantiateItem(ViewGroup container, final int position) {
        	 // Uses the fragment's activity, so pages can only be created while the fragment is
        	 // attached.
        	 layoutInflater = (LayoutInflater)getActivity().getSystemService(
                     Context.LAYOUT_INFLATER_SERVICE);
             View view = layoutInflater.inflate(R.layout.item_photogallery, 
            		 container, false);

			 ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
        	 // Glide is tied to this fragment, so pending loads follow the fragment's lifecycle.
        	 Glide.with(HomeMallFragment.this).load(images[position]).into(iv_image);
             container.addView(view);
             return view;
         }
         
         @Override
         public void destroyItem(ViewGroup container, int position, Object obj) {
             // Removes the view that instantiateItem added and returned as the key for this page.
             container.removeView((View)obj);
         }
     }
 	
 	@Override
 	public void onDestroyView() {
 		// Unregisters first, so no later service event reaches views that are being torn down.
 		GlobalBus.getBus().unregister(this);
 		super.onDestroyView();
 		// The timer exists only after GalleryTimer has run.
 		if (timer != null) {
 			timer.cancel();
 		}
 		// A new view builds new adapters for its own lists.
 		adapter_categoryListing = null;
 		adapter_mallListing = null;
 		// Closing here is safe for the next view: its onResume re-queries and opens fresh cursors.
 		if(cursor_categoryListing != null){
 			cursor_categoryListing.close();
 		}
 		if(cursor_mallListing != null){
 			cursor_mallListing.close();
 		}
 	}
}
