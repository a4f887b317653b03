/*
 * Order record with public fields that callers fill directly. Most values are strings, the
 * additional items come as a string-to-object map, and two flags are Integers.
 */
package com.taldabex.app.artisan.bean;

import java.util.HashMap;

public class PPOrder {
	
	public String order_id;
	public String user_id;
	public String artisan_id;
	public String product_id;
	public String created_ts;
	public String product_category_id;
	public String product_name;
	public String book_date;
	public String book_hour;
	public String address;
	public String location;
	public String product_img_cover;
	public String product_des;
	public String product_price;
	public String order_stat;
	public String pay_stat;
	public String finished_ts;
	public String amount_total;
	public String amount_coupon;
	public String amount;
	public String amount_package;
	public String amount_rmb;
	public String is_comment;
	public String artisan_avatar;
	public String artisan_nickname;
	public String order_additional;
	public HashMap<String, Object> order_additional_list;
	/**
	 * Boxed, so an absent value stays null and must be checked before unboxing.
	 */
	public Integer is_pay_required;
	public Integer is_allow_del;
}
