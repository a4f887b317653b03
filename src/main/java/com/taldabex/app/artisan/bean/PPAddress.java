package com.taldabex.app.artisan.bean;

/**
 * 地址信息
 */
public class PPAddress {
	/**
	 * 地址ID
	 */
	public String address_id;
	/**
	 * 详细地址
	 */
	public String address;
	/**
	 * 地址纬度
	 */
	public String latitude;
	/**
	 * 地址经度
	 */
	public String longitude;
	/**
	 * 是否默认（1:默认地址，0:不是默认地址）
	 */
	public String is_default;
	/**
	 * 位置
	 */
	public String location;
}
