package com.taldabex.app.artisan.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 美匠的作品就是一款产品,为用户提供服务，这里把产品打包！
 * 
 */
public class PPProduct {

	/**
	 * 序列化的UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 服务ID
	 */
	public String product_id; 
	/**
	 * 服务名称
	 */
	public String product_name;
	/**
	 * 价格
	 */
	public String price;
	/**
	 * 市场价格
	 */
	public String price_market;
	/**
	 * 服务图片地址
	 */
	public String img_cover;
	/**
	 * 描述
	 */
	public String description;
	/**
	 * 服务工时
	 */
	public String work_time;
	/**
	 * 免费服务期
	 */
	public String free_service_time;
	/**
	 * 保持时间
	 */
	public String keep_time;
	/**
	 * 服务有效联系方式数
	 */
	public String trade_number;
	/**
	 * 创建时间
	 */
	public String created_ts;
	/**
	 * 标签信息
	 */
	public ArrayList<HashMap<String, String>> tag;
	/**
	 * 服务的子服务
	 */
	public ArrayList<HashMap<String, String>> pack;
	/**
	 * 产品类型（1:美甲;2:修脚;3:按摩）
	 */
	public String product_type;
}
