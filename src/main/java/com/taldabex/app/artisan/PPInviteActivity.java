/*
 * Shows the user's invite code as selectable text and as a QR code encoding
 * PPMyQRCodeActivity.SHARE_URL plus the code, and shares that same link from a picker. The share
 * helper created in afterviews is unregistered in onDestroy. Both picker types that share pass the
 * same title, text, icon thumbnail and link, differing only in the final flag; "sina" does
 * nothing.
 */
package com.taldabex.app.artisan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.PPsharePicker;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.wxapi.WeixinHelper;
import com.zbar.lib.encode.EncodingHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_invite)
public class PPInviteActivity extends PPBaseActivity {
	@ViewById(R.id.imageview_qrcode)
	ImageView mImageViewQRcode;
	@ViewById(R.id.textview_invite_code)
	TextView mTextViewQRcode;

	private WeixinHelper mWeixinHelper = null;
	@AfterViews
	void afterviews() {
		mWeixinHelper = new WeixinHelper(this);

		try {
			String url = PPMyQRCodeActivity.SHARE_URL + Common.gUser.invite_code;
			// The QR side is 195dp converted to pixels; on WriterException the image stays empty
			// but the code text is still set.
			mQRBitmap = EncodingHandler.createQRCode(url, Util.dp2px(this, 195f));
			mImageViewQRcode.setImageBitmap(mQRBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		mTextViewQRcode.setTextIsSelectable(true);
		mTextViewQRcode.setText("优惠码：" + Common.gUser.invite_code);
	}
	
	private Bitmap mQRBitmap = null;
	@Override
	public void onDestroy(){
		// mWeixinHelper is assigned in afterviews, and that assignment is relied on here.
		mWeixinHelper.unregWeixin();
		super.onDestroy();
	}
	@Click({ R.id.button_share })
	void onButtonClickListener(View view) {
		if( Util.isFastDoubleClick() == false ) {
			int i = view.getId();
			switch (i) {
			case R.id.button_share:
				clickShare();
				break;
			default:
				break;
			}
		}
	}
	private void clickShare() {
		// With no signed-in user, tapping share does nothing.
		if (Common.gUser != null) {
			PPsharePicker picker = new PPsharePicker();
			picker.displayAlert(getMySelf(), new PPsharePicker.OnSelectedListener(){
				@Override
				public void onSelected(String type) {	
					// The app icon's bytes serve as the shared thumbnail.
					BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
					Bitmap bitmap = bitmapDrawable.getBitmap();
					byte[] bitmapdata = ImageUtil.getBitmapByte(bitmap);
					String desc = "好友送来100元现金券，点击注册，28元起即可预约顶级美甲美睫上门服务。顶级技师和化妆品，让您美丽更多！";
					String title = "100元现金券在等您，最低28元享受高端上门美妆服务";
					if( "weixin_friend".equals(type)) {
						// If the client is not installed, a dialog is shown instead of sharing.
						if (mWeixinHelper.checkInstall()) {
							mWeixinHelper.shareToWeiXin(title, desc, bitmapdata, PPMyQRCodeActivity.SHARE_URL + Common.gUser.invite_code,true);
						} else {
							Util.displayDialog("提示", "请安装微信客户端", getMySelf());
						}
					} else if("weixin_cycle".equals(type)) {
						if (mWeixinHelper.checkInstall()) {
							mWeixinHelper.shareToWeiXin(title, desc, bitmapdata, PPMyQRCodeActivity.SHARE_URL + Common.gUser.invite_code,false);
						} else {
							Util.displayDialog("提示", "请安装微信客户端", getMySelf());
						}
					}else if( "sina".equals(type)) {
					}
				}
			});
		}
	}
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}
	@Override
	protected void requestData(int index) {
	}
}
