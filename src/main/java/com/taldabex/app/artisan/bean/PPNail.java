/*
 * Serializable record for one artisan, holding identity, price, order count, rating, distance and
 * comment counts, all as strings.
 */
package com.taldabex.app.artisan.bean;

import java.io.Serializable;

// 美匠就是一名工匠,为用户提供美甲服务，这里把美匠打包！

public class PPNail implements Serializable {

	public String artisan_id;          //美匠ID
	public String nickname;            //昵称
	public String des;
	public String avatar;
	public String avg_price;
	public String order_num;
	public String score;
	public String distance;
	public String is_i;
	public String is_s;
	public String is_v;
	public String grade;
	public String skill;
	public String comment_perfect_num;
	public String comment_medium_num;
	public String comment_bad_num;
	
	/**
	 * Covers the fields up to skill only. The three comment counts are not printed.
	 */
	@Override
	public String toString() {
		return "PPNail [artisan_id=" + artisan_id + ", nickname=" + nickname
				+ ", des=" + des + ", avatar=" + avatar + ", avg_price="
				+ avg_price + ", order_num=" + order_num + ", score=" + score
				+ ", distance=" + distance + ", is_i=" + is_i + ", is_s="
				+ is_s + ", is_v=" + is_v + ", grade=" + grade + ", skill="
				+ skill + "]";
	}
}
