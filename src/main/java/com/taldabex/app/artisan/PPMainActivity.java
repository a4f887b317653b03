/*
 * Builds the home screen: a looping banner carousel with indicator dots, a set of activity panels
 * placed after a title view, and a grid of recommended products, each fetched for the city in
 * Common.gCurrentCity. afterViews sets up the carousel and grid, registers on the event bus and
 * calls reloadContent, which sends the three requests; each success handler rebuilds only its own
 * part of the screen. When no saved city exists, requestCitys waits for both the city list and a
 * location fix, and checkCity either adopts the matching city or opens the city picker. A restored
 * network with no banners loaded, or a city change event, triggers a full reload.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.taldabex.app.artisan.adapter.PPBannerAdapter;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter;
import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.bean.PPCity;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.ui.AutoScrollViewPager;
import com.taldabex.app.artisan.ui.ExpandableLoadMoreGridView;
import com.taldabex.app.artisan.ui.PPScrollView;
import com.taldabex.app.artisan.ui.TemplateFactory;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPChangeCityEvent;
import com.taldabex.app.artisan.util.events.PPNetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * This is the applicaiton's main activity.
 * It's include ads and a product thumbnail gridview.
 *
 */
@EActivity(R.layout.main)
public class PPMainActivity extends PPBaseActivity {
    @ViewById(R.id.main_scrollview)
    PPScrollView mScrollView;

    @ViewById(R.id.carouselView)
    AutoScrollViewPager mCarouselView;

    @ViewById(R.id.dots)
    LinearLayout mDotsLayout;

    @ViewById(R.id.main_text_location)
    TextView mLocation;

    @ViewById(R.id.recommentd_title)
    TextView mRecommentTitle;

    @ViewById(R.id.recommentd_gridView)
    ExpandableLoadMoreGridView mRecommendProductGridView;

    /**
     * Created by getAdapter in afterViews; requestData empties it for page 0 and refills it
     * through setItems.
     */
    protected PPBaseAdapter mRecommendAdapter = null;

    /**
     * Banners parsed from the latest banner response; cleared at each reload and handed to the
     * banner adapter when that adapter is created.
     */
    private ArrayList<PPBanners> mBanners = new ArrayList<PPBanners>();

    /**
     * Null until the first non-empty banner response; startCarousel detaches and nulls it, so the
     * next response builds a new adapter.
     */
    private PPBannerAdapter mBannerAdapter = null;

    private ArrayList<PPProduct> mProducts = new ArrayList<PPProduct>();

    /**
     * Panel views that fillActivitys inserted, kept so the next fill removes exactly these from
     * the content layout and leaves its other children in place.
     */
    private ArrayList<View> mActivityViews = new ArrayList<View>();

    /**
     * City name from the last location fix; checkCity does nothing until both this and the city
     * list are set.
     */
    private String mCurrentCityName = null;

    /**
     * Call when Click a button on main page.
     */
    @Click({R.id.button_nail, R.id.button_checkin, R.id.button_foot, R.id.button_eye,
            R.id.button_nursing, R.id.main_text_location})
    void onButtonClickListener(View v) {
        // Category buttons open the artist list with a numeric category code and a title; check-in
        // needs a signed-in user, so with none the sign-in screen opens with the check-in class
        // name passed to it.
        switch (v.getId()) {
            case R.id.button_nail:
                showArtist(1, "美甲");
                break;
            case R.id.button_checkin:
                if (Common.gUser == null) {
                    PPActivityManager.showSigninActivity(this, PPCheckinActivity.class.getName());
                } else {
                    showIntent(PPCheckinActivity_.class);
                }
                break;
            case R.id.button_foot:
                showArtist(2, "美足");
                break;
            case R.id.button_eye:
                showArtist(3, "美睫");
                break;
            case R.id.button_nursing:
                showArtist(5, "护理");
                break;
            case R.id.main_text_location:
                // The city picker's result only updates the location label, in onActivityResult.
                showIntentForResult(PPCityActivity_.class, Common.REQUEST_CODE_CITY);
                break;
        }
    }

    /**
     * After prepare finished.
     */
    @AfterViews
    void afterViews() {
        // The adapter must exist before reloadContent, since requestData(0) calls
        // notifyDataSetChanged on it.
        mRecommendAdapter = getAdapter();
        mRecommendProductGridView.setAdapter(mRecommendAdapter);
        // The pager cycles with a 3000 interval; the scroll itself is started in onResume and
        // stopped in onPause.
        mCarouselView.setCycle(true);
        mCarouselView.setInterval(3000);
        mCarouselView.setAutoScrollDurationFactor(3.0);
        mCarouselView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page position goes through mBannerAdapter.getPosition before being compared
                // with dot indexes, so exactly one dot is selected, the one for the adapter's
                // banner index; this needs the banner adapter to exist whenever a page is
                // selected.
                for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                    if (i == mBannerAdapter.getPosition(position)) {
                        mDotsLayout.getChildAt(i).setSelected(true);
                    } else {
                        mDotsLayout.getChildAt(i).setSelected(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Registering before the requests lets network and city-change events posted during
        // loading reach onEvent; onDestroy unregisters.
        PPBusProvider.getInstance().register(this);
        // Common.gCurrentCity must already be set here: its name is shown now and its code is sent
        // by every request in reloadContent.
        mLocation.setText(Common.gCurrentCity.name);
        reloadContent();
        // Does anything only when no city was saved; see requestCitys.
        requestCitys();
        // Guests skip this; for a signed-in user the saved addresses are refreshed.
        requestMyAddresses();
    }

    @Override
    protected void onDestroy() {
        // Image cache data is saved before unregistering and tearing down.
        ImageCacheUtil.getInstance().saveImageCacheData();
        PPBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-scroll runs only while the screen is in the foreground.
        mCarouselView.stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCarouselView.startAutoScroll();
    }

    private void reloadContent() {
        // Banners, activity panels, then the first product page; the three requests are
        // independent, so their answers may arrive in any order.
        startCarousel();
        requestActivitys();
        requestData(0);
    }

    /**
     * The banner type picks the target: "link" opens the web view with url, title and description;
     * "product" opens PPSelectNailArtistActivity_ and "artisan" opens PPSelectNailActivity_, both
     * with url, title and the param map. Any other type does nothing.
     */
    private void showActivity(PPBanners data) {
        if ("link".equals(data.type)) {
            Bundle params = new Bundle();
            params.putString("url", data.url);
            params.putString("title", data.title);
            params.putString("description", data.description);
            showIntent(PPWebviewActivity_.class, params);
        } else if ("product".equals(data.type)) {
            Bundle params = new Bundle();
            params.putString("from", "PPMainActivity");
            params.putString("url", data.url);
            // The cast needs data.param to be a HashMap or null; any other parsed type throws
            // ClassCastException.
            params.putSerializable("params", (HashMap) data.param);
            params.putString("title_name", data.title);
            showIntent(PPSelectNailArtistActivity_.class, params);
        } else if ("artisan".equals(data.type)) {
            Bundle params = new Bundle();
            params.putString("from", "PPMainActivity");
            params.putString("url", data.url);
            params.putString("title_name", data.title);
            params.putSerializable("params", (HashMap) data.param);
            showIntent(PPSelectNailActivity_.class, params);
        }
    }

    private void showArtist(int category, String title) {
        Bundle extraData = new Bundle();
        extraData.putString("from", "category");
        // The code is sent as text, so showArtist(5, ...) puts "5"; "from" tells the target that a
        // category button opened it.
        extraData.putString("category", "" + category);
        extraData.putString("title_name", title);
        showIntent(PPSelectNailArtistActivity_.class, extraData);
    }

    /**
     * Adds one dot per banner and selects the first; length must be at least 1, because
     * getChildAt(0) returns null on an empty layout. startCarousel calls it only with a non-empty
     * list.
     */
    private void initDots(int length) {
        for (int i = 0; i < length; i++) {
            mDotsLayout.addView(initDot());
        }

        mDotsLayout.getChildAt(0).setSelected(true);
    }

    private View initDot() {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_dot, null);
        return view;
    }

    /**
     * A network event reloads only when the status is OK and no banners are loaded yet, so a
     * reconnect after a good load changes nothing; a city change always reloads.
     */
    public void onEvent(Object event) {
        if (event instanceof PPNetworkEvent) {
            int statue = ((PPNetworkEvent) event).mStatus;
            if (statue == Common.NETWORK_OK && mBanners.size() == 0) {
                reloadContent();
            }
        } else if (event instanceof PPChangeCityEvent) {
            reloadContent();
        }
    }

    private void requestMyAddresses() {
        if (Common.gUser != null) {
            ((NailApplication) getApplication()).requestFaverAddress(true, null);
        }
    }

    /**
     * Exact name match, first match wins, null when absent; Common.gCitys must be non-null, which
     * checkCity checks first.
     */
    private PPCity getCityInCityList(String cityName) {
        for (PPCity city : Common.gCitys) {
            if (city.name.equals(cityName)) {
                return city;
            }
        }
        return null;
    }

    /**
     * Two callbacks race: the city-list request and the location fix. Each rechecks for a saved
     * city and calls checkCity, which acts only once both the list and mCurrentCityName exist, so
     * whichever finishes second does the matching.
     */
    private void requestCitys() {
        PPCity city = ((NailApplication) getApplication()).getCurrentCity();
        if (city == null) {
            ((NailApplication) getApplication()).requestCitys(new NailApplication.OnRequestListener() {
                @Override
                public void onFinish(Object data) {
                    PPCity city = ((NailApplication) getApplication()).getCurrentCity();
                    if (city == null) {
                        checkCity();
                    }
                }

                @Override
                public void onFinish(Object data, boolean updateable) {
                }

                @Override
                public void onFail(Object data, int errorCode) {
                    // Without a city list nothing can be matched, so the user picks a city.
                    showIntentForResult(PPCityActivity_.class, Common.REQUEST_CODE_CITY);
                }
            });

            ((NailApplication) getApplication()).setOnRequestLocationListener(new NailApplication.OnRequestLocationListener() {
                @Override
                public void onFinish(BDLocation location) {
                    // Stored before checkCity so the lookup can use it.
                    mCurrentCityName = location.getCity();
                    PPCity city = ((NailApplication) getApplication()).getCurrentCity();
                    if (city == null) {
                        checkCity();
                    }
                }

                @Override
                public void onGetPoi(PoiInfo poiInfo) {
                }
            });
        }
    }

    /**
     * A matching city becomes current, is saved, shown and the screen reloads for it; an unknown
     * name opens the picker. If either input is still missing, nothing happens yet.
     */
    private void checkCity() {
        if (Common.gCitys != null && mCurrentCityName != null) {
            PPCity city = getCityInCityList(mCurrentCityName);
            if (city != null) {
                Common.gCurrentCity = city;
                ((NailApplication) getApplication()).saveCity(city);
                mLocation.setText(Common.gCurrentCity.name);
                reloadContent();
            } else {
                showIntentForResult(PPCityActivity_.class, Common.REQUEST_CODE_CITY);
            }
        }
    }

    private void startCarousel() {
        // Old banners, dots and adapter are dropped at once, so the previous city's carousel is
        // not shown while the request is pending; a failed or empty response leaves the carousel
        // empty.
        mBanners.clear();
        mDotsLayout.removeAllViews();
        if (mBannerAdapter != null) {
            mCarouselView.setAdapter(null);
            mBannerAdapter = null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("city", Common.gCurrentCity.code);
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.BANNER_URL, params, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object data) {
                if (data != null && data != "") {
                    ArrayList<HashMap<String, Object>> dataArray = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) data).get("banner");
                    // Expects a map whose "banner" entry is a list of maps; a missing or empty
                    // list keeps the cleared state.
                    if (dataArray != null && dataArray.size() > 0) {
                        // The answer of the last of two overlapping reloads replaces the first one's.
                        mBanners.clear();
                        mDotsLayout.removeAllViews();
                        for (HashMap<String, Object> item : dataArray) {
                            PPBanners carouselData = new PPBanners();
                            carouselData.title = (String) item.get("title");
                            carouselData.description = (String) item.get("description");
                            carouselData.url = (String) item.get("url");
                            carouselData.img_path = (String) item.get("img_path");
                            carouselData.type = (String) item.get("type");
                            carouselData.param = item.get("param");
                            mBanners.add(carouselData);
                        }
                        // After a reset the adapter is built here; the else branch covers a second
                        // answer arriving after another one already built it.
                        if (mBannerAdapter == null) {
                            mBannerAdapter = new PPBannerAdapter(PPMainActivity.this, mBanners);
                            mBannerAdapter.setBannerClickListener(new PPBannerAdapter.OnBannerClickListener() {
                                @Override
                                public void onClick(PPBanners data) {
                                    showActivity(data);
                                }
                            });
                            mCarouselView.setAdapter(mBannerAdapter);
                        } else {
                            mBannerAdapter.notifyDataSetChanged();
                        }
                        // Dots are rebuilt from the final banner count, after the removeAllViews
                        // above.
                        initDots(mBanners.size());
                    }
                }
            }

            @Override
            public void onFail(String msg, int errorCode) {
            }
        });
    }

    /**
     * Replaces the old panels with new ones placed right after the activity title, in response
     * order: with the title at child 4, three panels land at 5, 6 and 7. Type 3 panels are 103 dp
     * tall, all others 206 dp.
     */
    private void fillActivitys(ArrayList<HashMap<String, Object>> datas) {
        ViewGroup layout = (ViewGroup) findViewById(R.id.main_contentview);
        Iterator itr = mActivityViews.iterator();
        while (itr.hasNext()) {
            View v = (View) itr.next();
            layout.removeView(v);
        }
        mActivityViews.clear();
        View title = findViewById(R.id.activity_title);
        title.setVisibility(View.VISIBLE);
        int index = layout.indexOfChild(title) + 1;
        for (HashMap<String, Object> item : datas) {
            // "number" arrives as a string; a non-numeric value throws NumberFormatException.
            int type = Integer.parseInt((String) item.get("number"));
            LinearLayout v = TemplateFactory.getActivityViewByMode(this, type, (HashMap) item.get("data"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's tag is cast to PPBanners and routed like a banner click.
                    PPBanners data = (PPBanners) v.getTag();
                    showActivity(data);
                }
            });
            if (type == 3) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dp2px(getMySelf(), 103.0F));
                layout.addView(v, index, params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dp2px(getMySelf(), 206.0F));
                layout.addView(v, index, params);
            }
            mActivityViews.add(v);
            index++;
        }
    }

    private void requestActivitys() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("city", Common.gCurrentCity.code);
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_HOME_ACTIVITY_URL, params, this,
                new HttpConnection.OnConnectionListener() {
                    @Override
                    public void onSucceed(Object data) {
                        // The "list" entry goes to fillActivitys; on failure the previous panels
                        // stay.
                        if (data != null && data != "") {
                            ArrayList<HashMap<String, Object>> activitys = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) data).get("list");
                            fillActivitys(activitys);
                        }
                    }

                    @Override
                    public void onFail(String msg, int errorCode) {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == Common.REQUEST_CODE_CITY) {
            // Only the label changes here, from the "city_name" extra.
            String city = data.getStringExtra("city_name");
            mLocation.setText(city);
        }
    }

    @Override
    protected void requestData(int page) {
        // Page 0 empties the grid before the request is sent. The page number is not part of the
        // request parameters.
        if (page == 0) {
            mProducts.clear();
            mRecommendAdapter.notifyDataSetChanged();
        }
        String url = HttpConnection.SERVER_URL + HttpConnection.PRODUCT_BY_RECOMMEND;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("global", "1");
        params.put("city", Common.gCurrentCity.code);
        HttpConnection.postData(url, params, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object data) {
                if (data != null && data != "") {
                    HashMap<String, Object> map = (HashMap<String, Object>) data;
                    // The title joins the server's sug_name and, in pink, sug_date followed by a
                    // fixed suffix.
                    mRecommentTitle.setText(Html.fromHtml(map.get("sug_name") + "    <font color='#FF3C8F'>" + map.get("sug_date") + "更新</font>"));
                    mRecommentTitle.setVisibility(View.VISIBLE);
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) map.get("product");
                    if (list != null && list.size() > 0) {
                        if (page == 0) {
                            mProducts.clear(); // the answer of an overlapping reload's first page
                        }
                        for (HashMap<String, String> item : list) {
                            PPProduct product = PPDataProvider.getProductObject(item);
                            mProducts.add(product);
                        }
                        // The whole accumulated list is passed to the adapter after each answer.
                        mRecommendAdapter.setItems(mProducts);
                        Util.log("Load nail artist list finish");
                    }
                }
            }

            @Override
            public void onFail(String msg, int errorCode) {
            }
        });
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        // Starts with no items; requestData supplies them.
        return new PPProductAdapter(this, null);
    }
}
