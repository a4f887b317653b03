/*
 * Loads the signed-in user's favourites page by page from the favourites endpoint. getHeader
 * builds a hidden header holding a horizontal artisan list, and getAdapter supplies the product
 * grid adapter. requestData posts the user id, token, offset and page size. Each reply appends
 * products to mProducts, while artisans are rebuilt only when the offset is 0, and the header
 * shows only if there is at least one. The reply then ends the load as loaded, empty (no products
 * and no artisans) or no more pages.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.view.View;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPNailServicesedAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.ui.HListView;
import com.taldabex.app.artisan.ui.hlist.AdapterView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * The user's favourites: favourite artisans in a horizontal strip above the grid, and favourite
 * products in the grid, one page at a time. The server sends the artisans only with the first
 * page.
 */
@EActivity(R.layout.layout_activity_my_collection)
public class PPMyCollectionActivity extends PPBaseActivity {

	private View mHeader = null;
	private PPNailServicesedAdapter mNailAdapter = null;
	private ArrayList<PPNail> mNails = new ArrayList<PPNail>();
	private ArrayList<PPProduct> mProducts = new ArrayList<PPProduct>();

	@AfterViews
	void afterViews() {
		// Keeps the pull-to-refresh gesture from firing while the strip is scrolled sideways.
		mPullToUpdate.disableWhenHorizontalMove(true);
		requestData(mOffset);
	}

	@Override
	protected View getHeader() {
		// The header is kept in a field so the first page's reply can fill its adapter and toggle
		// its visibility; it starts GONE, so an empty strip never shows.
		mHeader = View.inflate(this, R.layout.layout_listview_header_collection, null);
		mHeader.setVisibility(View.GONE);
		HListView nailList = (HListView) mHeader.findViewById(R.id.listview_nail_serviced);
		// The gap between artisan items is given in dp and converted to pixels for this screen.
		nailList.setDividerWidth(Util.dp2px(this, 22));
		mNailAdapter = new PPNailServicesedAdapter(this);
		nailList.setAdapter(mNailAdapter);
		nailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PPNail nail = (PPNail) parent.getItemAtPosition(position);
				Bundle extra = new Bundle();
				// The artisan page is opened by artisan_id alone.
				extra.putString("artisan_id", nail.artisan_id);
				showIntent(PPNailActivity_.class, extra);
			}
		});
		return mHeader;
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		// The adapter opens the product detail itself when a product is tapped.
		return new PPProductAdapter(this, mGridView);
	}

	@Override
	protected void requestData(final int offset) {
		// Offset 0 is a fresh load: paging restarts and the grid is emptied at once instead of
		// showing stale rows.
		if (offset == 0) {
			mHasNoMore = false;
			mProducts.clear();
			mAdapter.setItems(mProducts);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", Common.gUser.user_id);
		params.put("token", Common.gUser.token);
		// Offsets count items, not pages, since finishLoading takes the next offset from the
		// adapter's list size: after 20 products the next request sends offset 20.
		params.put("offset", "" + offset);
		params.put("size", "" + ONE_PAGE_SIZE);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_FAV_LIST_URL, params, this,
				new HttpConnection.OnConnectionListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object result) {
						ArrayList<HashMap<String, String>> nails = null;
						ArrayList<HashMap<String, String>> products = null;
						// A null or empty reply leaves both lists null and is handled as a page
						// with no items.
						if (null != result && "" != result) {
							HashMap<String, Object> data = (HashMap<String, Object>) result;
							nails = (ArrayList<HashMap<String, String>>) data.get("artisan");
							products = (ArrayList<HashMap<String, String>>) data.get("product");
						}

						// Artisans are only read from the first page's reply, so later pages leave
						// the strip as it is.
						if (offset == 0) {
							mNails.clear();
							if (null != nails) {
								for (HashMap<String, String> nail : nails) {
									mNails.add(PPDataProvider.getNailObject(nail));
								}
							}
							mNailAdapter.setItems(mNails);
							mHeader.setVisibility(mNails.size() > 0 ? View.VISIBLE : View.GONE);
						}

						// The grid gets the same growing list each time, so earlier pages stay and
						// new products follow them.
						if (null != products && products.size() > 0) {
							for (HashMap<String, String> product : products) {
								mProducts.add(PPDataProvider.getProductObject(product));
							}
							mAdapter.setItems(mProducts);
							finishLoading();
						} else if (mProducts.size() == 0 && mNails.size() == 0) {
							finishLoadingWithEmpty();
						} else {
							// Favourites exist but no new products came back, so the end was
							// reached and paging stops.
							mHasNoMore = true;
							finishLoading();
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						// An expired sign-in shows no error state here.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							finishLoadingWithError();
						}
					}
				});
	}
}
