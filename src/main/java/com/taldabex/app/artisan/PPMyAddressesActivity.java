/*
 * Shows the signed-in user's saved addresses and works in one of two modes, chosen once from the
 * launching intent. In pick mode, tapping an address returns its text and coordinates to the
 * caller and closes the screen. Otherwise, tapping opens a menu to make it the default address or
 * delete it on the server. The list arrives whole from the application object in requestData. A
 * successful server change, or an add screen that reports an update, reloads the list after a
 * short delay. mJustSelect is the shared flag that the click handler, the adapter and the reload
 * all read.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPAddressAdapter;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.bean.PPAddress;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPHighLightImageButton;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_my_address)
public class PPMyAddressesActivity extends PPBaseActivity {

    @ViewById(R.id.add)
    PPHighLightImageButton button;

    @AfterViews
    void afterViews() {
        // Only the presence of the "justSelect" key matters, not its value. Outside pick mode the
        // add button stays disabled until the first successful load enables it in requestData.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("justSelect")) {
            mJustSelect = true;
        } else {
            button.setEnabled(false);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked row is read back from the adapter through the AdapterView, so it is
                // the same PPAddress the list is showing.
                final PPAddress address = (PPAddress) parent
                        .getItemAtPosition(position);
                if (mJustSelect) {
                    Bundle conData = new Bundle();
                    conData.putString("address", address.address);
                    conData.putString("location", address.location);
                    // The stored latitude and longitude are text, so both must hold parseable
                    // numbers for the result bundle to be built.
                    conData.putDouble("latitude",
                            Double.parseDouble(address.latitude));
                    conData.putDouble("longitude",
                            Double.parseDouble(address.longitude));

                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    // When this screen is embedded in a parent activity, the result is set on the
                    // parent so that the parent's caller receives it.
                    if (getParent() == null) {
                        setResult(RESULT_OK, intent);
                    } else {
                        getParent().setResult(RESULT_OK, intent);
                    }
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getMySelf());
                    // The click index maps to the menu order: 0 sets the default, 1 deletes, and 2
                    // (cancel) does nothing beyond the dismiss.
                    builder.setItems(new CharSequence[]{"设置默认地址",
                                    "删除地址", "取消"}, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    if (which == 0) {
                                        setDefault(address);
                                    } else if (which == 1) {
                                        deleteAddress(address);
                                    }
                                }
                            });
                    builder.show();
                }
            }
        });
        // The first load runs 200 ms after the views are ready, starting from the base class's
        // mOffset.
        ThreadUtil.runInMainThread(this, new Runnable() {
            @Override
            public void run() {
                requestData(mOffset);
            }
        }, 200);
    }

    @Click(R.id.add)
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                // Opens the add-address screen with the request code that onActivityResult checks
                // before deciding to reload.
                showIntentForResult(PPAddAddressActivity_.class,
                        Common.REQUEST_CODE_GET_ADDRESS);
                break;
        }
    }

    /**
     * Posts the user's id and token with the address id to the set-default endpoint while the
     * loading dialog is shown. On success it reloads the list so the new default appears.
     */
    private void setDefault(final PPAddress address) {
        LoadingActivity.displayDialog(PPMyAddressesActivity.this);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        paramMap.put("address_id", address.address_id);

        HttpConnection.postData(HttpConnection.SERVER_URL
                        + HttpConnection.SET_DEFAULT_ADDRESSES_URL, paramMap,
                PPMyAddressesActivity.this,
                new HttpConnection.OnConnectionListener() {

                    @Override
                    public void onSucceed(Object result) {
                        LoadingActivity.closeDialog();
                        Toast.makeText(PPMyAddressesActivity.this, "设置默认地址成功",
                                Toast.LENGTH_LONG).show();
                        // The reload is delayed 300 ms after the success toast, not run inline in
                        // the callback.
                        ThreadUtil.runInMainThread(getMySelf(),
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        loadAgain();
                                    }
                                }, 300);
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        LoadingActivity.closeDialog();
                        // error code 99 is not shown to the user
                        if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                            Toast.makeText(
                                    PPMyAddressesActivity.this,
                                    "设置默认地址失败:" + errorMsg + "(" + errorCode + ")",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Sends the same three parameters as setDefault, but to the delete endpoint. The success and
     * failure handling, including the 300 ms reload and the suppressed sign-in-expired code, is
     * the same.
     */
    public void deleteAddress(final PPAddress address) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        paramMap.put("address_id", address.address_id);

        HttpConnection.postData(HttpConnection.SERVER_URL
                        + HttpConnection.DELETE_ADDRESSES_URL, paramMap,
                PPMyAddressesActivity.this,
                new HttpConnection.OnConnectionListener() {

                    @Override
                    public void onSucceed(Object result) {
                        LoadingActivity.closeDialog();
                        Toast.makeText(PPMyAddressesActivity.this, "删除地址成功", Toast.LENGTH_LONG)
                                .show();
                        ThreadUtil.runInMainThread(getMySelf(),
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        loadAgain();
                                    }
                                }, 300);
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        LoadingActivity.closeDialog();
                        if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                            Toast.makeText(
                                    PPMyAddressesActivity.this,
                                    "删除地址失败:" + errorMsg + "(" + errorCode + ")",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Asks NailApplication for the user's addresses, passing mReload. The result comes back
     * through the one-argument onFinish as an ArrayList of PPAddress.
     */
    @Override
    protected void requestData(int offset) {
        LoadingActivity.displayDialog(this);
        ((NailApplication) getApplication()).requestFaverAddress(mReload,
                new NailApplication.OnRequestListener() {

                    @Override
                    public void onFinish(Object result, boolean noMore) {
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onFinish(Object result) {
                        LoadingActivity.closeDialog();
                        // Enables the add button here, which ends the disabled state set in
                        // afterViews outside pick mode.
                        button.setEnabled(true);
                        ArrayList<PPAddress> items = (ArrayList<PPAddress>) result;
                        ((PPAddressAdapter) mAdapter).setJustSelect(mJustSelect);
                        mAdapter.setItems(items);
                        // An empty list shows the empty state. Otherwise mHasNoMore is set because
                        // the whole list arrives in one response and there is no further page to
                        // fetch.
                        if (items.size() == 0) {
                            finishLoadingWithEmpty();
                        } else {
                            mHasNoMore = true;
                            finishLoading();
                        }
                    }

                    @Override
                    public void onFail(Object result, int errorcode) {
                        LoadingActivity.closeDialog();
                        // A failed fetch closes the dialog and switches the list to its error
                        // state.
                        finishLoadingWithError();
                    }
                });
    }

    /**
     * Set only in afterViews, then read by the item click handler, by getAdapter and when each
     * load finishes.
     */
    private boolean mJustSelect = false;
    /**
     * Passed unchanged to requestFaverAddress on every load.
     */
    private boolean mReload = true;

    @Override
    protected PPBaseAdapter getAdapter() {
        // The adapter receives the mode as it stands when it is created; requestData sets it again
        // after each load.
        return new PPAddressAdapter(this, mJustSelect);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the add screen returns RESULT_OK with a non-null "update" extra. The
        // extra's text itself is not inspected.
        if (requestCode == Common.REQUEST_CODE_GET_ADDRESS
                && resultCode == RESULT_OK) {
            String update = data.getStringExtra("update");
            if (update != null) {
                ThreadUtil.runInMainThread(getMySelf(), new Runnable() {

                    @Override
                    public void run() {
                        loadAgain();
                    }
                }, 300);
            }
        }
    }
}
