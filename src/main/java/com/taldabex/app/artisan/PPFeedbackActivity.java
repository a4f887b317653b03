/*
 * Collects a feedback message plus up to MAX_PHOTO square images and posts them to the feedback
 * endpoint. Photo slots are ImageViews in mPhotoContainer: a slot's tag holds its Bitmap, and a
 * null tag marks an empty "add" slot. Tapping a slot stores it in mCurrentButton and offers
 * camera, gallery or delete. Camera results go through a separate crop step, and both flows end in
 * onActivityResult, which puts the bitmap on the remembered slot and may append a new empty slot.
 * The shared file feedback.jpg on external storage carries the image between the external
 * activities and is deleted after each result.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPImageView;
import com.taldabex.app.artisan.util.Base64;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserPointEvent;

import java.io.File;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_feedback)
public class PPFeedbackActivity extends PPBaseActivity {
	@ViewById(R.id.feedback_img)
	PPImageView mFeedbackImage;
	@ViewById(R.id.feedback_content)
	TextView mFeedbackContent;
	@ViewById(R.id.button_submit)
	TextView mButtonSubmit;
	@ViewById(R.id.photo_container)
	LinearLayout mPhotoContainer;

	/**
	 * Cap on slots: the result handlers append a new empty slot only while the child count is
	 * below this, so with 3 the container ends up with at most 3 photo views.
	 */
	private static int MAX_PHOTO = 3;
	@AfterViews
	void afterViews() {
		// Only the layout's initial slot is wired here; slots added later get the same listener in
		// createAddPhotoView.
		mFeedbackImage.setOnClickListener(clickPhotoButtonListener);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Click({ R.id.button_submit })
	void onButtonClickListener(View view) {
		int i = view.getId();
		switch (i) {
		case R.id.button_submit:
			submit();
			break;
		default:
			break;
		}
	}
	private void submit() {
		String content = mFeedbackContent.getText().toString();
		// Empty text blocks submission with a toast, even when photos are attached.
		if ( TextUtils.isEmpty(content)) {
			Toast.makeText(getMySelf(), "亲，反馈内容不能为空喔～", Toast.LENGTH_LONG).show();
		} else {
			LoadingActivity.displayDialog(this);
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
			paramMap.put("content", content);
			// Parameter names follow child position, not the count of photos. For example, the
			// slot at index 0 becomes photo_1, and a trailing empty slot adds nothing.
			for( int i = 0 ; i < mPhotoContainer.getChildCount() ; i ++ ) {
				ImageView button = (ImageView) mPhotoContainer.getChildAt(i);
				// Every child is cast to ImageView; a non-null tag is the Bitmap stored after a
				// successful pick.
				if( button.getTag() != null ) {
					Bitmap bitmap = (Bitmap) button.getTag();
					byte[] bytes = ImageUtil.getBitmapByte(bitmap);
					String bitmapStr = Base64.encode(bytes);
					paramMap.put("photo_" + (i + 1), bitmapStr);
				}
			}
			
			HttpConnection.postData(HttpConnection.SERVER_URL
					+ HttpConnection.FEEDBACK_URL, paramMap, this,
					new HttpConnection.OnConnectionListener() {
						@Override
						public void onSucceed(Object result) {
							// The loading dialog opened before the request is closed first on both
							// the success and failure paths.
							LoadingActivity.closeDialog();
							Toast.makeText(getMySelf(), "提交反馈成功", Toast.LENGTH_LONG).show();
							// Posts a reload event on the bus so subscribers refresh the user's
							// points, then leaves the screen.
							PPReloadUserPointEvent event = new PPReloadUserPointEvent();
							PPBusProvider.getInstance().post(event);
							onBackPressed();
						}

						@Override
						public void onFail(String s, int code) {
							LoadingActivity.closeDialog();
							// Failures show the message with its code appended, except the expired
							// sign-in code, which gets no toast here.
							if( code != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
								Toast.makeText(getMySelf(), s + "(" + code + ")", Toast.LENGTH_LONG).show();
						}
					});
		}
	}
	/**
	 * Slot that opened the menu; onActivityResult writes the picked image into it, so it must
	 * still refer to a slot when the result arrives.
	 */
	private ImageView mCurrentButton = null;
	private View.OnClickListener clickPhotoButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( Util.isFastDoubleClick() == false ) {
				mCurrentButton = (ImageView)v;
				
				CharSequence[] menus = null;
				// Indices 0 and 1 mean the same in both menus. Index 2 is delete only for a filled
				// slot; for an empty slot it is cancel, which the tag check in the handler filters
				// out.
				if( mCurrentButton.getTag() == null ) {
					menus = new CharSequence[]{"拍照", "从相片中选择", "取消"}; 
				} else {
					menus = new CharSequence[]{"拍照", "从相片中选择", "删除","取消"}; 
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getMySelf());
				builder.setItems(menus, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();  
						if( which == 0 ) {
							takePhoto();
						} else if( which == 1 ) {
							getPhoto();
						} else if( which == 2 && mCurrentButton.getTag() != null) {
							// Resets the slot to the placeholder and clears its bitmap tag.
							mCurrentButton.setImageResource(R.drawable.icon_feekbook_img);
							mCurrentButton.setTag(null);
							// With more than one slot, the cleared slot is removed outright; a
							// lone slot is kept as the empty slot.
							if( mPhotoContainer.getChildCount() > 1 ) {
								mCurrentButton.setVisibility(View.GONE);
								mPhotoContainer.removeView(mCurrentButton);
								mCurrentButton = null;
							}
							// If every remaining slot is still filled, an empty slot is appended
							// so the user can add again. For example, deleting one of 3 filled
							// slots leaves 2 filled of 2 children, so a third, empty slot is
							// added.
							if( getSelectedImageNumber() == mPhotoContainer.getChildCount() ) {
								ImageView button = createAddPhotoView();
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										Util.dp2px(getMySelf(), 80f),
										Util.dp2px(getMySelf(), 80f));
								layoutParams.setMargins(Util.dp2px(getMySelf(), 18f), 0, 0, 0);
								mPhotoContainer.addView(button , layoutParams);		
							}							
						}
					}
				});
				builder.show();
			}
		}
	};
	private Bitmap mSelectedLogo = null;

	/**
	 * Builds an empty slot with the placeholder and the shared listener; callers add it at 80dp
	 * square with an 18dp left margin.
	 */
	private ImageView createAddPhotoView() {
		PPImageView button = new PPImageView(this);
		button.setImageDrawable(getResources().getDrawable(R.drawable.icon_feekbook_img));
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(clickPhotoButtonListener);
		return button;
	}
	/**
	 * Counts tagged slots; a result equal to the child count means no empty slot is left.
	 */
	private int getSelectedImageNumber() {
		int number = 0;
		int size = mPhotoContainer.getChildCount();
		for( int i = 0 ; i < size ; i++ ) {
			View view = mPhotoContainer.getChildAt(i);
			if( view.getTag() != null) {
				++number;
			}
		}
		return number;
	}
	/**
	 * Request codes that route results in onActivityResult; CROP_SIZE is the square side in pixels
	 * requested from the camera and crop steps.
	 */
	private final int TAKE_SMALL_PICTURE = 2;
	private final int CROP_SMALL_PICTURE = 3;
	private final int CHOOSE_BIG_PICTURE = 5;
	private final int CROP_SIZE = 500;
	private Uri imageUri;

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 将保存图片的路径作为Intent的Extra传递进去
		File photo = new File(Environment.getExternalStorageDirectory(), "feedback.jpg");
		// Kept in a field so onActivityResult can read the same file after the external activity
		// returns.
		imageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		// 以下是设置图片的长宽比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		// The result arrives as TAKE_SMALL_PICTURE, which then starts a crop on the same file.
		startActivityForResult(intent, TAKE_SMALL_PICTURE);
	}

	/**
	 * Gallery pick with crop extras asking for a square CROP_SIZE image written to feedback.jpg;
	 * its result is decoded directly under CHOOSE_BIG_PICTURE without a separate crop step.
	 */
	private void getPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// 将保存图片的路径作为Intent的Extra传递进去
		File photo = new File(Environment.getExternalStorageDirectory(), "feedback.jpg");
		imageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		intent.setType("image/*");
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
	}

	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// The input and output URI are the same, so the crop overwrites feedback.jpg in place.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Returns null on any failure, such as a missing file; callers treat null as "no image" and
	 * leave the slot unchanged.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					uri);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	private void clearCache() {
		File photo = new File(Environment.getExternalStorageDirectory(), "feedback.jpg");
		if (photo.exists()) {
			photo.delete();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step deletes the temporary file and leaves the slots as they were.
		if (resultCode != RESULT_OK) {
			clearCache();
		} else {
			switch (requestCode) {
			case TAKE_SMALL_PICTURE:
				try {
					if (null != imageUri) {
						// Sends the camera photo to the crop step; its result returns as
						// CROP_SMALL_PICTURE.
						cropImageUri(imageUri, CROP_SIZE, CROP_SIZE,
								CROP_SMALL_PICTURE);
					}
				} catch (Exception e) {
				}
				break;
			case CROP_SMALL_PICTURE:
				// Exceptions are swallowed, so a failing result leaves the screen unchanged.
				try {
					if (null != imageUri) {					
						mSelectedLogo = decodeUriAsBitmap(imageUri);
						if( mSelectedLogo != null ) {
							// Only a decoded bitmap replaces the slot's content; the temporary
							// file is deleted either way.
							mCurrentButton.setImageBitmap(mSelectedLogo); 
							mCurrentButton.setTag(mSelectedLogo);
						}
						clearCache();		
						// Appends an empty slot only when all slots are filled and the cap is not
						// reached. For example, 2 filled of 2 children with 2 < 3 adds a third
						// slot; 3 filled of 3 adds none.
						if( getSelectedImageNumber() == mPhotoContainer.getChildCount() && mPhotoContainer.getChildCount() < MAX_PHOTO ) {
							ImageView button = createAddPhotoView();
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									Util.dp2px(this, 80f),
									Util.dp2px(this, 80f));
							layoutParams.setMargins(Util.dp2px(this, 18f), 0, 0, 0);
							mPhotoContainer.addView(button , layoutParams);		
						}				
					}
				} catch (Exception e) {
				}
				break;
			case CHOOSE_BIG_PICTURE:
				try {
					if (null != imageUri) {					
						// First tries the output file requested from the picker.
						mSelectedLogo = decodeUriAsBitmap(imageUri);
						// A picker that ignores the crop and output extras hands back the picked image's address.
						if (mSelectedLogo == null && data != null && data.getData() != null)
							mSelectedLogo = decodeUriAsBitmap(data.getData());
						if( mSelectedLogo != null ) {
							mCurrentButton.setImageBitmap(mSelectedLogo); 
							mCurrentButton.setTag(mSelectedLogo);
						}
						clearCache();		
						// Same append rule as the crop branch: all slots filled and fewer than
						// MAX_PHOTO children.
						if( getSelectedImageNumber() == mPhotoContainer.getChildCount() && mPhotoContainer.getChildCount() < MAX_PHOTO ) {
							ImageView button = createAddPhotoView();
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									Util.dp2px(this, 80f),
									Util.dp2px(this, 80f));
							layoutParams.setMargins(Util.dp2px(this, 18f), 0, 0, 0);
							mPhotoContainer.addView(button , layoutParams);		
						}				
					}
				} catch (Exception e) {
				}
				break;
			}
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
