package com.taldabex.app.artisan.bean;

/** 用户优惠券 **/
public class PPUserCoupon {
	/** 优惠券ID **/
	public String coupon_id; 
	/** 1:现金紅包  2:優惠券 **/
	public String type; 
	/** 1:美匠钱包  2:專屬 **/
	public String category; 
	/** 金额 **/
	public String amount;
	/** 生效时间 **/
	public String date_start; 
	/** 过期时间 **/
	public String date_end;
	/** 说明 **/
	public String description; 
	/** 优惠券名字 **/
	public String title; 
	/** 状态  1:可用 0:不可用 **/ 
	public String stat; 
	/** 创建时间 **/
	public String created_ts; 
	
	@Override
	public String toString() {
		// Shows title then amount in parentheses, e.g. "Gift(10)"; null fields print as "null".
		return String.format("%s(%s)", title, amount);
	}
}
