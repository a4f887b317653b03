/*
 * List adapter that renders PPComment rows: avatar, mobile number as the user name, text, time, a
 * rating label with icon, and up to three photos. Rows are inflated only when none is recycled,
 * with their views, corner radii and photo click listener set up once and cached in a ViewHolder
 * stored as the row tag. Images load through ImageCacheUtil, and each image view's tag holds the
 * URL it last loaded, so a recycled row skips reloading the same picture. Tapping a photo opens it
 * full screen through ImageUtil.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class PPCommentAdapter extends PPBaseAdapter {

	private LayoutInflater mInflater = null;
	private final Context mContext;

	private ArrayList<PPComment> mItems = null;

	public PPCommentAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void setItems(ArrayList commnets) {
		mItems = commnets;
		this.notifyDataSetChanged();
	}

	@Override
	public ArrayList getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the single comment layout, so any recycled view can be reused for any
		// position.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell comments apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_listview_item_comment, parent, false);

			holder.mUserLogo = (RoundImageView)convertView.findViewById(R.id.user_logo);
			holder.mUsername = (TextView) convertView.findViewById(R.id.user_name);
			holder.mCommentDesc = (TextView) convertView.findViewById(R.id.comment_desc);
			holder.mCommentTime = (TextView) convertView.findViewById(R.id.comment_time);
			holder.mcCmmentRate = (TextView) convertView.findViewById(R.id.comment_rate);
			holder.mGasLine = convertView.findViewById(R.id.gas_line);
			holder.mDescImagesContrainer = convertView.findViewById(R.id.images_container);
			holder.mDescImage1 = (RoundImageView) convertView.findViewById(R.id.comment_image1);
			holder.mDescImage2 = (RoundImageView) convertView.findViewById(R.id.comment_image2);
			holder.mDescImage3 = (RoundImageView) convertView.findViewById(R.id.comment_image3);

			convertView.setTag(holder);
			// Radii are set once at inflation because recycled rows keep them: 50 dp for the
			// avatar and 4 dp for each photo.
			holder.mUserLogo.setRectAdius(Util.dp2px(mContext, 50));
			holder.mDescImage1.setRectAdius(Util.dp2px(mContext, 4));
			holder.mDescImage2.setRectAdius(Util.dp2px(mContext, 4));
			holder.mDescImage3.setRectAdius(Util.dp2px(mContext, 4));

			holder.setClickListener();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PPComment comment = mItems.get(position);
		// avatar must be non-null, since equals is called on it; an equal tag means this row
		// already shows that avatar.
		if (!comment.avatar.equals(holder.mUserLogo.getTag())) {
			holder.mUserLogo.setTag(comment.avatar);
			ImageCacheUtil.getInstance().displayImage(
					holder.mUserLogo,
					comment.avatar,
					ImageCacheUtil.getInstance().getDisplayConfig(
							R.drawable.default_avatar,
							R.drawable.default_avatar,
							R.drawable.default_avatar));
		}

		holder.mUsername.setText(comment.mobile);
		holder.mCommentDesc.setText(comment.content);
		holder.mCommentTime.setText(comment.created_ts);
		// The good icon is the default; scores 1, 0 and -1 pick good, general and bad, and any
		// other score keeps the good icon and leaves the label text unchanged.
		int res_id = R.drawable.comment_good;
		// score must be a numeric string, or parseInt throws.
		int rate = Integer.parseInt(comment.score);
		if (rate == 1) {
			holder.mcCmmentRate.setText("好评");
		} else if (rate == 0) {
			res_id = R.drawable.comment_general;
			holder.mcCmmentRate.setText("中评");
		} else if (rate == -1) {
			res_id = R.drawable.comment_bad;
			holder.mcCmmentRate.setText("差评");
		}

		Drawable drawable = mContext.getResources().getDrawable(res_id);
		// setCompoundDrawables draws with the bounds as given, so they are set to the drawable's
		// own size first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		holder.mcCmmentRate.setCompoundDrawablePadding(Util.dp2px(mContext, 5));
		holder.mcCmmentRate.setCompoundDrawables(drawable, null, null, null);

		// A null or empty photo list hides the separator and the image container.
		if (comment.photos == null || comment.photos.isEmpty()) {
			holder.mGasLine.setVisibility(View.GONE);
			holder.mDescImagesContrainer.setVisibility(View.GONE);
		} else {
			holder.mGasLine.setVisibility(View.VISIBLE);
			holder.mDescImagesContrainer.setVisibility(View.VISIBLE);

			// At most three photos are shown; for example, five photos fill the three slots with
			// photos 0 to 2 and the rest are not displayed.
			if (comment.photos.size() == 1) {
				holder.mDescImage1.setVisibility(View.VISIBLE);
				holder.mDescImage2.setVisibility(View.GONE);
				holder.mDescImage3.setVisibility(View.GONE);

				setImageCallback(holder.mDescImage1, comment.photos.get(0));
			} else if (comment.photos.size() == 2) {
				holder.mDescImage1.setVisibility(View.VISIBLE);
				holder.mDescImage2.setVisibility(View.VISIBLE);
				holder.mDescImage3.setVisibility(View.GONE);

				setImageCallback(holder.mDescImage1, comment.photos.get(0));
				setImageCallback(holder.mDescImage2, comment.photos.get(1));
			} else if (comment.photos.size() >= 3) {
				holder.mDescImage1.setVisibility(View.VISIBLE);
				holder.mDescImage2.setVisibility(View.VISIBLE);
				holder.mDescImage3.setVisibility(View.VISIBLE);

				setImageCallback(holder.mDescImage1, comment.photos.get(0));
				setImageCallback(holder.mDescImage2, comment.photos.get(1));
				setImageCallback(holder.mDescImage3, comment.photos.get(2));
			}
		}

		return convertView;
	}

	/**
	 * Loads imgSrc without scaling unless the view's tag already equals it; imgSrc must be
	 * non-null.
	 */
	private void setImageCallback(ImageView view, String imgSrc) {
		if (!imgSrc.equals(view.getTag())) {
			view.setTag(imgSrc);
			DisplayImageOptions options = ImageCacheUtil.getInstance().getNoneScaleDisplayConfig();
			ImageCacheUtil.getInstance().displayImage(view, imgSrc, options);
		}
	}

	class ViewHolder {
		RoundImageView mUserLogo;
		TextView mUsername;
		TextView mCommentDesc;
		TextView mCommentTime;
		TextView mcCmmentRate;
		View mGasLine;
		View mDescImagesContrainer;
		RoundImageView mDescImage1;
		RoundImageView mDescImage2;
		RoundImageView mDescImage3;

		/**
		 * One listener per holder serves all three photos, using the tapped view itself as the
		 * image to enlarge.
		 */
		private View.OnClickListener mListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) v;
				ImageUtil.showImageFullscreen(view, mContext);
			}
		};

		public void setClickListener() {
			if (mDescImage1 != null) {
				mDescImage1.setOnClickListener(mListener);
				mDescImage2.setOnClickListener(mListener);
				mDescImage3.setOnClickListener(mListener);
			}
		}
	}

}
