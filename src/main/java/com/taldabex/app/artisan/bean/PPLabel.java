package com.taldabex.app.artisan.bean;

/**
 * 美匠标签
 */
public class PPLabel {
	/**
	 * 标签ID
	 */
	public String label_id;
	/**
	 * 标签分组ID
	 */
	public String category_id;
	/**
	 * 标签名称
	 */
	public String label_name;
	/**
	 * Logo图片
	 */
	public String logo;
	/**
	 * 标签描述
	 */
	public String description;
	/**
	 * 标签选项值ID
	 */
	public String option_id;
	/**
	 * 标签选项值
	 */
	public String option_name;
	/**
	 * 标签编码
	 */
	public String code;
}
