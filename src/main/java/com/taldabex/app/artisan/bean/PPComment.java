package com.taldabex.app.artisan.bean;

import java.util.List;

/**
 * 美匠评论
 */
public class PPComment {
	/**
	 * 评论ID
	 */
	public String comment_id;
	/**
	 * 用户ID
	 */
	public String user_id;
	/**
	 * 用户昵称
	 */
	public String nickname;
	/**
	 * 头像URL
	 */
	public String avatar;
	/**
	 * 总体评分
	 */
	public String score;
	/**
	 * 专业评分
	 */
	public String professional;
	/**
	 * 沟通评分
	 */
	public String communication;
	/**
	 * 守时评分
	 */
	public String punctuality;
	/**
	 * 评论内容
	 */
	public String content;
	/**
	 * 评论图片
	 */
	public List<String> photos = null;
	/**
	 * 评论时间
	 */
	public String created_ts;
	/**
	 * 是否修改过评论
	 */
	public String is_modified;
	public String mobile;
}
