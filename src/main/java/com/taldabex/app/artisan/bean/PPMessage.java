package com.taldabex.app.artisan.bean;

/**
 * 用户消息信息
 */
public class PPMessage {
	/**
	 * 消息ID
	 */
	public String msg_id;
	/**
	 * 消息类型
	 */
	public String msg_type;
	/**
	 * 消息标题
	 */
	public String title;
	/**
	 * 消息内容
	 */
	public String content;
	/**
	 * 消息参数
	 */
	public String param;
	/**
	 * 已读（1:已读，0:未读）
	 */
	public String is_read;
	/**
	 * 创建时间
	 */
	public String created_ts;
	/**
	 * 阅读时间
	 */
	public String read_ts;
}
