/*
 * Shows one product's detail screen. It fetches the product record for the "product_id" extra,
 * then fills an image pager with dots, the text and stats, the package choices and the price and
 * duration. It then picks the artisan to show: from the "nail" extra, from a lookup of the
 * product's artisan_id, or from a city-scoped artisan list with an optional picker. mDetail and
 * mNail are the shared state that favouriting, comments and ordering read, and the confirm button
 * is enabled only after fillNailContent has an artisan. The selected package button,
 * mCurrentPackage, decides the price and time shown and sent with an order.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPWrapContentViewPager;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.RandomHelper;
import com.taldabex.app.artisan.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_artist_detail)
public class PPArtistDetailActivity extends PPBaseActivity {
	
	@ViewById(R.id.product_image)
	PPWrapContentViewPager mViewPage;
	@ViewById(R.id.dots)
	LinearLayout mDotsLayout;
	@ViewById(R.id.product_name)
	TextView mProductName;
	@ViewById(R.id.product_desc)
	TextView mProductDesc;
	@ViewById(R.id.product_keep)
	TextView mProductKeep;
	@ViewById(R.id.product_trade)
	TextView mProductTrade;
	@ViewById(R.id.package_container1)
	LinearLayout mPackageContainer1;
	@ViewById(R.id.product_time)
	TextView mProductTime;
	@ViewById(R.id.product_price)
	TextView mProductPrice;
	@ViewById(R.id.nail_logo)
	RoundImageView mLogoImageView;
	@ViewById(R.id.nail_name)
	TextView mNailName;
	@ViewById(R.id.button_comment)
	View mButtonComment;
	@ViewById(R.id.nail_order_numbers)
	TextView mTextViewTradeNumber;
	@ViewById(R.id.product_comment_number)
	TextView mProductCommentNumber;
	@ViewById(R.id.nail_tag_container)
	LinearLayout mSkillContainer;
	@ViewById(R.id.package_container)
	View mPackageContainer;
	@ViewById(R.id.button_collect)
	ImageButton mCollectButton;
	@ViewById(R.id.button_confirm)
	Button mConfirmButton;
	@ViewById(R.id.textview_system_favar)
	View mSystemFavar;
	@ViewById(R.id.textview_other_nail)
	TextView mTextViewOtherNail;
	@ViewById(R.id.edit_address)
	EditText mAddress;
	@ViewById(R.id.order_location)
	TextView mLocation;
	@ViewById(R.id.order_time)
	TextView mTime;
	@ViewById(R.id.scrollview)
	ScrollView mScrollView;

	/**
	 * Product record from the detail request; it stays null until loadProductDetail succeeds, and
	 * fillContent, onCollect and confirm all read it.
	 */
	private HashMap<String, Object> mDetail = null;
	/**
	 * Artisan on display; set from the launch extra, loadNailDetail, requestNails or the picker
	 * result, and each change is followed by fillNailContent.
	 */
	private PPNail mNail = null;
	/**
	 * Colour strings from a resource array; a random one backs the pager and each image view while
	 * its image loads.
	 */
	private String[] mRandomColors = null;
	/**
	 * Launch extras; loadProductDetail and requestNails read "product_id" from them, and confirm
	 * copies all of them into the order bundle.
	 */
	private Bundle mExtra = null;
	/**
	 * Set after a successful favourite toggle so onBackPressed reports RESULT_OK to the caller.
	 */
	private boolean mDataChanged = false;
	private ViewPagerAdapter mPageAdapter = null;
	/**
	 * Selected package button; its tag is that package's map, or null for the base button.
	 */
	private TextView mCurrentPackage = null;
	/**
	 * Artisans from the "artisan" key of the artisan list response.
	 */
	private ArrayList<PPNail> mNailList = new ArrayList<PPNail>();
	/**
	 * Artisans from the "artisan_service" key; these take priority when choosing the first artisan
	 * to show.
	 */
	private ArrayList<PPNail> mNailServicedList = new ArrayList<PPNail>();
	/**
	 * 1 is a single-artisan product and 2 a package product, both read from "product_type"; 3
	 * means the artisan was passed in. It stays 1 until fillContent reads the server value.
	 */
	private int mProductType = 1;
	
	@AfterViews
	void afterViews() {
		// Extras are read before loadProductDetail, which needs "product_id" from them.
		mExtra = this.getIntent().getExtras();
		if (mExtra != null) {
			HashMap<String, Object> nail = (HashMap<String, Object>) mExtra
					.getSerializable("nail");
			// A passed-in artisan is fixed: type 3 keeps fillContent from replacing it and the
			// button that would open another artisan page is hidden.
			if (nail != null) {
				mNail = PPDataProvider.getNailObject((HashMap) nail);
				mProductType = 3;
				findViewById(R.id.button_nail).setVisibility(View.GONE);
			}
		}
		// Radius of 53 dp, converted to pixels for this screen's density.
		mLogoImageView.setRectAdius(Util.dp2px(this, 53));
		mRandomColors = getResources().getStringArray(
				R.array.product_random_colors);
		int color = Color.parseColor(mRandomColors[RandomHelper
				.random(mRandomColors.length)]);
		mViewPage.setBackgroundColor(color);
		mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps exactly one dot selected, the one at the page index; with a single image
				// there are no dots and the loop does nothing.
				for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
					if (i == position) {
						mDotsLayout.getChildAt(i).setSelected(true);
					} else {
						mDotsLayout.getChildAt(i).setSelected(false);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
		// Stays disabled until fillNailContent has an artisan, because confirm reads mDetail and mNail.
		mConfirmButton.setEnabled(false);
		loadProductDetail();
	}
	
	/**
	 * Builds a small grey tag label for a numeric skill code; codes outside 1 to 5 give a label
	 * with empty text.
	 */
	private TextView getTagButton(int skill) {
		TextView button = new TextView(this);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundResource(R.drawable.icon_list_classify);
		String text = "";
		switch (skill) {
		case 1:
			text = "美甲";
			break;
		case 2:
			text = "美足";
			break;
		case 3:
			text = "美睫";
			break;
		case 4:
			text = "脱毛";
			break;
		case 5:
			text = "护理";
			break;
		default:
			break;
		}
		button.setText(text);
		button.setTextColor(this.getResources().getColor(
				R.color.theme_color_AAAAAA));
		button.setTextSize(11);
		return button;
	}

	/**
	 * Rebuilds the dots, one per image, and selects the first to match page 0; count must be at
	 * least 1 because child 0 is read.
	 */
	private void initDots(int count) {
		mDotsLayout.removeAllViews();
		for (int j = 0; j < count; j++) {
			mDotsLayout.addView(initDot());
		}
		mDotsLayout.getChildAt(0).setSelected(true);
	}

	/**
	 * Inflated with a null root, so the dot layout's own root layout params are dropped and
	 * addView assigns default ones.
	 */
	private View initDot() {
		return LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_dot, null);
	}

	/**
	 * One handler for five buttons; isFastDoubleClick drops rapid repeat taps so a double tap does
	 * not start two requests or two screens.
	 */
	@Click({ R.id.button_collect, R.id.button_question, R.id.button_comment,
			R.id.button_nail, R.id.button_confirm })
	void onButtonClickListener(View button) {
		if (Util.isFastDoubleClick())
			return;
		switch (button.getId()) {
		case R.id.button_collect:
			onCollect();
			break;
		case R.id.button_question:
			// Opens a fixed web page in PPWebviewActivity_ with a set title and description.
			Bundle extra = new Bundle();
			extra.putString("url", "http://www.beautyapp.example/addOnService/index.html");
			extra.putString("title", "套餐说明");
			extra.putString("description", "套餐说明");
			showIntent(PPWebviewActivity_.class, extra);
			break;
		case R.id.button_comment:
			showComment();
			break;
		case R.id.button_nail:
			showNailDetail();
			break;
		case R.id.button_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the favourite flag. The request sends the opposite of the stored is_fav, and only a
	 * successful reply writes the new value into mDetail and the button, so a failure leaves both
	 * unchanged. Without a signed-in user it opens sign-in instead.
	 */
	private void onCollect() {
		if (mNail == null) 
			return;
		if (Common.gUser == null) {
			showIntent(PPSigninActivity.class);
			return;
		}
		LoadingActivity.displayDialog(this);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("product_id", (String) mDetail.get("product_id"));
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		// is_fav must be stored as an Integer in mDetail; it is captured as final so the callback
		// knows which way the toggle went.
		final int isFav = (Integer) mDetail.get("is_fav");
		if (isFav == 0) {
			paramMap.put("is_fav", "1");
		} else {
			paramMap.put("is_fav", "0");
		}
		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.USER_ADD_FAV_PRODUCT_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object result) {
						LoadingActivity.closeDialog();
						// Any successful toggle marks the data as changed, even one that is later
						// undone.
						mDataChanged = true;
						if (isFav == 0) {
							mDetail.put("is_fav", new Integer(1));
							mCollectButton.setSelected(true);
							Toast.makeText(getMySelf(), "收藏成功",
									Toast.LENGTH_SHORT).show();
						} else {
							mDetail.put("is_fav", new Integer(0));
							mCollectButton.setSelected(false);
							Toast.makeText(getMySelf(), "取消收藏成功",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						LoadingActivity.closeDialog();
						// Expired sign-in errors get no toast here; other failures show the server
						// message and code.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
							Toast.makeText(
									getMySelf(),
									"失败:" + errorMsg + "(" + errorCode + ")",
									Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Opens the comments screen with the three rating counts and their sum, for example 10 good, 2
	 * medium and 1 bad give total 13; each count string must parse as an int or parseInt throws.
	 */
	private void showComment() {
		if (null == mNail) {
			return;
		}
		Bundle extra = new Bundle();
		extra.putString("artisan_id", mNail.artisan_id);
		int good = Integer.parseInt(mNail.comment_perfect_num);
		int general = Integer.parseInt(mNail.comment_medium_num);
		int bad = Integer.parseInt(mNail.comment_bad_num);
		extra.putInt("total", good + general + bad);
		extra.putInt("good", good);
		extra.putInt("general", general);
		extra.putInt("bad", bad);
		showIntent(PPCommentsActivity_.class, extra);
	}

	/**
	 * Type 2 opens the artisan picker for a result, which onActivityResult handles. Type 1 opens
	 * the artisan's own page once mNail is loaded. Type 3 does nothing, since its artisan is fixed
	 * and the button is hidden.
	 */
	private void showNailDetail() {
		if (mProductType == 2) {
			Bundle extraData = new Bundle();
			extraData.putString("from", "PPArtistDetailActivity");
			extraData.putString("product_id", mExtra.getString("product_id"));
			showIntentForResult(PPSelectNailActivity_.class, Common.REQUEST_CODE_SELECTED_ARTIST, extraData);
		} else if (mNail != null && mProductType != 3) {
			// Starts from the bundle given by getBundleFromExist and adds the artisan id.
			Bundle extraData = getBundleFromExist();
			extraData.putString("artisan_id", mNail.artisan_id);
			showIntent(PPNailActivity_.class, extraData);
		}
	}

	/**
	 * Builds the order bundle from mDetail, mNail and the selected package and opens the
	 * direct-order screen; it relies on mDetail and mNail, which the disabled confirm button
	 * guards.
	 */
	private void confirm() {
		if (Common.gUser == null) {
			showIntent(PPSigninActivity.class);
			return;
		}
		Bundle extra = new Bundle();
		extra.putString("product_id", (String) mDetail.get("product_id"));
		extra.putString("artisan_id", mNail.artisan_id);
		extra.putString("product_name", (String) mDetail.get("product_name"));
		// putAll runs after the first three keys, so launch extras with the same keys, such as
		// "product_id", replace them; keys written below it override the extras instead.
		if (mExtra != null)
			extra.putAll(mExtra);
		// With a package selected, the order price is base plus package in two decimals, for
		// example "88.00" plus "30.50" gives "118.50"; otherwise it is the raw base price string.
		String order_price = (String) mDetail.get("price");
		if (mCurrentPackage != null && mCurrentPackage.getTag() != null) {
			HashMap<String, String> pack = (HashMap<String, String>) mCurrentPackage
					.getTag();
			extra.putString("package_id", pack.get("package_id"));
			extra.putString("package_price", pack.get("price"));
			extra.putString("description", pack.get("package_name"));
			order_price = String.format("%.2f", reCaculatePriceAndTime(pack));
		} else {
			extra.putString("description", (String) mDetail.get("description"));
		}
		// product_price is always the base price, while price is the total for the chosen package.
		extra.putString("product_price", (String) mDetail.get("price"));
		extra.putString("price", order_price);
		extra.putString("price_market", (String) mDetail.get("price_market"));
		extra.putString("img_cover", (String) mDetail.get("img_cover"));
		extra.putString("from", "PPArtistDetailActivity");
		showIntent(PPOrderDirectlyActivity_.class, extra);
	}

	/**
	 * Builds one pager page; the random colour shows until ImageCacheUtil has drawn the image at
	 * uri.
	 */
	private ImageView initView(String uri) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int color = Color.parseColor(mRandomColors[RandomHelper
				.random(mRandomColors.length)]);
		imageView.setBackgroundColor(color);
		ImageCacheUtil.getInstance().displayImage(imageView, uri);
		return imageView;
	}

	/**
	 * Pager adapter over a fixed list of prebuilt views. Each page object is the view itself, so
	 * isViewFromObject compares identity, and destroyItem removes the same view that
	 * instantiateItem added so it can be added again later.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		private List<View> data;

		public ViewPagerAdapter(List<View> data) {
			super();
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// 如果这个对象就是这个View本身的话，就刚刚好
			return arg0 == arg1;
		}

		/**
		 * 生成position位置上的View
		 * */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			container.addView(data.get(position));

			return data.get(position);
		}

		/**
		 * 从ViewPager中删除一个View。由于PagerAdapter管理的View实际上并没有放在每一个ViewPager里面
		 * 所以对于ViewPager而言，每一个View实际上是从它里面被删除了。
		 * */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView(data.get(position));
		}
	}

	/**
	 * The cover image always comes first, so the list is never empty; each "photo" entry, when
	 * present, follows in order.
	 */
	private List<View> getImageViews() {
		List<View> imageViews = new ArrayList<View>();
		imageViews.add(initView((String) mDetail.get("img_cover")));
		List<String> photos = (List<String>) mDetail.get("photo");
		if (photos != null && photos instanceof List) {
			for (String photo : photos) {
				imageViews.add(initView(photo));
			}
		}
		return imageViews;
	}

	/**
	 * The selector background and text colours make setSelected show which package is chosen.
	 */
	private TextView getPackageButton(String text) {
		TextView button = new TextView(this);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundResource(R.drawable.button_comment_selector);
		button.setText(text);
		button.setTextColor(getResources().getColorStateList(
				R.color.comment_button_text_selector));
		button.setTextSize(12);
		return button;
	}

	/**
	 * Moves the selection to the tapped button and redraws price and time. The untagged base
	 * button shows the base values. A package shows base plus package, for example 60 plus 30
	 * minutes gives 90. mCurrentPackage is never null here because the listener is attached only
	 * after fillContent sets it.
	 */
	private View.OnClickListener mPackageButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View button1) {
			mCurrentPackage.setSelected(false);
			mCurrentPackage = (TextView) button1;
			mCurrentPackage.setSelected(true);
			HashMap<String, String> pack = (HashMap<String, String>) mCurrentPackage
					.getTag();
			if (pack == null) {
				mProductTime.setText(Html.fromHtml("时长: <font color='#FF3C8F'>"
						+ mDetail.get("work_time") + "分钟</font>"));
				mProductPrice.setText("￥" + mDetail.get("price"));
			} else {
				mProductPrice.setText(String.format("￥%.2f",
						reCaculatePriceAndTime(pack)));
				// Both work times must be numeric strings, or Integer.valueOf throws
				// NumberFormatException.
				int time = Integer.valueOf((String) (mDetail.get("work_time")))
						+ Integer.valueOf(pack.get("package_work_time"));
				mProductTime.setText(Html.fromHtml("时长: <font color='#FF3C8F'>"
						+ time + "分钟</font>"));
			}
		}
	};

	/**
	 * One horizontal row that holds up to two package buttons.
	 */
	private LinearLayout getPackageContainer() {
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.HORIZONTAL);
		return container;
	}

	/**
	 * Returns only the price: the base price alone when pack is null, otherwise base plus package
	 * added exactly with BigDecimal. Converting to float can add a tiny error that the two-decimal
	 * formatting hides.
	 */
	private float reCaculatePriceAndTime(HashMap<String, String> pack) {
		float price;
		if (pack == null) {
			price = Float.valueOf((String) mDetail.get("price"));
		} else {
			BigDecimal price1 = new BigDecimal((String) mDetail.get("price"));
			BigDecimal price2 = new BigDecimal(pack.get("price"));
			BigDecimal total = price1.add(price2);
			price = total.floatValue();
		}
		return price;
	}

	/**
	 * Fills the product view once the detail arrives and starts the artisan lookup for the product
	 * type. Types other than 1 and 2 start no lookup, so the confirm button stays disabled.
	 */
	private void fillContent() {
		if (mNail == null) {
			mProductType = Integer.valueOf((String) mDetail.get("product_type"));
			if (mProductType == 2) {
				mSystemFavar.setVisibility(View.VISIBLE);
				mTextViewOtherNail.setVisibility(View.VISIBLE);
				//套餐
				requestNails();
			} else if (mProductType == 1) {
				mSystemFavar.setVisibility(View.GONE);
				mTextViewOtherNail.setVisibility(View.GONE);
				loadNailDetail((String) mDetail.get("artisan_id"));
			}
		} else {
			mSystemFavar.setVisibility(View.GONE);
			mTextViewOtherNail.setVisibility(View.GONE);
			fillNailContent();
		}
		// Dots are built only for more than one image, which also keeps initDots from reading
		// child 0 of an empty layout.
		List<View> views = getImageViews();
		if (views.size() > 1) {
			initDots(views.size());
		}
		mPageAdapter = new ViewPagerAdapter(views);
		mViewPage.setAdapter(mPageAdapter);
		mProductName.setText((String) mDetail.get("product_name"));
		mProductDesc.setText((String) mDetail.get("description"));
		// Sets the favourite button's selected state from is_fav, which must be an Integer.
		final int isFav = (Integer) mDetail.get("is_fav");
		if (isFav == 0) {
			mCollectButton.setSelected(false);
		} else {
			mCollectButton.setSelected(true);
		}
		mProductKeep.setText(Html.fromHtml("保持: <font color='#FF3C8F'>"
				+ mDetail.get("keep_time") + "天</font>"));
		mProductTrade
				.setText(Html.fromHtml("已做: <font color='#FF3C8F'>"
						+ mDetail.get("trade_number") + "人</font>"));
		// Rebuilds the package rows: the base button first, then one per package. A new row starts
		// after every second button, so 3 packages give rows of base and A, then B and C, then an
		// empty row.
		mPackageContainer1.removeAllViews();
		ArrayList<HashMap<String, String>> packs = (ArrayList<HashMap<String, String>>) mDetail
				.get("package");
		// "package" must be a non-null list; when it is empty, no buttons are built,
		// mCurrentPackage keeps its current value and the package section's visibility is left
		// unchanged.
		if (packs.size() > 0) {
			int number = 0;
			LinearLayout container = getPackageContainer();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, Util.dp2px(this, 12), 0, 0);
			mPackageContainer1.addView(container, params);
			TextView button = getPackageButton("基础套餐");
			button.setOnClickListener(mPackageButtonClickListener);
			mCurrentPackage = button;
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					Util.dp2px(this, 124), Util.dp2px(this, 29));
			params1.setMargins(0, 0, Util.dp2px(this, 16), 0);
			container.addView(button, params1);
			number++;
			button.setSelected(true);
			for (HashMap<String, String> pack : packs) {
				button = getPackageButton(pack.get("package_name"));
				button.setTag(pack);
				button.setOnClickListener(mPackageButtonClickListener);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						Util.dp2px(this, 124), Util.dp2px(this, 29));
				params2.setMargins(0, 0, Util.dp2px(this, 16), 0);
				container.addView(button, params2);
				number++;
				if (number % 2 == 0) {
					container = getPackageContainer();
					LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params3.setMargins(0, Util.dp2px(this, 7), 0, 0);
					mPackageContainer1.addView(container, params3);
				}
			}
			mPackageContainer.setVisibility(View.VISIBLE);
		}
		// Right after the rows are built, the selected button is the untagged base one, so the
		// base time and price are shown.
		if (mCurrentPackage != null && mCurrentPackage.getTag() != null) {
			HashMap<String, String> pack = (HashMap<String, String>) mCurrentPackage
					.getTag();
			int time = Integer.valueOf((String) (mDetail.get("work_time")))
					+ Integer.valueOf(pack.get("package_work_time"));
			mProductTime.setText(Html.fromHtml("时长: <font color='#FF3C8F'>"
					+ time + "分钟</font>"));
			mProductPrice.setText(String.format("￥%.2f",
					reCaculatePriceAndTime(pack)));
		} else {
			mProductTime.setText(Html.fromHtml("时长: <font color='#FF3C8F'>"
					+ mDetail.get("work_time") + "分钟</font>"));
			mProductPrice.setText("￥" + mDetail.get("price"));
		}
	}
	
	/**
	 * Fills the artisan block and enables confirm. It can run more than once, for example after a
	 * picker result, so the skill tags are cleared before being rebuilt.
	 */
	private void fillNailContent() {
		if (mNail != null) {
			mConfirmButton.setEnabled(true);
			ImageCacheUtil.getInstance().displayImage(mLogoImageView, mNail.avatar, ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
			mNailName.setText(mNail.nickname);
			mTextViewTradeNumber.setText(String.format("共接单%s次", mNail.order_num));
			// Package products hide the comment button; other types show the total of the three
			// rating counts.
			if (mProductType == 2) {
				//套餐
				mButtonComment.setVisibility(View.GONE);
			} else {
				mButtonComment.setVisibility(View.VISIBLE);
				int good = Integer.parseInt(mNail.comment_perfect_num);
				int general = Integer.parseInt(mNail.comment_medium_num);
				int bad = Integer.parseInt(mNail.comment_bad_num);
				mProductCommentNumber.setText((good + general + bad) + "条");
			}
			mSkillContainer.removeAllViews();
			String skillsString = mNail.skill;
			if (skillsString != null) {
				// A skill string such as "1,3" gives two tags; each piece must parse as an int,
				// and pieces are not trimmed.
				String[] skills = skillsString.split(",");
				for (String skillString : skills) {
					int skill = Integer.valueOf(skillString);
	
					TextView tagbutton = getTagButton(skill);
	
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, Util.dp2px(this, 7), 0);
					mSkillContainer.addView(tagbutton, params);
				}
			}
		}
	}
	
	/**
	 * Requests the product record; user id and token are sent only when someone is signed in. On
	 * success, fillContent runs on the returned map.
	 */
	private void loadProductDetail() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("product_id", mExtra.getString("product_id"));
		if (Common.gUser != null) {
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
		}
		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.PRODUCT_DETAIL_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {
			@Override
			public void onSucceed(Object result) {
				if (result != null && "" != result) {
					Util.log("Load product detail finish");
					mDetail = (HashMap<String, Object>) result;
					if (mDetail != null) {
						fillContent();
					}
				}
			}
	
			@Override
			public void onFail(String errorMsg, int errorCode) {
				if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
					Toast.makeText(PPArtistDetailActivity.this,
							"请求作品详情失败:" + errorMsg + "(" + errorCode + ")",
							Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Loads artisans for this product in the current city. The first entry of "artisan_service"
	 * becomes mNail; the "artisan" list supplies mNail only when no service artisan was found.
	 * Both lists are appended to, not cleared first.
	 */
	protected void requestNails() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		if (Common.gUser != null) {
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
		}

		paramMap.put("product_id", mExtra.getString("product_id"));
		paramMap.put("city", Common.gCurrentCity.code);

		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.NAIL_LIST_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {
					@Override
					public void onSucceed(Object result) {
						if (result != null && "" != result) {
							
							ArrayList<HashMap<String, String>> nailServiceds = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("artisan_service");
							if (nailServiceds != null && nailServiceds.size() > 0) {
								for (HashMap<String, String> nail : nailServiceds) {
									mNailServicedList.add(PPDataProvider.getNailObject(nail));
								}
								mNail = mNailServicedList.get(0);
								fillNailContent();
							}
							
							ArrayList<HashMap<String, String>> nails = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("artisan");
							if (nails != null && nails.size() > 0) {
								for (HashMap<String, String> nail : nails) {
									mNailList.add(PPDataProvider.getNailObject(nail));
								}
								if (mNail == null) {
									mNail = mNailList.get(0);
									fillNailContent();
								}
							}
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						// Failures go to the base class's loading handlers: an expired sign-in
						// calls finishLoading and other errors call finishLoadingWithError.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							finishLoadingWithError();
						} else {
							finishLoading();
						}
					}
				});
	}
	
	/**
	 * Requests one artisan by id and shows it through fillNailContent; failures other than an
	 * expired sign-in are toasted.
	 */
	private void loadNailDetail(String artisan_id) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("artisan_id", artisan_id);
		if (Common.gUser != null) {
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
		}
		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.NAIL_DETAIL_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {
					@Override
					public void onSucceed(Object result) {
						if (result != null && "" != result) {
							Util.log("Load nail detail finish");
							mNail = PPDataProvider.getNailObject((HashMap) result);
							fillNailContent();
						}
					}
					@Override
					public void onFail(String errorMsg, int errorCode) {
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							Toast.makeText(PPArtistDetailActivity.this,
									"请求美妆师信息失败:" + errorMsg + "(" + errorCode + ")",
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}
	
	/**
	 * Only an OK result from the artisan picker is handled; the "nail" extra replaces mNail and
	 * the artisan block is redrawn.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == Common.REQUEST_CODE_SELECTED_ARTIST) {
			mNail = (PPNail) data.getSerializableExtra("nail");
			fillNailContent();
		}
	}

	/**
	 * When a favourite was toggled, RESULT_OK goes to the parent activity if this screen is
	 * embedded in one, otherwise to its own caller.
	 */
	@Override
	public void onBackPressed() {
		if (mDataChanged) {
			if (getParent() == null) {
				setResult(RESULT_OK, null);
			} else {
				getParent().setResult(RESULT_OK, null);
			}
		}
		super.onBackPressed();
	}

	/**
	 * This screen gives PPBaseActivity no list adapter and loads no paged data through
	 * requestData.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		
	}
	
}
