/*
 * Shared base for the app's screens: setContentView looks up optional views by fixed ids (a
 * pull-to-refresh frame, a load-more grid, a list and a back button) and wires them to the
 * subclass hooks getAdapter and requestData. Paging state lives in mOffset and mHasNoMore. A pull
 * or a load-more calls requestData with an offset, and the subclass then reports back through
 * finishLoading, finishLoadingWithEmpty or finishLoadingWithError, which stop the spinners and
 * update that state. The showIntent helpers open other screens with a zoom-in transition, and
 * signoutBecauseExpried clears the signed-in user and sends the user to sign-in.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadMoreGridView;
import com.taldabex.app.artisan.ui.LoadMoreListView;
import com.taldabex.app.artisan.util.NetworkHelper;
import com.taldabex.app.artisan.util.PPBaiduPushHelper;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPSignoutEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public abstract class PPBaseActivity extends Activity {

    /** 每次请求的数据长度 */
    protected static int ONE_PAGE_SIZE = 20;
    /** 返回按钮 */
    protected View mButtonBack = null;
    /** 列表视图 */
    protected ListView mListView = null;
    /** 网格视图 */
    protected LoadMoreGridView mGridView = null;
    /** 下拉刷新 */
    protected PtrClassicFrameLayout mPullToUpdate = null;

    /** 数据适配器 */
    protected PPBaseAdapter mAdapter = null;
    /** 是否不再有更多数据（true表示不再上拉加载数据） */
    protected boolean mHasNoMore = false;
    /** 偏移值 */
    protected int mOffset = 0;

    /** 上下文对象 */
    protected PPBaseActivity getMySelf() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built translucent and without a
        // title bar.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    /** 获取列表视图的顶部View */
    protected View getHeader() {
        // Default of no header. setContentView calls this once for the grid and once for the list,
        // for each of them the layout contains, and adds any returned view above it.
        return null;
    }

    /** 为ListView初始化Adapter */
    protected abstract PPBaseAdapter getAdapter();

    /**
     * 加载数据
     *
     * @param offset
     * 偏移
     */
    protected abstract void requestData(int offset);

    /** 检查网络状态 */
    public void checkNetwork() {
        // Only marks the frame as offline and never clears that mark. It does nothing when the
        // layout has no pull-to-refresh frame.
        if (mPullToUpdate != null && !NetworkHelper.isNetConnected(this)) {
            mPullToUpdate.setHasNetwork(false);
        }
    }

    /** 检查是否已经登录 */
    public boolean checkSignStatus() {
        // A null global user means not signed in. The sign-in screen is opened and false is
        // returned so the caller can stop its action.
        if (Common.gUser == null) {
            showIntent(PPSigninActivity.class);
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** 重新加载 */
    protected void loadAgain() {
        // Resets paging to the first page: it clears the no-more flag and the offset, resets the
        // frame, re-enables both load-more footers, then fetches offset 0 directly. It
        // dereferences mPullToUpdate, so it needs a layout with the pull-to-refresh frame.
        mHasNoMore = false;
        mOffset = 0;
        mPullToUpdate.resetView();
        if (mGridView != null) {
            mGridView.setHasMore(true);
        }
        if (mListView != null && mListView instanceof LoadMoreListView) {
            ((LoadMoreListView) mListView).setHasMore(true);
        }
        requestData(0);
    }

    /**
     * Same reset as loadAgain, but instead of calling requestData it asks the frame to start its
     * refresh animation. The frame's handler then calls loadAgain, which requests offset 0.
     */
    protected void loadAgainFromPullToRefresh(){
        mHasNoMore = false;
        mOffset = 0;
        mPullToUpdate.resetView();
        if (mGridView != null) {
            mGridView.setHasMore(true);
        }
        if (mListView != null && mListView instanceof LoadMoreListView) {
            ((LoadMoreListView) mListView).setHasMore(true);
        }
        // 由下拉刷新控件触发重新加载
        mPullToUpdate.autoRefresh();
    }

    @Override
	public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every view below is optional. Each lookup may return null when the layout lacks that id,
        // and only the views present are wired up.
        mPullToUpdate = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh);
        if (mPullToUpdate != null) {
            // Blocks touches to the content while a refresh is running.
            mPullToUpdate.setInterceptEventWhileWorking(true);
            mPullToUpdate.setLastUpdateTimeRelateObject(this);
            mPullToUpdate.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // A pull always restarts from the first page.
                    loadAgain();
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                                 View content, View header) {
                    // A pull is allowed only when the content is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(
                            frame, content, header);
                }
            });
        }
        mGridView = (LoadMoreGridView) findViewById(R.id.gridView);
        if (mGridView != null) {
            View header = getHeader();
            if (header != null) {
                mGridView.addHeaderView(header);
            }
            // The subclass adapter is kept in mAdapter, and finishLoading later reads its items to
            // compute the next offset. If the layout has both a grid and a list, getAdapter runs
            // twice and mAdapter ends up holding the list's adapter.
            mAdapter = getAdapter();
            // Pauses image loading while the grid scrolls or flings.
            mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            mGridView.setAdapter(mAdapter);
            mGridView.setOnLoadMoreListener(new LoadMoreGridView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // With no more data the footer is switched off and closed at once. Otherwise
                    // the next page starts at mOffset, for example 40 after two full pages of 20
                    // items.
                    if (mHasNoMore) {
                        mGridView.setHasMore(false);
                        mGridView.onLoadMoreComplete();
                    } else {
                        requestData(mOffset);
                    }
                }
            });
        }
        mListView = (ListView) findViewById(R.id.listview);
        if (mListView != null) {
            View header = getHeader();
            if (header != null) {
                mListView.addHeaderView(header);
            }
            mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            mAdapter = getAdapter();
            // 设置主Adapter
            mListView.setAdapter(mAdapter);
            // 设置加载更多监听器
            if (mListView instanceof LoadMoreListView) {
                ((LoadMoreListView) mListView)
                        .setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Same paging rule as the grid. Only a LoadMoreListView gets this
                                // listener, so a plain ListView never pages.
                                if (mHasNoMore) {
                                    ((LoadMoreListView) mListView).setHasMore(false);
                                    ((LoadMoreListView) mListView)
                                            .onLoadMoreComplete();
                                } else {
                                    requestData(mOffset);
                                }
                            }
                        });
            }
        }
        mButtonBack = findViewById(R.id.button_back);
        if (mButtonBack != null) {
            mButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Runs after the frame lookup, so a missing connection shows on the frame as soon as the
        // content is set.
        checkNetwork();
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before finishing, then plays a zoom-out on the closing screen
        // with no enter animation.
        Util.hideInput(PPBaseActivity.this);
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    /** 重置全部UI */
    protected void resetLoadingViews() {
        // Stops the refresh spinner and both load-more footers, skipping any view the layout
        // lacks.
        if (mPullToUpdate != null) {
            mPullToUpdate.refreshComplete();
        }
        if (mListView != null && mListView instanceof LoadMoreListView) {
            ((LoadMoreListView) mListView).onLoadMoreComplete();
        }
        if (mGridView != null) {
            mGridView.onLoadMoreComplete();
        }
    }

    /** 成功加载完成而不是遇错而加载完成 */
    protected void finishLoading() {
        // The next offset equals the adapter's item count, so after a first page of 20 items
        // mOffset becomes 20. A null item list resets it to 0. The subclass therefore adds the new
        // items to the adapter before calling this.
        resetLoadingViews();
        ArrayList items = mAdapter.getItems();
        if (items != null) {
            mOffset = mAdapter.getItems().size();
        } else {
            mOffset = 0;
        }
    }

    /** 加载完成，但是没有数据 */
    protected void finishLoadingWithEmpty() {
        // Marks paging as finished, so later load-more calls only close the footer, and shows the
        // default no-results image on the frame.
        mHasNoMore = true;
        mOffset = 0;
        resetLoadingViews();
        if (mPullToUpdate != null) {
            mPullToUpdate.setIsEmpty(true, R.drawable.search_no_results);
        }
    }

    /** 加载完成，但是没有数据 */
    protected void finishLoadingWithEmpty(int resid) {
        // Same as the no-argument form, but shows the given drawable.
        mHasNoMore = true;
        mOffset = 0;
        resetLoadingViews();
        if (mPullToUpdate != null) {
            mPullToUpdate.setIsEmpty(true, resid);
        }
    }

    /** 加载完成，但是没有数据且网络早已中断 */
    protected void finishLoadingWithError() {
        // Also stops paging, but flags the frame as having no network instead of showing it as
        // empty.
        mOffset = 0;
        mHasNoMore = true;
        if (mPullToUpdate != null) {
            mPullToUpdate.setHasNetwork(false);
        }
        resetLoadingViews();
    }

    /** 显示下一个Activity */
    protected void showIntentForResult(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Uses request code 1, so the result arrives in onActivityResult with that code.
        startActivityForResult(intent, 1);
        // When this screen is hosted in a parent activity, the parent applies the transition;
        // otherwise this activity does. Every helper below makes the same choice.
        if (getParent() != null) {
            getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        }
    }
    /** 显示下一个Activity */
    protected void showIntentForResult(Class<?> cls, int requestcode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestcode);
        if (getParent() != null) {
            getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        }
    }
    /** 显示下一个Activity */
    protected void showIntentForResult(Class<?> cls, int requestcode, Bundle extras) {
        Intent intent = new Intent(this, cls);
        // Null extras are skipped, and the started screen then gets no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, requestcode);
        if (getParent() != null) {
            getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        }
    }

    /** 显示下一个Activity */
    protected void showIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        if (getParent() != null) {
            getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        }
    }

    /** 显示下一个Activity */
    protected void showIntent(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        if (getParent() != null) {
            getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
        }
    }

    /** 从现有的Intent提取已有Extra到新建一个 */
    protected Bundle getBundleFromExist(){
        // Always returns a bundle, never null. It is empty when the launching intent carried no
        // extras.
        Bundle newExtra = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            newExtra.putAll(extras);
        }
        return newExtra;
    }

    /** token过期，退出登陆 */
    protected void signoutBecauseExpried(){
        // Push unbinding runs only if the app had bound. The stored channel and user ids (an empty
        // string when missing) go to the helper to delete the registration, then the push service
        // is stopped.
        if (Util.hasBind(getApplicationContext())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String channelId = sp.getString("channel_id", "");
            String uid = sp.getString("user_id", "");
            PPBaiduPushHelper.deletePush(getApplicationContext(), uid, channelId);
            PushManager.stopWork(getApplicationContext());
        }
        // Clears the user both in memory and in saved storage, so checkSignStatus will then treat
        // the app as signed out.
        Common.gUser = null;
        ((NailApplication) getApplication()).saveUser(null);
        Toast.makeText(this,"登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
        // Sign-in is opened for a result, and a sign-out event is posted on the bus for any other
        // subscribers.
        showIntentForResult(PPSigninActivity.class, Common.REQUEST_CODE_REQUEST_SIGN_IN);
        PPBusProvider.getInstance().post(new PPSignoutEvent());

        // A top-level screen closes itself after launching sign-in. A screen hosted in a parent
        // stays open.
        if(getParent() == null){
            onBackPressed();
        }
    }
}
