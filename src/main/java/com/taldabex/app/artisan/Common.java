/*
 * Holds process-wide constants and mutable static state shared across the app: order state codes,
 * network status values, preference keys, request codes, and globals for the device id, channel,
 * user, city list and current city. NailApplication fills most of these globals at startup, so
 * they stay null until it has run.
 */
package com.taldabex.app.artisan;

import com.taldabex.app.artisan.bean.PPCity;
import com.taldabex.app.artisan.bean.PPUser;

import java.util.ArrayList;
import java.util.HashMap;

public class Common {
	
	public static final int NETWORK_DISCONNECT = 1;
	public static final int NETWORK_OK = 0;
	
	/**
	 * The states from 10 to 70 are spaced by 10 in workflow order, and the two cancellation states
	 * sit together at 80 and 81.
	 */
	public static final int ORDER_STATE_SUMMIT = 0; // 提交订单
	public static final int ORDER_STATE_PAY_CONFIRM = 1; // 确认付款
	public static final int ORDER_STATE_RESERVE = 10; // 有技师预约
	public static final int ORDER_STATE_NAIL_CONFIRM = 20; // 技师确认预约
	public static final int ORDER_STATE_NAIL_SETOFF = 30; // 技师出门
	public static final int ORDER_STATE_NAIL_ARRIVE = 40; // 技师到门店
	public static final int ORDER_STATE_NAIL_WORKING = 50; // 技工开始工作
	public static final int ORDER_STATE_NAIL_FINISH = 60; // 技师完成工作
	public static final int ORDER_STATE_CONFIRM = 70; // 顾客确认完成
	public static final int ORDER_STATE_PRE_CANCEL = 80; // 顾客请求退单
	public static final int ORDER_STATE_CANCEL = 81; // 管理员审核通过
	
	/**
	 * initApp fills gUid and gChannel from preferences, or generates them and stores them on first
	 * run.
	 */
	public static String gUid = null;
	public static String gChannel = null;
	public static int gNetworkStatus = 0; // 0:正常连接 1:断开连接
	
	public static int EDIT_TEXT_LEFT_ICON_SIZE = 40;
	public static String PREFERENCE_KEY_USRR = "PREFERENCE_KEY_USRR";
	public static String PREFERENCE_KEY_CITY = "PREFERENCE_KEY_CITY";
	public static String PREFERENCE_KEY_VERSION = "PREFERENCE_KEY_VERSION";
	public static String PREFERENCE_KEY_UID = "PREFERENCE_KEY_UID";
	public static String PREFERENCE_KEY_CHANNEL = "PREFERENCE_KEY_CHANNEL";
	public static String PREFERENCE_KEY_SHOW_SIGNUP_ONCE = "PREFERENCE_KEY_SHOW_SIGNUP_ONCE";
	public static String SERVICES_PHONE_NUMBER = "4000000000";
	/**
	 * Stays null until NailApplication.requestCitys gets a non-empty city list from the server.
	 */
	public static ArrayList<PPCity> gCitys = null;
	/**
	 * Restored from the serialized preference string in NailApplication.loadPreference, and null
	 * when nothing is saved.
	 */
	public static PPUser gUser = null;
	/**
	 * initApp gives this a default, and loadPreference replaces it with the saved city if there is
	 * one.
	 */
	public static PPCity gCurrentCity = null;
	
	public static HashMap<String, Object> gLabels = null;
	
	/**
	 * These request codes take distinct values from 1 to 13, so each result can be told apart by
	 * its code.
	 */
	public static int REQUEST_CODE_UPDATE_USERINFO = 1;
	public static int REQUEST_CODE_GET_ADDRESS = 2;
	public static int REQUEST_CODE_GET_MY_ADDRESS = 3;
	public static int REQUEST_CODE_GET_CONTRACT= 4;
	public static int REQUEST_CODE_UPDATE_LIST= 5;
	public static int REQUEST_CODE_UPDATE_GRID= 6;
	public static int REQUEST_CODE_REQUEST_SIGN_IN= 7;
	public static int REQUEST_CODE_UPDATE_ORDER_STATUS= 8;
	public static int REQUEST_CODE_GET_SCAN_RESULT= 9;
	public static int REQUEST_CODE_SELECTED_ARTIST= 10;
	public static int REQUEST_LIBRARY_IMAGE= 11;
	public static int REQUEST_CODET_MY_COUPONS= 12;
	public static int REQUEST_CODE_CITY= 13;
	
}
