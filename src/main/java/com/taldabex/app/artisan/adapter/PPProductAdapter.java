/*
 * Binds PPProduct items to grid cells, caching each cell's views in a ViewHolder, and reacts when
 * a product is chosen. A choice reaches showDetail either from the grid item-click listener
 * installed by the constructor when a LoadMoreGridView is given, or from each cell's touch
 * listener on ACTION_UP. showDetail hands the product to an OnProductClickListener if one is set;
 * otherwise it starts PPArtistDetailActivity_ with the current activity's extras plus product_id
 * and applies a zoom transition.
 */
package com.taldabex.app.artisan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taldabex.app.artisan.PPArtistDetailActivity_;
import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.ui.LoadMoreGridView;
import com.taldabex.app.artisan.ui.PPImageView;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.RandomHelper;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PPProductAdapter extends PPBaseAdapter {

    private Context                 mContext = null;
    private LayoutInflater          mInflater = null;
    private ArrayList<PPProduct>    mItems = null;
    private LoadMoreGridView        mListView;
    /**
     * Colour strings from a resource array, parsed with Color.parseColor when a cell is first
     * inflated.
     */
    private String[]                mRandomColors = null;
    private OnProductClickListener mListener;

    public OnProductClickListener getListener() {
        return mListener;
    }

    public void setListener(OnProductClickListener mListener) {
        this.mListener = mListener;
    }

    public PPProductAdapter(Context context, LoadMoreGridView listView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRandomColors = context.getResources().getStringArray(R.array.product_random_colors);

        // Without a grid view no item-click listener is installed, so selection then comes only
        // from the cells' touch listeners.
        if (listView != null) {
            mListView = listView;
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    int realPosition = position;
                    if(mListView.getHeaderViewCount() != 0) {
                        // With headers the position is shifted by the header count plus one, e.g.
                        // one header and position 3 give index 1; the size check drops positions
                        // past the last product.
                        realPosition = position - mListView.getHeaderViewCount() - 1;
                    }
                    if (realPosition < mItems.size()) {
                        final PPProduct product = mItems.get(realPosition);
                        showDetail(product);
                    }
                }
            });
        }
    }

    public PPProductAdapter(Context context) {
        this(context, null);
    }

    /**
     * The listener takes priority; the activity launch path runs only when none is set.
     */
    protected void showDetail(PPProduct product) {
        if (mListener != null) {
            mListener.click(product);
        } else {
            Intent i = new Intent(mContext, PPArtistDetailActivity_.class);
            Bundle extra = new Bundle();
            if (mContext instanceof Activity) {
                Bundle oriExtra = ((Activity)mContext).getIntent().getExtras();
                if (oriExtra != null) {
                    // The launching activity's extras are copied first so product_id, written
                    // after, overrides any existing value.
                    extra.putAll(oriExtra);
                }
            }
            extra.putString("product_id", product.product_id);
            i.putExtras(extra);
            mContext.startActivity(i);
            // The transition is applied to the parent activity when this one is hosted inside
            // another; this cast requires mContext to be an Activity.
            if (((Activity) mContext).getParent() != null) {
                ((Activity) mContext).getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
            }else{
                ((Activity) mContext).overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
            }
        }
    }

    @Override
    public void setItems(ArrayList items) {
        mItems = items;

        notifyDataSetChanged();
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
    public long getItemId(int position) {
        // Unlike the order adapter, ids here equal the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_product_listview_item, parent, false);
            vh.mRootView = convertView;
            vh.mImageView = (PPImageView)convertView.findViewById(R.id.produt_imageview);
            vh.mContentContainer = convertView.findViewById(R.id.content_container);
            vh.mDescTextView = (TextView)convertView.findViewById(R.id.product_desc);
            vh.mPriceTextView = (TextView)convertView.findViewById(R.id.product_price);
            vh.mReversTimes = (TextView)convertView.findViewById(R.id.product_revers_numbers);
            vh.mButtonTag = (TextView)convertView.findViewById(R.id.product_tag);
            // Corner radius of 2 dp, converted to pixels for the image view.
            vh.mImageView.setRectAdius(Util.dp2px(mContext, 2.0F));
            convertView.setTag(vh);
            // The colour is picked only at inflation, so a recycled cell keeps its colour across
            // products.
            int color = Color.parseColor(mRandomColors[RandomHelper.random(mRandomColors.length)]);
            vh.mImageView.setBackgroundColor(color);
            vh.setOnTouchListener();
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        PPProduct product = mItems.get(position);
        vh.mProduct = product;

        vh.mDescTextView.setText(product.product_name);
        vh.mPriceTextView.setText("￥" + product.price);
        vh.mReversTimes.setText(product.trade_number + "人已做");

        // The tag caches the cover URL already requested so recycled cells skip reloading the same
        // image; img_cover must be non-null.
        if (!product.img_cover.equals(vh.mImageView.getTag())) {
            ImageCacheUtil.getInstance().displayImage(vh.mImageView, product.img_cover);
            vh.mImageView.setTag(product.img_cover);
        }

        // Only the first tag's "name" is shown, so a non-null tag list must hold at least one
        // entry.
        if (product.tag != null) {
            HashMap<String, String> props = null;
            props = product.tag.get(0);

            vh.mButtonTag.setText(props.get("name"));
            vh.mButtonTag.setVisibility(View.VISIBLE);

        } else {
            vh.mButtonTag.setVisibility(View.GONE);
        }


        return convertView;
    }

    public interface OnProductClickListener{
        void click(PPProduct product);
    }

    private class ViewHolder {
        PPImageView mImageView;
        TextView mReversTimes;
        TextView mPriceTextView;
        TextView mDescTextView;
        View     mContentContainer;
        View     mRootView;

        PPProduct   mProduct;

        TextView mButtonTag;

        /**
         * Press darkens the image by -50 and marks the content pressed; release opens the product
         * and clears both; cancel clears them without opening. Returning true consumes every touch
         * event on the cell.
         */
        public void setOnTouchListener(){
            mRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            mImageView.changeLight(mImageView, -50);
                            mContentContainer.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            showDetail(mProduct);
                            mImageView.clearColorFilter();
                            mContentContainer.setPressed(false);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mImageView.clearColorFilter();
                            mContentContainer.setPressed(false);
                            break;
                    }
                    return true;
                }
            });
        }
    }
}
