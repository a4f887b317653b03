/*
 * Binds a list of PPOrder objects to order rows, inflating the row layout only when no recycled
 * view is offered and caching its widgets in a ViewHolder. getView turns the numeric order_stat
 * string into a status label, a status colour and the text of one multi-purpose button, then
 * adjusts rows for deletion, coupons and an additional or reduction record. The holder's click
 * handlers read that button's current label back to pick which BUTTON_* action to report, together
 * with the bound order, to the listener set through setOnButtonClickListener. So every label
 * getView assigns must match a string compared in ViewHolder.setOnClickListener exactly.
 */
package com.taldabex.app.artisan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldabex.app.artisan.Common;
import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPOrder;
import com.taldabex.app.artisan.util.ImageCacheUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PPOrderAdapter extends PPBaseAdapter{

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Null until setItems is called, in which case getCount reports zero rows.
     */
    private ArrayList<PPOrder> mItems = null;
    private OnButtonClickListener mClickListener = null;

    /**
     * Action codes passed to OnButtonClickListener: BUTTON_PAY and BUTTON_DELETE come from their
     * own buttons, while the rest come from the label on mButtonCancel.
     */
    public static final int BUTTON_CANCEL   = 0;
    public static final int BUTTON_PAY      = 1;
    public static final int BUTTON_CONFIRM      = 2;
    public static final int BUTTON_ORDER_AGAIN      = 3;
    public static final int BUTTON_REFUND      = 4;
    public static final int BUTTON_DELETE      = 5;
    public static final int BUTTON_COMMENT      = 6;
    public static final int BUTTON_SHARE      = 7;





    public PPOrderAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * May stay null; every click handler checks for null, so taps are ignored until a listener is
     * set.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mClickListener = listener;
    }


    @Override
    public void setItems(ArrayList items) {
        // Keeps the caller's list reference and redraws the rows from it.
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
        // Every row reports id 0, and getItemViewType reports a single row type.
        return 0;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();
            // Passing parent with attachToRoot false lets the layout params apply while the list
            // itself adds the row.
            convertView = mInflater.inflate(R.layout.layout_listview_item_order, parent,false);

            vh.mButtonContainer = convertView.findViewById(R.id.button_container);

            vh.mProductImage = (ImageView) convertView.findViewById(R.id.product_image);
            vh.mProductName = (TextView) convertView.findViewById(R.id.product_name);
            vh.mAddress = (TextView) convertView.findViewById(R.id.order_address);
            vh.mCoupon = (TextView) convertView.findViewById(R.id.order_coupon);


            vh.mCouponTitle = (TextView) convertView.findViewById(R.id.order_coupon_title);

            vh.mProductPrice = (TextView) convertView.findViewById(R.id.product_price);


            vh.mAdditionalContainer = convertView.findViewById(R.id.additional_container);
            vh.mOrderAdditional = (TextView) convertView.findViewById(R.id.order_additional);
            vh.mOrderAdditionalTitle = (TextView) convertView.findViewById(R.id.order_additional_title);


            vh.mNailName  = (TextView) convertView.findViewById(R.id.nail_name);

            vh.mOrderState  = (TextView) convertView.findViewById(R.id.order_state);

            vh.mOrderPriceTitle = (TextView) convertView.findViewById(R.id.order_amount_title);
            vh.mOrderPrice= (TextView) convertView.findViewById(R.id.order_amount);
            vh.mOrderTime= (TextView) convertView.findViewById(R.id.order_time);


            vh.mButtonCancel= (Button) convertView.findViewById(R.id.button_cancel);
            vh.mButtonPay= (Button) convertView.findViewById(R.id.button_pay);
            vh.mButtonDelete= (Button) convertView.findViewById(R.id.button_delete);


            // Listeners are attached once per inflated row; they read vh.mOrder at click time, so
            // a recycled row reports the order it currently shows.
            vh.setOnClickListener();
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        PPOrder item = mItems.get(position);
        // Reassigned on every bind so the holder's click handlers act on this position's order.
        vh.mOrder = item;

        //产品图片
        if (!item.product_img_cover.equals(vh.mProductImage.getTag())){
            // The tag remembers the cover URL last requested, so a recycled view that already
            // shows this cover skips reloading; product_img_cover must be non-null or the equals
            // call above throws.
            vh.mProductImage.setTag(item.product_img_cover);
            ImageCacheUtil.getInstance().displayImage(vh.mProductImage, item.product_img_cover,ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar,R.drawable.default_avatar,R.drawable.default_avatar));
        }

        //美甲师
        vh.mNailName.setText(item.artisan_nickname);
        // The hour is appended as given, so a book_hour of "9" shows as "9:00" with no zero
        // padding.
        vh.mOrderTime.setText("预约时间:"+item.book_date+" "+item.book_hour+":00");
        //产品名称
        vh.mProductName.setText(item.product_name);

        //地址
        vh.mAddress.setText("服务地址:"+item.location+item.address);

        //订单状态
        int state= Integer.parseInt(item.order_stat);
        String stateSting;
        // Default label kept by NAIL_ARRIVE, NAIL_WORKING and NAIL_FINISH, which do not set their
        // own; the click handler maps it to BUTTON_CONFIRM. order_stat must be numeric or parseInt
        // above throws.
        String cancelButtonTitle = "确认完成";

        // Every bind first resets visibility and enabled state, because a recycled row still
        // carries whatever the previous order set.
        vh.mButtonContainer.setVisibility(View.VISIBLE);
        vh.mButtonCancel.setVisibility(View.VISIBLE);
        vh.mButtonCancel.setEnabled(true);
        vh.mButtonPay.setVisibility(View.GONE);

        vh.mCoupon.setVisibility(View.GONE);
        vh.mCouponTitle.setVisibility(View.GONE);
        vh.mAdditionalContainer.setVisibility(View.GONE);
        vh.mButtonDelete.setVisibility(View.VISIBLE);
        vh.mButtonDelete.setEnabled(true);


        vh.mOrderPriceTitle.setText("实付：");

        // Only SUMMIT shows the pay button; ARRIVE and WORKING keep the confirm label but disable
        // the button; PRE_CANCEL, CANCEL and unknown states hide both the cancel button and the
        // button container.
        switch (state){
            case Common.ORDER_STATE_SUMMIT:
                stateSting  = "待付款";
                cancelButtonTitle = "取消订单";

                vh.mOrderPriceTitle.setText("待付：");
                vh.mButtonPay.setVisibility(View.VISIBLE);

                break;
            case Common.ORDER_STATE_PAY_CONFIRM:
                stateSting  = "付款确认中";
                cancelButtonTitle = "取消订单";

                break;
            case Common.ORDER_STATE_RESERVE:
                stateSting  = "已预约";
                cancelButtonTitle = "取消订单";

                break;
            case Common.ORDER_STATE_NAIL_CONFIRM:
                stateSting  = "已确认";
                cancelButtonTitle = "取消订单";

                break;
            case Common.ORDER_STATE_NAIL_SETOFF:
                stateSting  = "已出发";
                cancelButtonTitle = "取消订单";

                break;
            case Common.ORDER_STATE_NAIL_ARRIVE:
                stateSting  = "已到达";
                vh.mButtonCancel.setEnabled(false);
                break;
            case Common.ORDER_STATE_NAIL_WORKING:
                stateSting  = "服务中";
                vh.mButtonCancel.setEnabled(false);
                break;
            case Common.ORDER_STATE_NAIL_FINISH:
                stateSting  = "服务完成";
                break;
            case Common.ORDER_STATE_CONFIRM:
                stateSting  = "交易完成";
                // is_comment "2" selects the share label, and any other value selects the comment
                // label.
                if("2".equals(item.is_comment)){ //已评论
                    cancelButtonTitle = "去分享";
                }else{
                    cancelButtonTitle = "去评论";
                }

                break;

            case Common.ORDER_STATE_PRE_CANCEL:
                stateSting  = "待取消";
                cancelButtonTitle = "再次预约";

                vh.mButtonContainer.setVisibility(View.GONE);
                vh.mButtonCancel.setVisibility(View.GONE);
                break;

            case Common.ORDER_STATE_CANCEL:
                stateSting  = "已取消";
                cancelButtonTitle = "再次预约";

                vh.mButtonContainer.setVisibility(View.GONE);
                vh.mButtonCancel.setVisibility(View.GONE);
                break;
            default :
                stateSting  = "不明状态";
                cancelButtonTitle = "再次预约";

                vh.mButtonContainer.setVisibility(View.GONE);
                vh.mButtonCancel.setVisibility(View.GONE);
                break;
        }
        // Runs after the switch, so an order allowed to delete brings the button container back
        // even in cancelled states; is_allow_del must be non-null.
        if(item.is_allow_del.intValue() == 1){//是否可删除订单
            vh.mButtonDelete.setVisibility(View.VISIBLE);
            vh.mButtonContainer.setVisibility(View.VISIBLE);
        }else{
            vh.mButtonDelete.setVisibility(View.GONE);
        }

        //显示优惠券
        if(item.amount_coupon != null && Float.parseFloat(item.amount_coupon)>0 ) {// 有优惠券
            // Shown only when amount_coupon parses to a value above zero; a non-numeric string
            // makes parseFloat throw.
            vh.mCoupon.setVisibility(View.VISIBLE);
            vh.mCouponTitle.setVisibility(View.VISIBLE);
            vh.mCoupon.setText("￥" + item.amount_coupon);
        }

        //附加/减免
        if(item.order_additional_list != null){//数据非空

            // The map's "stat", "type" and "amount" values are read as strings; type 1 is an
            // additional charge and type 2 a reduction, with stat 0 meaning still pending.
            int additionalState = Integer.parseInt((String) item.order_additional_list.get("stat"));
            int addtionalType = Integer.parseInt((String) item.order_additional_list.get("type"));

            if(additionalState == 0 && addtionalType ==1){ //附加-待付款
                // A pending surcharge replaces the price line with the surcharge amount and shows
                // the pay button; this branch never shows amount_total.
                vh.mOrderPriceTitle.setText("附加款：");

                vh.mButtonContainer.setVisibility(View.VISIBLE);

                if(state == Common.ORDER_STATE_CONFIRM){ //已交易的，不能显示取消订单按钮
                    vh.mButtonCancel.setVisibility(View.GONE);
                }
                vh.mButtonPay.setVisibility(View.VISIBLE);
                vh.mOrderPrice.setText("￥"+item.order_additional_list.get("amount"));
            }else{
                vh.mAdditionalContainer.setVisibility(View.VISIBLE);

                if((additionalState !=0) &&(addtionalType == 1)){ //附加-已付款
                    vh.mOrderAdditionalTitle.setText("附加额：");
                    vh.mOrderAdditional.setText("￥"+item.order_additional_list.get("amount"));
                }else if(addtionalType == 2){ //减免
                    vh.mOrderAdditionalTitle.setText("减免额：");
                    vh.mOrderAdditional.setText("￥"+item.order_additional_list.get("amount"));
                    //已完成的订单有减免则显示退款按钮
                    if(state == Common.ORDER_STATE_NAIL_FINISH){
                        vh.mButtonContainer.setVisibility(View.VISIBLE);

                        // A reduction on a NAIL_FINISH order relabels the button so the click
                        // handler reports BUTTON_REFUND.
                        cancelButtonTitle = "申请退款";
                    }

                    if(additionalState == 0 ){// 减免-待退款
                        vh.mButtonContainer.setVisibility(View.VISIBLE);

                        // Pending reduction: the delete button is forced visible but disabled,
                        // overriding the is_allow_del result from above.
                        vh.mButtonDelete.setVisibility(View.VISIBLE);
                        vh.mButtonDelete.setEnabled(false);
                    }
                }


                //只有[待付款]状态的，显示oreder amount，其他状态显示amount total
                if(state == Common.ORDER_STATE_SUMMIT) {
                    // Same rule as the branch with no additional record: SUMMIT orders show
                    // amount_rmb, every other state shows amount_total.
                    vh.mOrderPrice.setText("￥" + item.amount_rmb);
                }else{
                    vh.mOrderPrice.setText("￥" + item.amount_total);
                }
            }
        }else{
            if(state == Common.ORDER_STATE_SUMMIT) {
                vh.mOrderPrice.setText("￥" + item.amount_rmb);
            }else{
                vh.mOrderPrice.setText("￥" + item.amount_total);
            }
        }


        //取消按钮标题
        vh.mButtonCancel.setText(cancelButtonTitle);
        // The label colour follows whatever enabled state the switch left on the button.
        if(vh.mButtonCancel.isEnabled()){
            vh.mButtonCancel.setTextColor(mContext.getResources().getColor(R.color.button_normal_color));
        }else{
            vh.mButtonCancel.setTextColor(mContext.getResources().getColor(R.color.button_disabled_color));
        }


        //订单状态有效时,字体变色
         if( state >=Common.ORDER_STATE_SUMMIT && state < Common.ORDER_STATE_NAIL_ARRIVE) {
            // Relies on the numeric order of the Common state constants: states from SUMMIT up to
            // but excluding NAIL_ARRIVE, and those strictly between NAIL_ARRIVE and NAIL_FINISH,
            // get the theme colour; NAIL_ARRIVE itself and everything else get the invalid colour.
            vh.mOrderState.setTextColor(mContext.getResources().getColor(R.color.theme_color));
        }else if( Common.ORDER_STATE_NAIL_ARRIVE <state && state < Common.ORDER_STATE_NAIL_FINISH){
            vh.mOrderState.setTextColor(mContext.getResources().getColor(R.color.theme_color));
        }else{
            vh.mOrderState.setTextColor(mContext.getResources().getColor(R.color.order_state_invalid_color));
        }

        vh.mOrderState.setText(stateSting);

        // The product price line shows amount plus any package amount, as computed by
        // reCaculatePriceAndTime.
        vh.mProductPrice.setText("￥"+reCaculatePriceAndTime(item));


        return convertView;
    }

    /*
      计算折扣券后价格
     */
    private float caculatePriceAfterCoupon( float orderPrice, float couponAmount, String coupontype){

         // Subtracts the coupon from the price; a negative result becomes 1 when "1" ends with
         // coupontype (for example coupontype "1") and 0 otherwise. E.g. 30 minus 50 gives 1 or 0,
         // while 80 minus 50 gives 30.
         BigDecimal orderP   = new BigDecimal(orderPrice);
         BigDecimal couponP  = new BigDecimal(couponAmount);
         float afterPrice;

         orderP=orderP.subtract(couponP);
        if(orderP.floatValue() < 0) {
            if("1".endsWith(coupontype))
            {
                afterPrice = 1;
            }else{
                afterPrice = 0;
            }
        }else {
            afterPrice = orderP.floatValue();
        }
        return afterPrice;
    }


    /**
     * With no amount_package the raw amount string is returned unchanged; otherwise both strings
     * are summed with BigDecimal and formatted to two decimals in the default locale, e.g. "88"
     * and "20" give "108.00". amount must parse as a number on that path.
     */
    private String reCaculatePriceAndTime(PPOrder item){
        String packageAmount = item.amount_package;
        String orderAmount;

        if(TextUtils.isEmpty(packageAmount)){
            orderAmount = item.amount;
        }else{
            BigDecimal amount   = new BigDecimal(item.amount);
            BigDecimal pAmount  = new BigDecimal(packageAmount);
            float afterPrice = amount.add(pAmount).floatValue();

            orderAmount = String.format("%.2f",afterPrice);
        }
        return orderAmount;

    }


    /**
     * action is one of the BUTTON_* codes; order is the order bound to the row that was tapped.
     */
    public interface OnButtonClickListener {
        void onClick(int action, PPOrder order);
    }

    /**
     * Non-static so its listeners can reach mClickListener and the BUTTON_* codes of the enclosing
     * adapter.
     */
    class ViewHolder {

        View mButtonContainer;
        ImageView mProductImage;
        TextView mProductName;
        //地址
        TextView mAddress;
        TextView mProductPrice;
        TextView mOrderPriceTitle;
        TextView mOrderPrice;
        TextView mOrderState;
        TextView mOrderTime;
        Button mButtonCancel;
        TextView mNailName;
        Button mButtonPay;
        Button mButtonDelete;
        PPOrder mOrder;
        //折扣券
        TextView mCouponTitle;
        TextView mCoupon;
        View mCouponContainer;
        //附加
        TextView mOrderAdditionalTitle;
        TextView mOrderAdditional;
        View mAdditionalContainer;

        TextView mOrderLastTime;

        /**
         * Must run after the three buttons are looked up, since it dereferences them directly.
         */
        public void setOnClickListener(){

            mButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each of the six labels getView can assign has a branch here; the label text,
                    // not the order state, decides the action.
                    if (mButtonCancel.getText().equals("取消订单")) {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_CANCEL, mOrder);
                        }
                    }else if(mButtonCancel.getText().equals("确认完成")) {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_CONFIRM, mOrder);
                        }
                    }else if(mButtonCancel.getText().equals("申请退款")) {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_REFUND, mOrder);
                        }
                    }else if(mButtonCancel.getText().equals("再次预约"))  {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_ORDER_AGAIN, mOrder);
                        }
                    }else if(mButtonCancel.getText().equals("去评论")) {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_COMMENT, mOrder);
                        }
                    }else if(mButtonCancel.getText().equals("去分享")) {
                        if (mClickListener != null) {
                            mClickListener.onClick(BUTTON_SHARE, mOrder);
                        }
                    }
                }
            });

            mButtonPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(BUTTON_PAY, mOrder);
                    }
                }
            });


            mButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(BUTTON_DELETE, mOrder);
                    }
                }
            });


        }

    }
}
