/*
 * Shows an artisan's identity-verification details. afterViews reads the serialized "nail" map
 * from the launching intent into mDetail and calls requestData(0), which posts that map's
 * artisan_id to the certificate endpoint. On a non-empty reply, the success callback stores the
 * map in mAutheDetail and calls fillContent. fillContent writes the name and ID number from the
 * reply's "i" sub-map into the text views and reveals pass marks. mDetail must be set before
 * requestData runs, and fillContent depends on the callback having set mAutheDetail first.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_safe_authen)
public class PPSafeAuthenActivity extends PPBaseActivity {
    @ViewById(R.id.id_name)
    TextView mIDName;
    @ViewById(R.id.id_number)
    TextView mIDNumber;
    @ViewById(R.id.authen_i_pass)
    ImageView mPass1;
    @ViewById(R.id.authen_i_pass1)
    ImageView mPass2;
    @ViewById(R.id.authen_i_pass2)
    ImageView mPass3;

    private HashMap<String, Object> mDetail = null;    // 美甲师详情信息
    private HashMap<String, Object> mAutheDetail = null;    // 信息认证信息

    @AfterViews
    void afterViews() {
        Bundle extra = getIntent().getExtras();
        assert extra != null;
        // The "nail" extra must be a HashMap holding an "artisan_id" string, which requestData
        // reads right after.
        mDetail = (HashMap<String, Object>) extra.getSerializable("nail");
        requestData(0);
    }

    /**
     * 填充界面
     */
    private void fillContent() {
        // instanceof is false for a missing or null "i" entry, so a reply without it leaves the
        // views untouched.
        if(mAutheDetail.get("i") instanceof HashMap<?, ?>){
            @SuppressWarnings("unchecked")
            HashMap<String, String> autheI = (HashMap<String, String>) mAutheDetail.get("i");
            if(autheI != null){
                String id_name = autheI.get("id_name");
                String id_number = autheI.get("id_number");
                mIDName.setText(id_name);
                mIDNumber.setText(id_number);
                // With an ID number, the second and third marks show, and the first shows only if
                // the name is also non-empty; with no ID number, no mark is shown even when a name
                // exists.
                if(!TextUtils.isEmpty(id_number)) {
                    if(!TextUtils.isEmpty(id_name)) {
                        mPass1.setVisibility(View.VISIBLE);
                    }
                    mPass2.setVisibility(View.VISIBLE);
                    mPass3.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void requestData(int pageIndex) {
        LoadingActivity.displayDialog(this);

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The cast requires artisan_id to be stored as a String in the extra map; any other type
        // throws ClassCastException here.
        paramMap.put("artisan_id", (String) mDetail.get("artisan_id"));
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_NAIL_CETIFICATE_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object data) {
                LoadingActivity.closeDialog();

                if (data != null && "" != data) {
                    // The reply must be a HashMap; any other non-null type throws
                    // ClassCastException inside this callback.
                    mAutheDetail = (HashMap<String, Object>) data;
                    fillContent();
                }
            }

            @Override
            public void onFail(String errorMsg, int errorCode) {
                LoadingActivity.closeDialog();
                // A failure only closes the dialog and toasts the error with its code; the views
                // keep their layout defaults.
                Toast.makeText(getMySelf(), errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
            }
        });
    }
}
