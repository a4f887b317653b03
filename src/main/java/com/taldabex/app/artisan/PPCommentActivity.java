/*
 * Collects one review for an order and posts it: three 0–5 star sub-scores, a good/general/bad
 * verdict, a text, and up to MAX_PHOTO photos. Photo slots are the ImageView children of
 * mPhotoContainer; a slot's tag holds its chosen Bitmap, and a slot with a null tag acts as the
 * "add" button. The camera path runs takePhoto, then onActivityResult(TAKE_SMALL_PICTURE), then
 * cropImageUri, then onActivityResult(CROP_SMALL_PICTURE); the album path runs getPhoto, then
 * onActivityResult(CHOOSE_BIG_PICTURE). Both paths pass the image through one shared temp file
 * recorded in imageUri, and mCurrentButton must name the target slot before either path starts. A
 * successful post sets mDataChanged, so the following onBackPressed broadcasts a reload event and
 * returns RESULT_OK.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPCommentAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.Base64;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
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

@EActivity(R.layout.layout_activity_user_comment)
public class PPCommentActivity extends PPBaseActivity {

	@ViewById(R.id.edit_comment)
	EditText mEditComment;
	
	@ViewById(R.id.product_image)
	ImageView mProductImage;
	
	@ViewById(R.id.product_name)
	TextView mProductName;
	
	@ViewById(R.id.product_desc)
	TextView mProductDesc;
	
	@ViewById(R.id.button_add1)
	ImageView mAdd1;
		
	@ViewById(R.id.photo_container)
	LinearLayout mPhotoContainer;
	
	@ViewById(R.id.container)
	LinearLayout mContainer;
	
	/**
	 * Slot the user tapped last; onActivityResult writes the decoded bitmap into it, and deleting
	 * that slot from the container resets this to null.
	 */
	private ImageView mCurrentButton = null;
	/**
	 * Currently selected verdict button; starts as comment_good in afterViews.
	 */
	private Button mCurrentComment = null;
	
	private String mOrederID = null;
	private String mProductID = null;
	/**
	 * Verdict sent as "score": "1" good, "0" general, "-1" bad; the default matches the
	 * preselected good button.
	 */
	private String mScore = "1";
	/**
	 * Sub-scores start at 5, matching the initial description each rating row is created with;
	 * they change only when that row's listener fires.
	 */
	private int mProfScore = 5;
	private int mCommScore = 5;
	private int mPuncScore = 5;
	
	/**
	 * Set only after a successful post; read by onBackPressed.
	 */
	private boolean mDataChanged = false;
	
	/**
	 * Upper bound on slots, checked only when an empty slot would be appended after a pick.
	 */
	private static int MAX_PHOTO = 3;
	
	@AfterViews
	void afterViews() {
		
		Bundle bundle = getIntent().getExtras();
		assert(bundle != null);
		
		createRatingViews();
		// Preselecting the good button keeps the UI consistent with mScore's default of "1".
		mCurrentComment = (Button) findViewById(R.id.comment_good);
		mCurrentComment.setSelected(true);
		
		mOrederID = bundle.getString("order_id");
		mProductID = bundle.getString("product_id");
		mProductName.setText(bundle.getString("product_name"));
		mProductDesc.setText(bundle.getString("product_des"));
		ImageCacheUtil.getInstance().displayImage(mProductImage, bundle.getString("product_img_cover"), ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
		
		// Only the slot declared in the layout is wired here; slots added later get the same
		// listener in createAddPhotoView.
		mAdd1.setOnClickListener(clickPhotoButtonListener);
	}
	
	/**
	 * Builds one rating row. Its listener truncates the rating to an int, shows the matching
	 * description, and stores the value in the score field chosen by the row's title text. For
	 * example, a rating of 3.5 becomes 3, which picks the case 3 text and stores 3. A title that
	 * matches none of the three strings updates the description but stores no score.
	 */
	private View createRatingView(String title, String desc) {
		
		View view = getLayoutInflater().inflate(R.layout.layout_rating_bar, null);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		final TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(title);
		final TextView descView = (TextView) view.findViewById(R.id.desc);
		descView.setText(desc);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {				
				String text = "非常好";
				switch ((int)rating) {
				case 0:
					text = "非常差";
					break;
				case 1:
					text = "比较差";
					break;
				case 2:
					text = "还行吧";
					break;
				case 3:
					text = "一般哦";
					break;
				case 4:
					text = "比较好";
					break;
				case 5:
					text = "非常好";
					break;
				default:
					break;
				}
				
				descView.setText(text);

				// The title text is the only link between a row and its field, so these strings
				// must stay identical to those passed in createRatingViews.
				String title = titleView.getText().toString();
				if (title.equals("专业")) {
					mProfScore = (int) rating;
				} else if (title.equals("守时")) {
					mPuncScore = (int) rating;
				} else if (title.equals("沟通")) {
					mCommScore = (int) rating;
				}
			}
		});
		
		return view;
	}
	
	private void createRatingViews() {
		
		// A single 40dp-high, full-width params object is reused for all three rows.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Util.dp2px(this, 40));
		
		View rateView = createRatingView("专业", "非常好");
		mContainer.addView(rateView, lp);
		
		rateView = createRatingView("守时", "非常好");
		mContainer.addView(rateView, lp);
		
		rateView = createRatingView("沟通", "非常好");
		mContainer.addView(rateView, lp);
	}
	
	@Click({R.id.comment_good, R.id.comment_general, R.id.comment_bad})
	void onSortClickListener(View v) {
		// Tapping the already-selected verdict changes nothing.
		if (mCurrentComment != v) {
			mCurrentComment.setSelected(false);
			mCurrentComment = (Button) v;
			mCurrentComment.setSelected(true);
			
			switch (v.getId()) {
			case R.id.comment_good:
				mScore = "1";
				break;
			case R.id.comment_general:
				mScore = "0";
				break;
			case R.id.comment_bad:
				mScore = "-1";
				break;
			default:
				break;
			}
		}
	}

	
	@Click(R.id.header_right_button)
	void onClickOKListener(View v) {
		// requestData here does not read its offset; 0 only satisfies the base signature.
		if (!Util.isFastDoubleClick()) {
			requestData(0);
		}
	}
	
	/**
	 * Shared by every photo slot. An empty slot (null tag) gets three options, and a filled one
	 * gets four, with delete at index 2. Because index 2 is "cancel" for an empty slot, the delete
	 * branch re-checks the tag, so cancelling on an empty slot does nothing.
	 */
	private View.OnClickListener clickPhotoButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			if (!Util.isFastDoubleClick()) {
				
				mCurrentButton = (ImageView) v;
				
				CharSequence[] items = null;
				
				if (null == mCurrentButton.getTag()) {
					items = new CharSequence[] { "拍照", "从相片中选择", "取消" };
				} else {
					items = new CharSequence[] { "拍照", "从相片中选择", "删除", "取消" };
				}
				
				AlertDialog.Builder photoSourceChoser = new AlertDialog.Builder(
						getMySelf());
				photoSourceChoser.setItems(items,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								if (which == 0) { // 拍照
									takePhoto();
								} else if (which == 1) {
									getPhoto();
								} else if (which == 2) {
									if (null != mCurrentButton.getTag()) {
										mCurrentButton.setImageResource(R.drawable.comment_add_pic);
										mCurrentButton.setTag(null);
										
										// With other slots present, the cleared slot is removed
										// outright; if it is the only slot, it stays behind, reset
										// as an empty add button.
										if (mPhotoContainer.getChildCount() > 1)
										{
											mCurrentButton.setVisibility(View.GONE);
											mPhotoContainer.removeView(mCurrentButton);
											mCurrentButton = null;
										}

										// If every remaining slot holds a photo, nothing is left
										// to tap for adding, so an empty slot is appended. For
										// example, with three filled slots, deleting one leaves 2
										// tagged of 2 children, 2 == 2, and a new empty slot is
										// added.
										if (getSelectedImageNumber() == mPhotoContainer
												.getChildCount()) {

											ImageView button = createAddPhotoView();

											LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
													Util.dp2px(getMySelf(), 50),
													Util.dp2px(getMySelf(), 50));
											lp.setMargins(
													Util.dp2px(getMySelf(), 16),
													0, 0, 0);
											mPhotoContainer.addView(button, lp);
										}
									}
								}
							}
						});

				photoSourceChoser.show();
			}
		}
	};
	
	/**
	 * Creates an empty 50dp slot; a null tag marks it as empty, and it shares the same click
	 * listener.
	 */
	private ImageView createAddPhotoView() {
		ImageView button = new ImageView(this);
		button.setImageDrawable(getResources().getDrawable(
				R.drawable.comment_add_pic));
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(clickPhotoButtonListener);

		return button;
	}
	
	/**
	 * Counts slots whose tag is non-null; a result equal to the child count means there is no
	 * empty slot.
	 */
	private int getSelectedImageNumber() {
		
		int number = 0;
		
		int count = mPhotoContainer.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View view = mPhotoContainer.getChildAt(i);
			
			if (null != view.getTag()) {
				number++;
			}
		}
		
		return number;
	}
	

	@Override
	protected PPBaseAdapter getAdapter() {
		
		return new PPCommentAdapter(this);
	}

	/**
	 * An empty comment only shows a dialog and sends nothing. Otherwise the scores, the verdict,
	 * every slot's photo and the user credentials are posted in one form.
	 */
	@Override
	protected void requestData(int offset) {
		
		String comment = mEditComment.getText().toString();
		if (TextUtils.isEmpty(comment)) {
			Util.displayDialog("提示", "评论内容不能为空!", this);
		} else {
			LoadingActivity.displayDialog(this);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("order_id", mOrederID);
			params.put("content", comment);
			params.put("professional", ""+mProfScore);
			params.put("communication", ""+mCommScore);
			params.put("punctuality", ""+mPuncScore);			
			params.put("score", mScore);

			// Photo keys come from slot position plus one, not from a running photo count. With
			// photos in slots 0 and 1 they are photo_1 and photo_2, and the number of any empty
			// slot is skipped.
			for (int i = 0; i < mPhotoContainer.getChildCount(); i++) {
				ImageView child = (ImageView) mPhotoContainer.getChildAt(i);
				if (null != child.getTag()) {
					// The tag holds the Bitmap set in onActivityResult; it is turned into image
					// bytes and sent as Base64 text.
					Bitmap b = (Bitmap) child.getTag();
					byte[] picData = ImageUtil.getBitmapByte(b);
					String photoB64Str = Base64.encode(picData);
					params.put("photo_"+(i+1), photoB64Str);
				}
			}
			
			params.put("user_id", Common.gUser.user_id);
			params.put("token", Common.gUser.token);
			HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ADD_COMMENT_URL, params, this,
					new HttpConnection.OnConnectionListener() {

						@Override
						public void onSucceed(Object result) {
							
							LoadingActivity.closeDialog();
							
							Toast.makeText(PPCommentActivity.this, "评论成功",
									Toast.LENGTH_LONG).show();
							
							// The flag must be set before onBackPressed so the reload event and
							// RESULT_OK are issued.
							mDataChanged = true;
							
							onBackPressed();
						}

						@Override
						public void onFail(String msg, int errorCode) {
							
							LoadingActivity.closeDialog();
							
							// The expired-sign-in code gets no toast; every other failure shows
							// the message and code.
							if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
								Toast.makeText(PPCommentActivity.this,
										"评论失败:" + msg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
						}
					});

		}
		
	}
	
	/**
	 * Last decoded image; the same object is stored as the slot's tag and sent by requestData.
	 */
	private Bitmap mSelectedLogo = null;
	/**
	 * Asks the camera to write into the shared temp file; imageUri keeps that location for the
	 * crop step that TAKE_SMALL_PICTURE triggers.
	 */
	private void takePhoto() {
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		File file = new File(Environment.getExternalStorageDirectory(),
				"avater.jpg");
		imageUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, TAKE_SMALL_PICTURE);
		
	}

	/**
	 * Asks the picker to crop to a CROP_SIZE square and write into the same temp file, so the
	 * result can be decoded straight from imageUri.
	 */
	private void getPhoto() {
		
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
		
		File file = new File(Environment.getExternalStorageDirectory(),
				"avater.jpg");
		imageUri = Uri.fromFile(file);
		
		openAlbumIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		
		openAlbumIntent.setType("image/*");
		openAlbumIntent.putExtra("crop", "true");
		
		openAlbumIntent.putExtra("aspectX", 1);
		openAlbumIntent.putExtra("aspectY", 1);
		
		openAlbumIntent.putExtra("outputX", CROP_SIZE);
		openAlbumIntent.putExtra("outputY", CROP_SIZE);
		
		openAlbumIntent.putExtra("scale", true);
		
		openAlbumIntent.putExtra("return-data", false);
		openAlbumIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		openAlbumIntent.putExtra("noFaceDetection", true);
		
		startActivityForResult(openAlbumIntent, CHOOSE_BIG_PICTURE);
	}

	/**
	 * Uses the same uri as input and output, so the crop overwrites the captured photo in place
	 * before CROP_SMALL_PICTURE decodes it.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * Any failure returns null, which callers treat as "no image" and leave the slot unchanged.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(
					getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Deleting the temp file after each decode or cancel keeps a stale image from being decoded by
	 * a later request.
	 */
	private void clearCache() {
		File tempFile = new File(Environment.getExternalStorageDirectory(),
				"avater.jpg");
		if (tempFile.exists())
			tempFile.delete();
	}

	private Uri imageUri;

	/**
	 * Request codes routed in onActivityResult; CROP_SIZE is the square edge requested from the
	 * camera and cropper.
	 */
	private final int TAKE_SMALL_PICTURE = 2;
	private final int CROP_SMALL_PICTURE = 3;
	private final int CHOOSE_BIG_PICTURE = 5;
	private final int CROP_SIZE = 500;

	
	/**
	 * Only after a successful post: broadcasts a reload event and reports RESULT_OK to the hosting
	 * parent activity if there is one, else to itself.
	 */
	@Override
	public void onBackPressed() {
		if (mDataChanged) {
			// let user page refresh
			PPReloadUserPointEvent reload = new PPReloadUserPointEvent();
	    	PPBusProvider.getInstance().post(reload);
			
			if (null == this.getParent()) {
				setResult(RESULT_OK, null);
			} else {
				this.getParent().setResult(RESULT_OK, null);
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any non-OK result, such as a cancel, removes the temp file and leaves the target slot
		// untouched.
		if (resultCode != RESULT_OK) {
			clearCache();
			return;
		}
		switch (requestCode) {
		case TAKE_SMALL_PICTURE:
			
			try {
				// The crop runs only when takePhoto has recorded the temp file location.
				if (imageUri != null) {
					cropImageUri(imageUri, CROP_SIZE, CROP_SIZE,
							CROP_SMALL_PICTURE);
				}
				
			} catch (Exception ex) {
				Toast.makeText(this, "无法裁剪照片", Toast.LENGTH_SHORT).show();
			}
			break;
		case CROP_SMALL_PICTURE:
			try {
				if (imageUri != null) {
					mSelectedLogo = decodeUriAsBitmap(imageUri);
					if (mSelectedLogo != null) {
						mCurrentButton.setImageBitmap(mSelectedLogo);
						mCurrentButton.setTag(mSelectedLogo);
					}
					clearCache();

					// A new empty slot is added only when all slots are filled and fewer than
					// MAX_PHOTO exist. With 2 filled slots, 2 == 2 and 2 < 3, so a third is added;
					// with 3 filled, no slot is added.
					if (getSelectedImageNumber() == mPhotoContainer.getChildCount() && mPhotoContainer.getChildCount() < MAX_PHOTO) {
						ImageView button = createAddPhotoView();

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								Util.dp2px(this, 50), Util.dp2px(this, 50));
						lp.setMargins(Util.dp2px(this, 16), 0, 0, 0);
						mPhotoContainer.addView(button, lp);
					}
				}
				
			} catch (Exception ex) {
				// ignored
			}
			
			break;
			
		case CHOOSE_BIG_PICTURE:
			try {
				if (imageUri != null) {	
				
					// The cropped temp file is tried first; the picker's returned uri is the
					// fallback.
					mSelectedLogo = decodeUriAsBitmap(imageUri);
					// A picker that ignores the crop and output extras hands back the picked image's address.
					if (mSelectedLogo == null && data != null && data.getData() != null)
						mSelectedLogo = decodeUriAsBitmap(data.getData());
					if (mSelectedLogo != null) {
						mCurrentButton.setImageBitmap(mSelectedLogo);
						mCurrentButton.setTag(mSelectedLogo);
					}
					clearCache();
	
					if (getSelectedImageNumber() == mPhotoContainer.getChildCount() && mPhotoContainer.getChildCount() < MAX_PHOTO) {
						ImageView button = createAddPhotoView();
	
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								Util.dp2px(this, 50), Util.dp2px(this, 50));
						lp.setMargins(Util.dp2px(this, 16), 0, 0, 0);
						mPhotoContainer.addView(button, lp);
					}
					}
			} catch (Exception ex) {
				// ignored
			}

			break;			
		default:
			break;
		}
	}
}
