/*
 * Shows the user's coupons in two swipeable tabs, each a pull-to-refresh list that pages with
 * load-more, and redeems a code that is typed in or scanned. The first tab loads shortly after the
 * views are bound. The second tab loads with state "34" the first time it is selected. Each tab
 * keeps its own list, offset and no-more flag: a request at offset 0 clears the list, and the
 * finish callback sets the next offset to the list size. A successful redemption sets mDataChange,
 * which goes back to the caller on back or on picking a coupon, and reloads the first tab from
 * offset 0.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPCouponItemAdapter;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.LoadMoreListView;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.zbar.lib.PPScanActivity;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations binds the ViewById fields before onAfterViews runs, so every view setup
 * happens there rather than in onCreate.
 */
@EActivity(R.layout.layout_activity_my_coupons)
public class PPMyCouponsActivity extends PPBaseActivity
{
	@ViewById(R.id.pager)
	ViewPager	mViewPager;

	private List<View>	mViews	= null;

	/**
	 * Half the screen width, used both as the indicator's width and as the distance it slides per
	 * tab.
	 */
	private int			mButtonWidth;
	/**
	 * Nothing shown assigns this, so it stays 0 and the slide step equals mButtonWidth.
	 */
	private int			mPageOffset	= 0;
	/**
	 * Tab the indicator currently sits on; the next slide animation starts from it.
	 */
	private int			mIndex		= 0;

	@ViewById(R.id.button_call_self)
	TextView	mSelfTextView;
	@ViewById(R.id.button_call_other)
	TextView	mOtherTextView;
	@ViewById(R.id.imageview_singleline)
	ImageView	mSingleLineImageView;
	@ViewById(R.id.edit_coupon)
	EditText	mEditCoupon;

	private PtrClassicFrameLayout mNoUsePullToRefresh;
	private PtrClassicFrameLayout mExpriedPullToRefresh;

	private LoadMoreListView mNotUseListView;
	private PPCouponItemAdapter mNoUseAdapter;
	private ArrayList<PPUserCoupon> mNoUseList = new ArrayList<PPUserCoupon>();
	/**
	 * When true, load-more sends no request. It is set when the server reports no more, on any
	 * failure, and after every load while picking a coupon.
	 */
	private boolean mNoUseHasNomore = false;

	private LoadMoreListView mExpriedListView;
	private PPCouponItemAdapter mExpriedAdapter;
	private ArrayList<PPUserCoupon> mExpriedList = new ArrayList<PPUserCoupon>();
	private boolean mExpriedHasNomore = false;
	
	/**
	 * Number of coupons already held per tab, used as the next request offset; 0 means the next
	 * request is a fresh first page.
	 */
	private int mNoUseOffset = 0;
	private int mExpriedOffset = 0;

	private String mFrom = null;
	/**
	 * Stays "12" when the activity is started without extras; any extras switch it to "1".
	 */
	private String mState = "12";
	private String mProductID = null;
	private String mType = null;
	/**
	 * Becomes true after a successful redemption and is returned to the caller so it can refresh.
	 */
	private boolean mDataChange = false;

	@AfterViews
	void onAfterViews()
	{
		// Extras mean picking mode: mFrom enables returning a tapped coupon, and the product id
		// and type narrow the first tab's query.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mFrom = bundle.getString("from");
			mState = "1";
			mProductID = bundle.getString("product_id");
			mType = bundle.getString("type");
		}

		ViewGroup.LayoutParams param = mSingleLineImageView.getLayoutParams();
		// Example: a 1080 px wide screen gives a 540 px indicator under each of the two titles.
		mButtonWidth = Util.getScreenWidth(this) / 2;
		param.width = mButtonWidth;
		mSingleLineImageView.setLayoutParams(param);

		mViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();

		View view0 = inflater.inflate(R.layout.layout_normal_pulltorefresh_loadmore_listview, null);
		mNoUsePullToRefresh = (PtrClassicFrameLayout) view0.findViewById(R.id.pulltorefresh);
		mNoUsePullToRefresh.setInterceptEventWhileWorking(true);
		mNoUsePullToRefresh.setLastUpdateTimeRelateObject(this);
		mNoUsePullToRefresh.setPtrHandler(new PtrHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				// Clearing the flag and offset first makes requestNoUseCoupon treat this as a
				// fresh load and empty the list.
				mNoUseHasNomore = false;
				mNoUseOffset = 0;
				mNoUsePullToRefresh.resetView();
				mNotUseListView.setHasMore(true);
				requestNoUseCoupon(mNoUseOffset);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mNotUseListView = (LoadMoreListView) view0.findViewById(R.id.listview);
		mNotUseListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// With nothing left, only the footer is stopped so the list does not spin forever.
				if (mNoUseHasNomore)
				{
					mNotUseListView.setHasMore(false);
					mNotUseListView.onLoadMoreComplete();
				}
				else
					requestNoUseCoupon(mNoUseOffset);
			}
		});

		mNoUseAdapter = new PPCouponItemAdapter(this);
		// When opened to pick a coupon, a tap returns the chosen coupon id to the caller
		if (TextUtils.isEmpty(mFrom) == false)
		{
			mNoUseAdapter.setListener(new PPCouponItemAdapter.OnItemClickListener()
			{
				@Override
				public void click(PPUserCoupon coupon)
				{
					Bundle bundle = new Bundle();
					bundle.putString("coupon_id", coupon.coupon_id);
					bundle.putBoolean("dataChange", mDataChange);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					// When hosted inside a parent activity, the result must be set on the parent
					// to reach the caller.
					if (getParent() == null)
						setResult(RESULT_OK, intent);
					else
						getParent().setResult(RESULT_OK, intent);
					// Calls the base back handling directly, skipping this class's override, which
					// would replace RESULT_OK with RESULT_CANCELED.
					PPMyCouponsActivity.super.onBackPressed();
				}
			});
		}
		mNotUseListView.setAdapter(mNoUseAdapter);
		mViews.add(view0);

		view0 = inflater.inflate(R.layout.layout_normal_pulltorefresh_loadmore_listview, null);
		mExpriedPullToRefresh = (PtrClassicFrameLayout) view0.findViewById(R.id.pulltorefresh);
		mExpriedPullToRefresh.setInterceptEventWhileWorking(true);
		mExpriedPullToRefresh.setLastUpdateTimeRelateObject(this);
		mExpriedPullToRefresh.setPtrHandler(new PtrHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				mExpriedHasNomore = false;
				mExpriedOffset = 0;
				mExpriedPullToRefresh.resetView();
				// Re-enables load-more, which a finished or failed earlier load may have turned
				// off.
				mExpriedListView.setHasMore(true);
				requestExpriedCoupon(mExpriedOffset);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mExpriedListView = (LoadMoreListView) view0.findViewById(R.id.listview);
		mExpriedListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				if (mExpriedHasNomore)
				{
					mExpriedListView.setHasMore(false);
					mExpriedListView.onLoadMoreComplete();
				}
				else
					requestExpriedCoupon(mExpriedOffset);
			}
		});
		mExpriedAdapter = new PPCouponItemAdapter(this);
		mExpriedListView.setAdapter(mExpriedAdapter);
		mViews.add(view0);

		// Both pages are built once above and handed to the pager, which only adds and removes
		// them.
		mViewPager.setAdapter(new ViewPagerAdapter(mViews));
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new PageChangeListener());

		mSelfTextView.setOnClickListener(new TitleClickListener(0));
		mOtherTextView.setOnClickListener(new TitleClickListener(1));

		// The first tab's first page is requested 150 ms later rather than inside view setup.
		ThreadUtil.runInMainThread(this, new Runnable()
		{
			@Override
			public void run()
			{
				requestNoUseCoupon(mNoUseOffset);
			}
		}, 150);
	}

	@Override
	public void onBackPressed()
	{
		// Leaving by back reports RESULT_CANCELED but still carries dataChange, so a redemption
		// made here is not lost to the caller.
		Bundle bundle = new Bundle();
		bundle.putBoolean("dataChange", mDataChange);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if (getParent() == null)
			setResult(RESULT_CANCELED, intent);
		else
			getParent().setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	/**
	 * Each page object is the prebuilt view itself, which is why isViewFromObject compares by
	 * identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter
	{
		private List<View>	mListViews	= null;

		public ViewPagerAdapter(List<View> mListViews)
		{
			super();
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount()
		{
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}
	}

	@Click({ R.id.button_scan, R.id.exchange })
	void onButtonClickListener(View view)
	{
		switch (view.getId())
		{
		case R.id.button_scan:
			Bundle bundle = new Bundle();
			bundle.putString("from", "PPMyCouponsActivity");
			// The scanned code comes back through onActivityResult and is redeemed there.
			showIntentForResult(PPScanActivity.class, Common.REQUEST_CODE_GET_SCAN_RESULT, bundle);
			break;
		case R.id.exchange:
			exchange();
			break;
		}
	}

	private void exchange()
	{
		String cdkey = mEditCoupon.getText().toString();
		// Only an empty field is rejected here; any other text, even spaces, goes to the server.
		if (TextUtils.isEmpty(cdkey))
			Util.displayDialog("请输入合法兑换码", null, this);
		else
			exchange(cdkey);
	}

	private void exchange(final String cdkey)
	{
		// The loading dialog is closed in both the success and the failure callback.
		LoadingActivity.displayDialog(PPMyCouponsActivity.this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", Common.gUser.user_id);
		params.put("token", Common.gUser.token);
		params.put("cdkey", cdkey);
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_EXCHANGE_URL, params, this,
			new HttpConnection.OnConnectionListener()
			{
				@Override
				public void onSucceed(Object dataObject)
				{
					LoadingActivity.closeDialog();
					Toast.makeText(PPMyCouponsActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
					mDataChange = true;
					mEditCoupon.setText("");
					// After 300 ms the first tab reloads from offset 0, so the redeemed coupon
					// appears; requestNoUseCoupon clears the old list itself.
					ThreadUtil.runInMainThread(getMySelf(), new Runnable()
					{
						@Override
						public void run()
						{
							mNoUseOffset = 0;
							requestNoUseCoupon(mNoUseOffset);
						}
					}, 300);
				}

				@Override
				public void onFail(String message, int resultCode)
				{
					LoadingActivity.closeDialog();
					// A sign-in-expired failure shows no toast here.
					if (resultCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
						Toast.makeText(PPMyCouponsActivity.this, "兑换失败:" + message, Toast.LENGTH_SHORT).show();
				}
			});
	}

	public void requestExpriedCoupon(int offset)
	{
		// Offset 0 starts over: the list is emptied and the adapter told, so stale rows are not
		// shown while loading.
		if (offset == 0)
		{
			mExpriedHasNomore = false;
			mExpriedList.clear();
			mExpriedAdapter.notifyDataSetChanged();
		}

		// The loading dialog is closed by every callback below.
		LoadingActivity.displayDialog(PPMyCouponsActivity.this);
		((NailApplication) getApplication()).requestCoupons(offset, "10", "34", null, null, mExpriedList, new NailApplication.OnRequestListener()
		{
			@Override
			public void onFinish(Object dataObject)
			{
				LoadingActivity.closeDialog();
			}

			@Override
			public void onFinish(Object dataObject, boolean noMore)
			{
				LoadingActivity.closeDialog();
				// The offset is read before it is updated, so only a first-page load ends the
				// pull-to-refresh header.
				if (mExpriedOffset == 0)
					mExpriedPullToRefresh.refreshComplete();
				// The offset becomes the list size, so load-more continues after the held items;
				// after two pages of 10 it is 20.
				mExpriedOffset = mExpriedList.size();
				mExpriedAdapter.setItems(mExpriedList);
				mExpriedHasNomore = noMore;
				mExpriedListView.onLoadMoreComplete();
				if (mExpriedList.size() == 0)
					mExpriedPullToRefresh.setIsEmpty(true, R.drawable.search_no_results);
			}

			@Override
			public void onFail(Object dataObject, int resultCode)
			{
				LoadingActivity.closeDialog();
				// Marking the list finished stops load-more from retrying; a pull refresh resets
				// the flag.
				mExpriedHasNomore = true;
				mExpriedPullToRefresh.refreshComplete();
				mExpriedPullToRefresh.setHasNetwork(false);
				mExpriedListView.onLoadMoreComplete();
			}
		});
	}

	public void requestNoUseCoupon(int offset)
	{
		// Offset 0 starts over, as in requestExpriedCoupon.
		if (offset == 0)
		{
			mNoUseHasNomore = false;
			mNoUseList.clear();
			mNoUseAdapter.notifyDataSetChanged();
		}

		LoadingActivity.displayDialog(PPMyCouponsActivity.this);
		((NailApplication) getApplication()).requestCoupons(offset, "10", mState, mProductID, mType, mNoUseList, new NailApplication.OnRequestListener()
		{
			@Override
			public void onFinish(Object dataObject)
			{
				LoadingActivity.closeDialog();
			}

			@Override
			public void onFinish(Object dataObject, boolean noMore)
			{
				LoadingActivity.closeDialog();
				if (mNoUseOffset == 0)
					mNoUsePullToRefresh.refreshComplete();
				// Example: a first page of 10 coupons sets the offset to 10, which the next
				// load-more sends.
				mNoUseOffset = mNoUseList.size();
				mNoUseAdapter.setItems(mNoUseList);
				mNoUseHasNomore = noMore;
				mNotUseListView.onLoadMoreComplete();
				// The empty image is shown for no coupons and cleared otherwise, so it goes away
				// after a redemption reload.
				if (mNoUseList.size() == 0)
					mNoUsePullToRefresh.setIsEmpty(true, R.drawable.search_no_results);
				else
					mNoUsePullToRefresh.setIsEmpty(false, 0);
				// In picking mode the list never pages past the first load.
				if (mFrom != null)
					mNoUseHasNomore = true;
			}

			@Override
			public void onFail(Object dataObject, int resultCode)
			{
				LoadingActivity.closeDialog();
				mNoUseHasNomore = true;
				mNoUsePullToRefresh.setHasNetwork(false);
				mNoUsePullToRefresh.refreshComplete();
				mNotUseListView.onLoadMoreComplete();
			}
		});
	}

	/**
	 * This screen pages its two lists itself, so the base-class hooks do nothing and return null.
	 */
	@Override
	protected void requestData(int offset)
	{
	}

	@Override
	protected PPBaseAdapter getAdapter()
	{
		return null;
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * Slide step in pixels, taken when the listener is built after mButtonWidth has been set;
		 * with a 540 px button it is 540.
		 */
		int	one	= mPageOffset * 2 + mButtonWidth;

		public void onPageScrollStateChanged(int arg0)
		{
		}

		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		public void onPageSelected(int index)
		{
			// Moves the indicator from the old tab's position to the new one, e.g. 0 to 540 when
			// going to the second tab.
			Animation animation = new TranslateAnimation(one * mIndex, one * index, 0, 0);
			mIndex = index;
			// Fill-after leaves the indicator at the end position, because the animation does not
			// move the view's layout.
			animation.setFillAfter(true);
			animation.setDuration(300);
			mSingleLineImageView.startAnimation(animation);

			// The selected tab title takes the theme colour and the other takes the normal button
			// colour.
			if (index == 0)
			{
				mSelfTextView.setTextColor(getResources().getColor(R.color.theme_color));
				mOtherTextView.setTextColor(getResources().getColor(R.color.button_normal_color));
			}
			else
			{
				mSelfTextView.setTextColor(getResources().getColor(R.color.button_normal_color));
				mOtherTextView.setTextColor(getResources().getColor(R.color.theme_color));
				// The expired tab loads lazily on first selection. Once a page has loaded, or the
				// list is finished or has failed, selecting the tab again sends no request.
				if (mExpriedHasNomore == false && mExpriedOffset == 0)
				{
					ThreadUtil.runInMainThread(getMySelf(), new Runnable()
					{
						@Override
						public void run()
						{
							requestExpriedCoupon(mExpriedOffset);
						}
					}, 300);
				}
			}
		}
	}

	/**
	 * Title taps only change the pager page; onPageSelected then moves the indicator and starts
	 * any lazy load.
	 */
	private class TitleClickListener implements View.OnClickListener
	{
		private int	index	= 0;

		public TitleClickListener(int index)
		{
			this.index = index;
		}

		@Override
		public void onClick(View arg0)
		{
			mViewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful scan redeems its result after a 300 ms delay, through the same request as a
		// typed code.
		if (requestCode == Common.REQUEST_CODE_GET_SCAN_RESULT && resultCode == RESULT_OK)
		{
			final String result = data.getStringExtra("result");
			ThreadUtil.runInMainThread(this, new Runnable()
			{
				@Override
				public void run()
				{
					exchange(result);
				}
			}, 300);
		}
	}
}
