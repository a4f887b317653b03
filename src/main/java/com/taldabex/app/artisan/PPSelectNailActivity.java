/*
 * Shows a paged list of artisans fetched from the server, with an optional horizontal header of
 * artisans in the "artisan_service" part of the response, sort toggles for distance and trade
 * number, and a popup that filters by skill. The "from" extra decides the mode: with it, the
 * screen hides search and sorting and is used to pick or order an artisan; without it, it
 * registers on the event bus and reloads on city changes. getAdapter reads the intent extras into
 * mExtraData, which afterViews, requestData and onDestroy all rely on. requestData builds the
 * request parameters according to the origin, posts them, and appends each returned page to lists
 * that are cleared only when the offset is 0.
 */
package com.taldabex.app.artisan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPNailAdapter;
import com.taldabex.app.artisan.adapter.PPNailServicesedAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.ui.HListView;
import com.taldabex.app.artisan.ui.PPHighLightImageButton;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPChangeCityEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_select_nail)
public class PPSelectNailActivity extends PPBaseActivity {
	@ViewById(R.id.button_search) PPHighLightImageButton mSearchButton;
	private static String SORT_ACS = "asc";
	private static String SORT_DES = "desc";
	@ViewById(R.id.sort_distance) TextView mSortDistance;
	@ViewById(R.id.sort_tradenumber) TextView mSortTradeNumber;
	
	/**
	 * Starts as ascending, so "sort_type" is sent even before any sort method is chosen; it
	 * becomes null only after a sort is toggled off.
	 */
	private String mOrder = SORT_ACS;
	/**
	 * Null means no "sort" parameter; onSortClickListener sets it to "distance" or "order".
	 */
	private String mSortMethod = null;
	
	/**
	 * The header views stay null until the first response that lists serviced artisans, when
	 * setNailServicedHeaderView creates them once.
	 */
	private View mNailServicedContainer = null;
	private HListView mNailServiced = null;
	private TextView mOnlyOne = null;
	private ViewGroup mListViewContainer = null;
	
	/**
	 * The sort label currently highlighted, so the next sort click can unselect it.
	 */
	private TextView mCurrentSort = null;
	
	/**
	 * Holds every page loaded so far; each response appends to it, and the whole list is handed to
	 * the adapter again.
	 */
	private ArrayList<PPNail> mItemList = new ArrayList<PPNail>();
	
	private PPNailServicesedAdapter mNailServicedAdapter = null;
	/**
	 * Also built up across pages; requestData clears it at offset 0 only once the header adapter
	 * exists.
	 */
	private ArrayList<PPNail> mNailServicedtemList = new ArrayList<PPNail>();
	/**
	 * Assigned only in getAdapter from the intent extras; null when the activity was started
	 * without extras.
	 */
	private Bundle mExtraData = null;
	
	/**
	 * Name of the screen that opened this one; it picks the request branch in requestData and the
	 * behaviour of displayNail.
	 */
	private String mFrom = null;
	
	private PopupWindow mTypeMenu = null;
	private Button mCurrentType = null;
	/**
	 * Skill filter, taken from the "type" extra or from the type menu; it is sent as "skill" only
	 * when non-empty and is forwarded as "type" to the order screen.
	 */
	private String mSkill = null;

	
	@AfterViews void afterViews() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PPNail nail = (PPNail) parent.getItemAtPosition(position);
				if(nail != null) {
					displayNail(nail);
				}
			}
		});
		
		// mExtraData is set only in getAdapter, so this check depends on getAdapter having run
		// first; otherwise the screen falls back to the browsing mode and registers on the bus.
		if(mExtraData != null && mExtraData.containsKey("from")) {
			mFrom = mExtraData.getString("from");
			
			mSearchButton.setVisibility(View.GONE);
			mButtonBack.setVisibility(View.VISIBLE);
			View buttonSort = findViewById(R.id.sort_type_container);
			buttonSort.setVisibility(View.GONE);
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(getString(R.string.title_select_nail));
			
			if(mExtraData.containsKey("type")) {
				mSkill = mExtraData.getString("type");
			}
		} else {
			// Registration uses the same condition that onDestroy checks before unregistering, so
			// the two stay paired.
			PPBusProvider.getInstance().register(this);
		}

		initTypeMenu();
		requestData(mOffset);
		
	}
	
	private void initTypeMenu() {
		
		@SuppressLint("InflateParams")
		View content = View.inflate(this, R.layout.layout_menu_artist_type, null);
		// The popup fills the screen; any touch that ends on its background dismisses it.
		mTypeMenu = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		content.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL)
					showTypeMenu(false);
				// Returning false leaves the touch unconsumed, so the dismiss does not swallow the
				// event.
				return false;
			}
		});
		
		View button = content.findViewById(R.id.button_type1);
		button.setOnClickListener(typeClickListener);
		// The first type button starts selected, matching the null mSkill of the unfiltered list.
		button.setSelected(true);
		mCurrentType = (Button)button;
		button = content.findViewById(R.id.button_type2);
		button.setOnClickListener(typeClickListener);

		button = content.findViewById(R.id.button_type3);
		button.setOnClickListener(typeClickListener);

		button = content.findViewById(R.id.button_type4);
		button.setOnClickListener(typeClickListener);

		button = content.findViewById(R.id.button_type5);
		button.setOnClickListener(typeClickListener);

	}

	
	private void setNailServicedHeaderView() {
		// Keeps horizontal swipes in the header list from being taken as a pull-to-refresh
		// gesture.
		mPullToUpdate.disableWhenHorizontalMove(true);
		
		mNailServicedContainer = View.inflate(this, R.layout.layout_listview_header_nail, null);
		mListView.addHeaderView(mNailServicedContainer);
		mOnlyOne = (TextView)mNailServicedContainer.findViewById(R.id.only_one);
		mListViewContainer = (ViewGroup)mNailServicedContainer.findViewById(R.id.listview_container);
		mNailServiced = (HListView) mNailServicedContainer.findViewById(R.id.listview_nail_serviced);
		// 22 dp gap between header items, converted to pixels.
		mNailServiced.setDividerWidth(Util.dp2px(this, 22));
		mNailServicedAdapter = new PPNailServicesedAdapter(this);
		mNailServiced.setAdapter(mNailServicedAdapter);
		mNailServiced.setOnItemClickListener(new com.taldabex.app.artisan.ui.hlist.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(com.taldabex.app.artisan.ui.hlist.AdapterView<?> parent, View view, int position, long id) {
				PPNail nail = (PPNail)parent.getItemAtPosition(position);
				displayNail(nail);
			}
		});
		
		// This label is shown only when exactly one serviced artisan is listed, so a tap on it
		// opens that single entry.
		mOnlyOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mNailServicedtemList.size() == 1) {
					displayNail(mNailServicedtemList.get(0));
				}
			}
		});
		
	}
	
	private void displayNail(PPNail nail) {
		// When picking for the artist detail screen, the chosen nail is returned as the result
		// instead of opening a new screen.
		if("PPArtistDetailActivity".equals(mFrom)) {
			Bundle extra = new Bundle();
			extra.putSerializable("nail", nail);
			Intent intent = new Intent();
			intent.putExtras(extra);
			// If the activity is hosted inside a parent activity, the result is set on the parent
			// so that it reaches the caller.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} 
			else {
				getParent().setResult(Activity.RESULT_OK, intent);
			}
			onBackPressed(); 
		} 
		else {
			// Otherwise the detail screen gets the current extras plus the chosen artisan_id.
			Bundle extra = getBundleFromExist();
			extra.putString("artisan_id", nail.artisan_id);
			showIntent(PPNailActivity_.class, extra);			
		}
	}
	
	
	@Click({R.id.button_search})
	void onClickListener(View view) {
		switch (view.getId()) {
		case R.id.button_search:
			showIntent(PPSearchNailActivity_.class, getBundleFromExist());
			break;
		}
	}
	
	/**
	 * Event bus callback; only a city change triggers a reload.
	 */
	public void onEvent(Object event) {		
		if(event instanceof PPChangeCityEvent) {
			loadAgain();
		}		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mExtraData == null || !mExtraData.containsKey("from")) {
			PPBusProvider.getInstance().unregister(this);
		}	
		
		super.onDestroy();
	}
	
	/**
	 * Reads the extras and builds the list adapter; adapter type 1 is used only when opened from
	 * the pre-order screen, and 0 in every other case.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		
		int type = 0;
		mExtraData = getIntent().getExtras();
		
		if(mExtraData != null && mExtraData.containsKey("from")) {
			mFrom = mExtraData.getString("from");
			if("PPPreOrderActivity".equals(mFrom)) {
				type = 1;
			}
		}

		PPNailAdapter adapter = new PPNailAdapter(this, type);
		adapter.setListener(new PPNailAdapter.OnClickListener(){

			@Override
			public void click(PPNail nail) {
				// Taps in quick succession are ignored; a user who is not signed in is sent to
				// sign-in instead of ordering.
				if(!Util.isFastDoubleClick()) {			
					if(Common.gUser == null) {
						showIntent(PPSigninActivity.class);
					} 
					else {
						Bundle extra = new Bundle();
			            extra.putAll(getBundleFromExist());
			            // The order screen receives the existing extras, this screen as its
			            // origin, a fixed product_id "0" and price "50", the artisan's id, avatar
			            // and skill, and the current skill filter as "type".
			            extra.putString("from", PPSelectNailActivity.class.getSimpleName());
			            extra.putString("product_id", "0");
						extra.putString("artisan_id", nail.artisan_id);
						extra.putString("img_cover", nail.avatar);
						extra.putString("price", "50");
						extra.putString("skill", nail.skill);
						extra.putString("type", mSkill);
						showIntent(PPOrderDirectlyActivity_.class, extra);
					}
				}
			}
			
		});
		return adapter;
	}

	@Override
	protected void requestData(int offset) {
		// Offset 0 means a fresh load: the no-more flag, both lists and both adapters are reset
		// before the request is sent.
		if (offset == 0) {
			mHasNoMore = false;
			mItemList.clear();
			mAdapter.notifyDataSetChanged();
			
			if(mNailServicedAdapter != null) {
				mNailServicedtemList.clear();
				mNailServicedAdapter.notifyDataSetChanged();	
			}
		}
		
		String requestURL = HttpConnection.SERVER_URL + HttpConnection.NAIL_LIST_URL;	
		HashMap<String, String> paramMap = new HashMap<String, String>();
		
		if(Common.gUser != null) {
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
		}
		//from main page
		if("PPMainActivity".equals(mFrom)) {
			// The main page supplies the endpoint and base parameters; city, offset, size and sort
			// keys added below overwrite any same-named entries from that map.
			requestURL = (String) mExtraData.get("url");
			@SuppressWarnings("unchecked")
			HashMap<String, String> params = (HashMap<String, String>) mExtraData.get("params");
			paramMap.putAll(params);
			
			NailApplication application = (NailApplication)getApplication();
			BDLocation location = application.getCurrentLocation();
			if(location != null) {
				paramMap.put("latitude", "" + location.getLatitude());
				paramMap.put("longitude", "" + location.getLongitude());
			}
		}
		else if("PPArtistDetailActivity".equals(mFrom)) {
			paramMap.put("product_id", mExtraData.getString("product_id"));
		}
		else if("tag_id".equals(mFrom)) {
			requestURL = HttpConnection.SERVER_URL + HttpConnection.GET_NAIL_BY_TAG_URL;
			paramMap.put("tag_id", mExtraData.getString("tag_id"));
			
			NailApplication application = (NailApplication)getApplication();
			BDLocation location = application.getCurrentLocation();
			if(location != null) {
				paramMap.put("latitude", "" + location.getLatitude());
				paramMap.put("longitude", "" + location.getLongitude());
			}			
			
		}
		else if(mExtraData != null) {
			// Missing coordinates default to 0, so they are sent as "0.0".
			paramMap.put("latitude", "" + mExtraData.getDouble("latitude", 0));
			paramMap.put("longitude", "" + mExtraData.getDouble("longitude", 0));
			paramMap.put("date", mExtraData.getString("date"));
			// The "time" extra is sent under the key "hour".
			paramMap.put("hour", mExtraData.getString("time"));
			paramMap.put("request_id", mExtraData.getString("request_id"));
			
		}
		else {
			NailApplication application = (NailApplication)getApplication();
			BDLocation location = application.getCurrentLocation();
			if(location != null) {
				paramMap.put("latitude", "" + location.getLatitude());
				paramMap.put("longitude", "" + location.getLongitude());
			}
		}
		
		if(!TextUtils.isEmpty(mSkill)) {
			paramMap.put("skill", mSkill);
		}
		
		// Common.gCurrentCity is dereferenced without a check, so a city must be set before any
		// load.
		paramMap.put("city", Common.gCurrentCity.code);
		paramMap.put("offset", "" + offset);
		paramMap.put("size", "" + ONE_PAGE_SIZE);
		
		if(!TextUtils.isEmpty(mSortMethod)) {
			paramMap.put("sort", mSortMethod);
		}

		if(!TextUtils.isEmpty(mOrder)) {
			paramMap.put("sort_type", mOrder);
		}
		
		
		HttpConnection.postData(requestURL, paramMap, this, new HttpConnection.OnConnectionListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSucceed(Object result) {

				if(result != null && "" != result) {	
					
					// The "artisan" list holds the page of artisans; each map is turned into a
					// PPNail and added to the accumulated list.
					ArrayList<HashMap<String, String>> nails =  (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>)result).get("artisan");
					if(nails != null && nails.size() > 0) {
						PPNail nailObj = null;
						for(HashMap<String, String> nail : nails) {
							
							nailObj = PPDataProvider.getNailObject(nail);
							mItemList.add(nailObj);
						}
						
						mAdapter.setItems(mItemList);
						
						finishLoading();
						
						Util.log("Load nail list finish");
					}
					
					else {
						// An empty page shows the empty state only when nothing was loaded before;
						// otherwise it marks the end of paging.
						if(mItemList.size() == 0 ) {
							finishLoadingWithEmpty();
						}
						else {					
							mHasNoMore = true;
							finishLoading();
						}
					}
					
					// Serviced artisans come in the same response; the header is built the first
					// time any arrive, and the "only one" label follows the accumulated count.
					ArrayList<HashMap<String, String>> nailServiceds =  (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>)result).get("artisan_service");
					
					if(nailServiceds != null && nailServiceds.size() > 0) {
						PPNail nailObj = null;
						for(HashMap<String, String> nail : nailServiceds) {
							
							nailObj = PPDataProvider.getNailObject(nail);
							mNailServicedtemList.add(nailObj);
						}
						
						if(mNailServicedContainer == null) {
							setNailServicedHeaderView();
						}
						mNailServicedAdapter.setItems(mNailServicedtemList);
						// The padding is reset here because hiding the header sets a negative top
						// padding.
						mNailServicedContainer.setPadding(0, 0, 0, 0);
						mNailServicedContainer.setVisibility(View.VISIBLE);
						
						if(mNailServicedtemList.size() == 1) {
							mOnlyOne.setVisibility(View.VISIBLE);
						}
						else {
							mOnlyOne.setVisibility(View.GONE);
						}
					} 

					if(mNailServicedtemList.size() == 0) {
						// collapse the header when there are no serviced artisans
						if(mNailServicedContainer != null && mNailServicedContainer.getVisibility() == View.VISIBLE) {
							// A negative top padding equal to the header's height pulls it out of
							// view as well as hiding it.
							mNailServicedContainer.setPadding(0, mNailServicedContainer.getHeight() * -1, 0, 0);
							mNailServicedContainer.setVisibility(View.GONE);
						}
					}

				} 
				else {
					finishLoadingWithEmpty();
				}		
			}

			@Override
			public void onFail(String errorMsg, int errorCode) {
				// An expired sign-in ends loading without the error state; any other failure shows
				// it.
				if(errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
					finishLoadingWithError();
				}
				else {
					finishLoading();
				}

			}
		});

	}

	/**
	 * Tapping the active sort clears both the method and the order; otherwise distance sorts
	 * ascending and trade number ("order") descending. For example, one tap on distance sends
	 * sort=distance, sort_type=asc, and a second tap sends neither. The type container only
	 * toggles the menu and returns early, so it triggers no reload.
	 */
	@Click({R.id.sort_type_container, R.id.sort_distance_container, R.id.sort_tradenumber_container})
	void onSortClickListener(View view) {
		switch (view.getId()) {
		case R.id.sort_type_container:
			showTypeMenu();
			return;
		case R.id.sort_distance_container:
			if(mCurrentSort != null) {
				mCurrentSort.setSelected(false);
			}
			if("distance".equals(mSortMethod)) {
				mOrder = null;
				mSortMethod = null;
			}
			else {
				mCurrentSort = mSortDistance;
				mCurrentSort.setSelected(true);
				mOrder = SORT_ACS;
				mSortMethod = "distance";
			}
			break;
		case R.id.sort_tradenumber_container:
			if(mCurrentSort != null) {
				mCurrentSort.setSelected(false);
			}
			if("order".equals(mSortMethod)) {
				mOrder = null;
				mSortMethod = null;
			}
			else {
				mCurrentSort = mSortTradeNumber;
				mCurrentSort.setSelected(true);
				mOrder = SORT_DES;
				mSortMethod = "order";
			}
			break;
		default:
			break;
		}
		
		// The list reloads on the main thread after a 300 ms delay.
		ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
			@Override
			public void run() {
				loadAgainFromPullToRefresh();
			}
			
		}, 300);
	}
	
	private void showTypeMenu(boolean isShow) {
		if(isShow) {
			// Drops below the linearLayout1 view, offset 1 pixel down.
			mTypeMenu.showAsDropDown(findViewById(R.id.linearLayout1), 0, 1);  
		}
		else {
			mTypeMenu.dismiss();
		}
	}
	
	/**
	 * Toggles the popup according to whether it is showing.
	 */
	private void showTypeMenu() {
		if (!mTypeMenu.isShowing())
			showTypeMenu(true);
		else
			showTypeMenu(false);
	}

	private View.OnClickListener typeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Tapping the type that is already selected does nothing, so no reload happens.
			if (view == mCurrentType) {
				return;
			}

			if(mCurrentType != null) {
				mCurrentType.setSelected(false);
			}
			mCurrentType = (Button)view;
			mCurrentType.setSelected(true);
			// The first button clears the filter; the others set the skill codes sent to the
			// server as they stand.
			switch (view.getId()) {
			case R.id.button_type1:
				mSkill = null;
				break;
			case R.id.button_type2:
				mSkill = "1";
				break;
			case R.id.button_type3:
				mSkill = "2";
				break;
			case R.id.button_type4:
				mSkill = "5";
				break;
			case R.id.button_type5:
				mSkill = "3";
				break;
			}
			
			showTypeMenu(false);
			// The sort bar label copies the chosen button's text before the delayed reload.
			TextView textViewType = (TextView) findViewById(R.id.sort_type);
			textViewType.setText(mCurrentType.getText());
			
			ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
				@Override
				public void run() {
					loadAgainFromPullToRefresh();
				}
				
			}, 300);
		}
	};
	
}
