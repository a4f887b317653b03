/*
 * Lists nail products from the server in a paged grid, with the request shaped by where the screen
 * was opened from (the "from" extra) and by optional sort, price and color choices. getHeader
 * reads the intent extras and, for a category entry, builds a header strip of style labels.
 * afterViews sets up the sort popup and, after a short delay, starts the label fetch and the first
 * page request under one loading dialog. Labels are cached per category in Common.gLabels and feed
 * both the header and the filter dialog. Sort and filter choices are stored in fields and then
 * reload the list through the inherited loadAgain.
 */
package com.taldabex.app.artisan;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPLabelAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.ui.HListView;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPFilterDialog;
import com.taldabex.app.artisan.ui.hlist.AdapterView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_select_nail_artist)
public class PPSelectNailArtistActivity extends PPBaseActivity {

	@ViewById(R.id.textview_title)
	TextView mTitle;

	@ViewById(R.id.button_filter)
	ImageButton mButtonFilter;

	@ViewById(R.id.button_sort)
	ImageButton mButtonSort;

	@ViewById(R.id.expandable_listview)
	ExpandableListView mFilterListView;

	@ViewById(R.id.edit_start_price)
	EditText mEditStartPrice;

	@ViewById(R.id.edit_end_price)
	EditText mEditEndPrice;

	/**
	 * Header view is built only for the category entry and stays null otherwise, which is why
	 * setHeaderShow checks it before use.
	 */
	private LinearLayout mHeader = null;

	private TextView mFilterTitle = null;

	private HListView mLabelList = null;
	private PPLabelAdapter mLabelListAdapter = null;

	/**
	 * mStyleID comes from a sub_category entry and is sent as the style parameter, while mLabelID
	 * comes from a label_id entry and goes with the by-label endpoint.
	 */
	private String mStyleID = null;
	private String mLabelID = null;

	private PopupWindow mSortContainer = null;

	private Button mSortDefault = null;
	private Button mSortTradeNumber = null;

	private Button mSortLowUp = null;
	private Button mSortUpLow = null;

	/**
	 * The sort button currently marked selected; the sort listener ignores clicks on it and clears
	 * its tick when another button is chosen.
	 */
	private Button mCurrentSort = null;

	private static String SORT_ACS = "asc";
	private static String SORT_DES = "desc";

	/**
	 * While mSortMethod is null no sort or sort_type parameter is sent, so the initial mSortType
	 * only matters once a sort method is set.
	 */
	private String mSortMethod = null;
	private String mSortType = SORT_ACS;

	private ArrayList<PPProduct> mProducts = new ArrayList<PPProduct>();

	/**
	 * True while a label request is in flight, so repeated calls to requesLabels do not start a
	 * second request.
	 */
	private boolean mCachingLabels = false;

	/**
	 * Set when the filter is asked for before labels are cached; the label callback clears it and
	 * opens the filter.
	 */
	private boolean mShowFilter = false;

	/**
	 * Price bounds from the filter dialog, sent as price_start and price_end; both stay 0 when no
	 * price range is chosen.
	 */
	private int mStartPrice = 0;

	private int mEndPrice = 0;

	private String mCategoryID = "";

	private HashMap<String, Object> mColorFilter = null;

	private Bundle mExtra = null;

	private String mFrom = null;

	/**
	 * Counts finished startup tasks, the label setup and a product reply; the loading dialog
	 * closes only when the count hits exactly 2, so later increments past 2 leave it alone.
	 */
	private int mLoadingStep = 0;

	PPFilterDialog mFilterDialog = null;

	@AfterViews
	void afterViews() {
		// mExtra and mFrom are assigned only in getHeader, so that must have run for the title and
		// buttons to reflect the entry.
		if (mExtra != null) {
			mTitle.setText(mExtra.getString("title_name"));
		}

		// Sort and filter buttons appear only for category and sub_category entries.
		if (!"category".equals(mFrom) && !"sub_category".equals(mFrom)) {
			mButtonFilter.setVisibility(View.GONE);
			mButtonSort.setVisibility(View.GONE);
		}

		View sortButtonContainer = View.inflate(this,
				R.layout.layout_menu_artist_sort, null);

		mSortContainer = new PopupWindow(sortButtonContainer, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Returning false leaves the event unconsumed; a touch that ends or is cancelled on the
		// popup's background dismisses the popup.
		sortButtonContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					showSortContainer(false);
				}

				return false;
			}

		});

		mSortDefault = (Button) sortButtonContainer
				.findViewById(R.id.button_default);
		// Default sort starts selected, matching mSortMethod starting as null.
		mSortDefault.setSelected(true);
		mCurrentSort = mSortDefault;

		mSortTradeNumber = (Button) sortButtonContainer
				.findViewById(R.id.button_trade);
		mSortLowUp = (Button) sortButtonContainer
				.findViewById(R.id.button_low_up);
		mSortUpLow = (Button) sortButtonContainer
				.findViewById(R.id.button_up_low);

		mSortDefault.setOnClickListener(mSortButtonListener);
		mSortTradeNumber.setOnClickListener(mSortButtonListener);
		mSortUpLow.setOnClickListener(mSortButtonListener);
		mSortLowUp.setOnClickListener(mSortButtonListener);

		PPBusProvider.getInstance().register(this);

		// After 300 ms on the main thread the dialog is shown and both the label fetch and the
		// first page start; each reports to closeLoadingActivity, so the dialog waits for both.
		ThreadUtil.runInMainThread(getMySelf(), new Runnable() {

			@Override
			public void run() {
				LoadingActivity.displayDialog(getMySelf());
				requesLabels();
				requestData(mOffset);
			}

		}, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		PPBusProvider.getInstance().unregister(this);

		super.onDestroy();
	}

	public void onEvent(Object param) {

	}

	@Click({ R.id.button_sort, R.id.button_filter })
	void onSortClickListener(View v) {
		switch (v.getId()) {
		case R.id.button_sort:
			showSortMethod();
			break;
		case R.id.button_filter:
			showFilter();
			break;
		default:
			break;
		}
	}

	private void showSortContainer(boolean isShow) {
		if (isShow) {
			// The popup is anchored under the sort button, shifted down by 1 pixel.
			mSortContainer.showAsDropDown(mButtonSort, 0, 1);
		} else {
			mSortContainer.dismiss();
		}
	}

	private void showSortMethod() {
		if (!mSortContainer.isShowing()) {
			showSortContainer(true);
		} else {
			showSortContainer(false);
		}
	}

	private void showFilter() {
		if (mSortContainer.isShowing()) {
			showSortContainer(false);
		}

		if (Common.gLabels != null) {
			// The dialog is built once from the current category's price and color lists and then
			// reused, keeping the lists from that first build.
			if (mFilterDialog == null) {
				HashMap<String, Object> currentLabels = (HashMap<String, Object>) Common.gLabels
						.get(mCategoryID);

				ArrayList<HashMap<String, Object>> costs = (ArrayList<HashMap<String, Object>>) currentLabels
						.get("price");
				ArrayList<HashMap<String, Object>> colors = (ArrayList<HashMap<String, Object>>) currentLabels
						.get("color");

				mFilterDialog = new PPFilterDialog(getMySelf(), costs, colors);
			}

			mFilterDialog.display(new PPFilterDialog.OnSelectedListener() {

				@Override
				public void onSelected(HashMap<String, Object> cost,
						HashMap<String, Object> color) {
					mColorFilter = color;

					// No price choice resets both bounds to 0; otherwise a cost with price_start
					// 50 and price_end 100 makes the next request send 50 and 100.
					if (cost == null) {
						mStartPrice = 0;
						mEndPrice = 0;
					} else {
						mStartPrice = (Integer) cost.get("price_start");
						mEndPrice = (Integer) cost.get("price_end");
					}

					loadAgain();
				}

			});
		} else {
			// Labels are not cached yet, so the request is remembered and the label callback
			// reopens the filter once they arrive.
			mShowFilter = true;
			requesLabels();
		}
	}

	/**
	 * Builds the hidden header with a horizontal list of style labels; tapping a label opens this
	 * activity again as a sub_category entry with the category and the label's id and name, which
	 * that instance keeps as mStyleID and its title.
	 */
	private void initStyleView() {
		mCategoryID = mExtra.getString("category");

		mPullToUpdate.disableWhenHorizontalMove(true);

		mHeader = (LinearLayout) View.inflate(this,
				R.layout.layout_listview_header_artist, null);
		mHeader.setVisibility(View.GONE);

		mLabelList = (HListView) mHeader.findViewById(R.id.hlistview);
		mLabelList.setDividerWidth(Util.dp2px(this, 22));

		mLabelListAdapter = new PPLabelAdapter(this);
		mLabelList.setAdapter(mLabelListAdapter);
		mLabelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, String> label = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				Bundle extraData = new Bundle();
				extraData.putString("from", "sub_category");
				extraData.putString("category", mCategoryID);
				extraData.putString("label_id", label.get("label_id"));
				extraData.putString("title_name", label.get("label_name"));
				showIntent(PPSelectNailArtistActivity_.class, extraData);
			}

		});

		mFilterTitle = (TextView) mHeader.findViewById(R.id.filter_title);
	}

	@Override
	protected View getHeader() {
		// Example: from=sub_category stores label_id as mStyleID plus the category, and
		// from=label_id stores mLabelID; both return no header, and only from=category builds and
		// returns one.
		mExtra = getIntent().getExtras();

		if (mExtra != null && mExtra.containsKey("from")) {
			mFrom = mExtra.getString("from");
			if ("sub_category".equals(mFrom)) {
				mStyleID = mExtra.getString("label_id");
				mCategoryID = mExtra.getString("category");
				return null;
			} else if ("label_id".equals(mFrom)) {
				mLabelID = mExtra.getString("label_id");
				return null;
			}
		}

		if ("category".equals(mFrom)) {
			initStyleView();
			return mHeader;
		}

		return null;
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new PPProductAdapter(this, mGridView);
	}

	/**
	 * Called once for each label outcome and each product reply, so only the second call at
	 * startup closes the dialog.
	 */
	private void closeLoadingActivity() {
		mLoadingStep++;
		if (mLoadingStep == 2) {
			LoadingActivity.closeDialog();
		}
	}

	@Override
	protected void requestData(int offset) {
		// Offset 0 starts a fresh list, clearing stored products and the end-of-data flag before
		// the reply appends.
		if (offset == 0) {
			mHasNoMore = false;
			mProducts.clear();
			mAdapter.notifyDataSetChanged();
		}

		String requestURL = HttpConnection.SERVER_URL
				+ HttpConnection.PRODUCT_LIST_URL;

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("city", Common.gCurrentCity.code);

		if (Common.gUser != null) {
			param.put("user_id", Common.gUser.user_id);
			param.put("token", Common.gUser.token);
		}

		if (mSortMethod != null) {
			param.put("sort", mSortMethod);
			param.put("sort_type", mSortType);
		}

		if (mStyleID != null) {
			param.put("style", mStyleID);
		}

		if (mColorFilter != null) {
			param.put("color", (String) mColorFilter.get("label_id"));
		}

		// Entry from the main activity takes the URL and base parameters from the extras, then
		// adds the current location when one is known.
		if ("PPMainActivity".equals(mFrom)) {
			requestURL = (String) mExtra.get("url");

			HashMap<String, String> params = (HashMap<String, String>) mExtra
					.get("params");

			param.putAll(params);

			NailApplication app = (NailApplication) getApplication();
			BDLocation location = app.getCurrentLocation();

			if (location != null) {
				param.put("latitude", "" + location.getLatitude());
				param.put("longitude", "" + location.getLongitude());
			}
		} else if ("category".equals(mFrom)) {
			// Re-reads the category from the extras so the category parameter below matches the
			// entry.
			mCategoryID = mExtra.getString("category");

		} else if ("sub_category".equals(mFrom)) {
		} else if ("label_id".equals(mFrom)) {
			requestURL = HttpConnection.SERVER_URL
					+ HttpConnection.PRODUCT_LIST_BY_LABEL_URL;
			param.put("label_id", mLabelID);
		} else if (mExtra != null) {
			param.put("longitude", "" + mExtra.getDouble("longitude"));
			param.put("latitude", "" + mExtra.getDouble("latitude"));
			param.put("date", "" + mExtra.get("date"));
			param.put("hour", "" + mExtra.get("time"));
		} else {
			NailApplication app = (NailApplication) getApplication();
			BDLocation location = app.getCurrentLocation();

			if (location != null) {
				param.put("latitude", "" + location.getLatitude());
				param.put("longitude", "" + location.getLongitude());
			}
		}

		if (!TextUtils.isEmpty(mCategoryID)) {
			param.put("category", mCategoryID);
		}

		// These keys are set after putAll, so they override same-named entries from the extras'
		// params.
		param.put("global", "1");
		param.put("price_start", "" + mStartPrice);
		param.put("price_end", "" + mEndPrice);
		param.put("offset", "" + offset);
		param.put("size", "" + ONE_PAGE_SIZE);

		HttpConnection.postData(requestURL, param, this,
				new HttpConnection.OnConnectionListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object data) {
						// An empty reply still counts as one loading step, so the dialog can
						// close.
						if (data == null || "" == data) {
							finishLoadingWithEmpty();
							closeLoadingActivity();
							return;
						}

						ArrayList<HashMap<String, String>> productList = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) data)
								.get("product");

						// A non-empty page is appended to the accumulated list, the whole list
						// goes to the adapter, and any no-results background is removed.
						if (productList != null && productList.size() > 0) {
							for (HashMap<String, String> p : productList) {
								PPProduct product = PPDataProvider
										.getProductObject(p);

								mProducts.add(product);
							}

							mAdapter.setItems(mProducts);

							// 干掉空帮助提示
							finishLoading();
							mGridView.setBackgroundResource(0);

							Util.log("Load nail artist list finish");
						} else if (mProducts.size() == 0) {
							finishLoading();
							mGridView
									.setBackgroundResource(R.drawable.screen_no_results_bitmap);
						} else {
							mHasNoMore = true;
							finishLoading();
						}

						closeLoadingActivity();
					}

					@Override
					public void onFail(String error, int errorCode) {
						// An expired sign-in ends loading normally rather than in the error state.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							finishLoadingWithError();
						} else {
							finishLoading();
						}

						closeLoadingActivity();
					}
				});
	}

	private View.OnClickListener mSortButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Clicking the sort already in use changes nothing and triggers no reload.
			if (view == mCurrentSort) {
				return;
			}

			if (mCurrentSort != null) {
				mCurrentSort.setCompoundDrawables(null, null, null, null);
				mCurrentSort.setSelected(false);
			}

			mCurrentSort = (Button) view;
			Drawable checkedDrawable = getMySelf().getResources().getDrawable(
					R.drawable.uni_selected_tag);
			// setCompoundDrawables draws nothing without bounds, so the tick is sized to its
			// intrinsic width and height first.
			checkedDrawable.setBounds(0, 0,
					checkedDrawable.getIntrinsicWidth(),
					checkedDrawable.getIntrinsicHeight());
			mCurrentSort.setCompoundDrawables(null, null, checkedDrawable, null);
			mCurrentSort.setSelected(true);

			// Example: button_up_low sends sort=price with sort_type=desc, button_trade sends
			// sort=trade_number with an empty sort_type, and default sends neither.
			switch (view.getId()) {
			case R.id.button_default:
				mSortMethod = null;
				mSortType = "";
				break;

			case R.id.button_trade:
				mSortMethod = "trade_number";
				mSortType = "";
				break;

			case R.id.button_low_up:
				mSortMethod = "price";
				mSortType = SORT_ACS;
				break;

			case R.id.button_up_low:
				mSortMethod = "price";
				mSortType = SORT_DES;
				break;
			}

			showSortContainer(false);

			// The reload runs 300 ms later, after the popup has been dismissed.
			ThreadUtil.runInMainThread(PPSelectNailArtistActivity.this,
					new Runnable() {

						@Override
						public void run() {
							loadAgain();
						}

					}, 300);
		}

	};

	/**
	 * Shows or hides the header when it exists and always counts one loading step, since each
	 * label outcome in requesLabels ends here.
	 */
	private void setHeaderShow(boolean isShow) {
		if (isShow) {
			if (mHeader != null) {
				mHeader.setVisibility(View.VISIBLE);
			}
		} else {
			if (mHeader != null) {
				mHeader.setVisibility(View.GONE);
			}
		}

		closeLoadingActivity();
	}

	/**
	 * Reads the style list for mCategoryID from the cache; the header shows only when that list
	 * has entries.
	 */
	private void fillHeader() {
		HashMap<String, Object> currentLabels = (HashMap<String, Object>) Common.gLabels
				.get(mCategoryID);

		ArrayList<HashMap<String, String>> styles = (ArrayList<HashMap<String, String>>) currentLabels
				.get("style");

		if (styles == null || styles.size() == 0) {
			setHeaderShow(false);
		} else {
			setHeaderShow(true);
			mLabelListAdapter.setItems(styles);
		}
	}

	/**
	 * Non-category entries just hide the header; cached labels fill it at once; otherwise one
	 * request fetches the label map for the city, caches its "label" entry, fills the header and
	 * opens the filter if it was pending.
	 */
	protected void requesLabels() {
		if (!"category".equals(mFrom)) {
			setHeaderShow(false);
			return;
		}

		if (Common.gLabels != null) {
			fillHeader();
			return;
		} else if (mCachingLabels) {
			return;
		}

		mCachingLabels = true;

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("city", Common.gCurrentCity.code);

		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.PRODUCT_LABEL_2_URL, param, this,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object data) {
						mCachingLabels = false;

						// A reply that is not a map hides the header and leaves the cache unset,
						// so a later call fetches again.
						if (data == null || "" == data
								|| !(data instanceof HashMap<?, ?>)) {
							setHeaderShow(false);
							return;
						}

						Common.gLabels = (HashMap<String, Object>) ((HashMap<String, Object>) data)
								.get("label");
						fillHeader();

						if (mShowFilter) {
							mShowFilter = false;
							showFilter();
						}
					}

					@Override
					public void onFail(String error, int errorCode) {
						mCachingLabels = false;
						setHeaderShow(false);
					}

				});
	}
}
