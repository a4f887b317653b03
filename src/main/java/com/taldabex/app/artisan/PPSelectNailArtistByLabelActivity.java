/*
 * Shows a paged grid of products for one label id taken from the intent extras, titled by the
 * "title" extra. afterViews requests the first page only when the label id is non-empty. Each
 * requestData posts city, label id, offset and page size to the by-label endpoint and appends the
 * reply to an accumulated list handed to the adapter.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_select_nail_artist_by_label)
public class PPSelectNailArtistByLabelActivity extends PPBaseActivity {
	@ViewById(R.id.title)
	TextView mTilte;
	
	private ArrayList<PPProduct> mProducts = new ArrayList<PPProduct>();
	
	private String mLabelID = null;
	
	@AfterViews
	void afterViews() {
		Bundle param = this.getIntent().getExtras();
		mLabelID = param.getString("label_id");

		if (!TextUtils.isEmpty(mLabelID)) {
			mTilte.setText(param.getString("title"));
			requestData(mOffset);
		}
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new PPProductAdapter(this, mGridView);
	}

	@Override
	protected void requestData(int offset) {
		// Offset 0 restarts the list, clearing products and the end-of-data flag.
		if (offset == 0) {
			mHasNoMore = false;
			mProducts.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("city", Common.gCurrentCity.code);
		param.put("label_id", mLabelID);
		param.put("offset", "" + offset);
		param.put("size", "" + ONE_PAGE_SIZE);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.PRODUCT_LIST_BY_LABEL_URL, param, this,
				new HttpConnection.OnConnectionListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object data) {
						// An empty reply ends the loading state as an empty list.
						if (data == null || "" == data) {
							finishLoadingWithEmpty();
							return;
						}

						ArrayList<HashMap<String, String>> productList = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) data)
								.get("product");

						// A non-empty page is appended and the full accumulated list is passed to
						// the adapter.
						if (productList != null && productList.size() > 0) {
							for (HashMap<String, String> p : productList) {
								PPProduct product = PPDataProvider.getProductObject(p);
								mProducts.add(product);
							}

							mAdapter.setItems(mProducts);

							finishLoading();

							Util.log("Load nail artist list finish");
						} else if (mProducts.size() == 0) {
							finishLoadingWithEmpty();
						} else {
							mHasNoMore = true;
							finishLoading();
						}
					}

					@Override
					public void onFail(String error, int errorCode) {
						// Any failure ends loading in the error state.
						finishLoadingWithError();
					}
				});
	}
}
