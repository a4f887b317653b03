/*
 * Serializable user record holding the token, the identity and profile fields, and the points and
 * invite code as strings.
 */
package com.taldabex.app.artisan.bean;

import java.io.Serializable;

/** 用户信息 */
public class PPUser implements Serializable {
	
	/**
	 * 序列化的UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 用于验证用户信息
	 * */
	public String token;
	/**
	 * 用户ID
	 * */
	public String user_id;
	/**
	 * 手机号码
	 * */
	public String mobile;
	/**
	 * 头像
	 * */
	public String avatar;
	/**
	 * 昵称
	 * */
	public String nickname;
	/**
	 * 1:进入过体验模式，0:尚未进入过体验
	 * */
	public String is_exp;
	/**
	 * 是否启用签名 1:启用签名服务，密码不为空，0:不启用签名
	 * */
	public String sign_password;
	/**
	 * 可用积分
	 * */
	public String user_point;
	/**
	 * 邀请码
	 * */
	public String invite_code;
	
	/**
	 * Prints every field, including the token and the sign_password value.
	 */
	@Override
	public String toString() {
		return "PPUser [token=" + token + ", user_id=" + user_id + ", mobile="
				+ mobile + ", avatar=" + avatar + ", nickname=" + nickname
				+ ", is_exp=" + is_exp + ", sign_password=" + sign_password
				+ ", user_point=" + user_point + ", invite_code=" + invite_code
				+ "]";
	}
	
}
