/*
 * Lets the user pick an address by keyword search in the current city, using the Baidu POI search
 * SDK, and returns the chosen place to the caller as an activity result. Each text change either
 * clears the list (empty input) or starts a city search with a page capacity of 10. The result
 * listener stores the POI list in mSearchResult and hands it to SearchAdapter, which the list view
 * renders. Tapping a row packs its address, name and coordinates into the result Intent and leaves
 * the screen; the search object is released in onDestroy.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.util.Util;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 搜索地址界面 
 */
@EActivity(R.layout.layout_activity_search_address)
public class PPSearchAddressActivity extends PPBaseActivity {

    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void requestData(int pageIndex) {
    }

    @ViewById(R.id.search_listview)
    ListView mListView;

    @ViewById(R.id.edit_search)
    EditText mSearchView;

    /**
     * Created in onAfterViews and destroyed in onDestroy; onTextChanged calls it on every
     * non-empty edit.
     */
    PoiSearch mSearch = null; // 搜索模块

    private SearchAdapter mAdapter = null;
    /**
     * Last successful POI list; item clicks index into it by row position, which lines up because
     * the adapter is given this same list.
     */
    private List<PoiInfo> mSearchResult = null;

    @AfterViews
    void onAfterViews(){
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // An empty field clears the list at once without calling the SDK.
                if(s.length() <= 0)
                    mAdapter.setItems(null);
                else{
                    // Searches the city in Common.gCurrentCity when set, otherwise the fixed
                    // fallback 广州; every non-empty text change sends a new request.
                    mSearch.searchInCity((new PoiCitySearchOption())
                            .pageCapacity(10)
                            .city((Common.gCurrentCity != null)?Common.gCurrentCity.name:"广州")
                            .keyword(s.toString()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
            }
        });

        // 初始化搜索模块，注册搜索事件监听
        mSearch = PoiSearch.newInstance();
        mSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                //获取POI检索结果
                if (result.error == SearchResult.ERRORNO.NO_ERROR && result.getAllPoi() != null) {
                    // The list is kept in mSearchResult as well as given to the adapter, so a
                    // later tap can map its position back to the PoiInfo.
                    mSearchResult = result.getAllPoi();
                    mAdapter.setItems(mSearchResult);
                } else if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                    // RESULT_NOT_FOUND and every other error code are handled the same way: the
                    // list is emptied and the same 检索结果为空 toast is shown.
                    mAdapter.setItems(null);
                    Util.displayToastShort(getMySelf(), "检索结果为空");
                } else {
                    mAdapter.setItems(null);
                    Util.displayToastShort(getMySelf(), "检索结果为空");
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                //获取Place详情页检索结果
                Util.displayDialog("提示", "获取百度Poi detail结果：" + result.error, getMySelf());
            }
        });

        mAdapter = new SearchAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // A tap before any successful search does nothing.
                if(mSearchResult != null){
                    PoiInfo item = mSearchResult.get(index);
                    // A POI without coordinates still returns its address and name after a toast,
                    // with 0.0 for both latitude and longitude.
                    if(item.location == null){
                        Util.displayToastShort(getMySelf(), "服务地址已超出开通范围");
                        finishWithReuslt(item.address, item.name, 0.0d, 0.0d);
                    }else{
                        finishWithReuslt(item.address, item.name, item.location.latitude, item.location.longitude);
                    }
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Releases the SDK search object before the base teardown.
        mSearch.destroy();
        super.onDestroy();
    }
    
    /**
     * 销毁当前Activity，并将需要返回的结果封装到Intent中
     * @param address
     * @param location
     * @param latitude
     * @param longitude
     */
    private void finishWithReuslt(String address, String location, double latitude, double longitude){
        // Result keys are "address", "location" (filled with the POI name by the click handler),
        // "latitude" and "longitude".
        Bundle conData = new Bundle();
        
        conData.putString("address", address);
        conData.putString("location", location);
        conData.putDouble("latitude", latitude);
        conData.putDouble("longitude", longitude);
        
        Intent intent = new Intent();
        intent.putExtras(conData);
        // When this activity is embedded in a parent activity, the result is set on the parent
        // instead of on this activity.
        if(getParent() == null){
            setResult(Activity.RESULT_OK, intent);
        }else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        
        // The screen is left only after setResult, so the result set above is the one the caller
        // receives.
        onBackPressed();
    }

    @Click({R.id.button_cancel})
    void onButtonClickListener(View view){
        switch(view.getId())
        {
        case R.id.button_cancel:{
            onBackPressed();
            break;
        }
        }
    }
    
    /**
     * Adapter over a plain PoiInfo list. setItems replaces the list and refreshes, and null means
     * no rows. getItem and getItemId return placeholders, so the click handler reads rows through
     * mSearchResult instead of through the adapter.
     */
    private class SearchAdapter extends BaseAdapter{

        private Context mContext = null;
        private LayoutInflater mInflater = null;
        private List<PoiInfo> mItems = null;

        public SearchAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setItems(List<PoiInfo> items){
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which is how setItems(null) clears the view.
            return mItems == null?0:mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a view and its ViewHolder, stored as the tag, are created only
            // when none is passed in; otherwise the holder is taken from the tag.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_listview_item_search, parent, false);
                holder.mTitleTextView = (TextView)convertView.findViewById(R.id.title);
                holder.mAddressTextView = (TextView)convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            PoiInfo item = mItems.get(position);
            holder.mTitleTextView.setText(item.name);
            holder.mAddressTextView.setText(item.address);

            return convertView;
        }
    }

    /**
     * Caches a row's two text views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView mTitleTextView;
        TextView mAddressTextView;
    }
}
