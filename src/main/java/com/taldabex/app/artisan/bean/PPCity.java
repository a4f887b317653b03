/*
 * Serializable city record of a name and a code. toString prints both fields in brackets.
 */
package com.taldabex.app.artisan.bean;

import java.io.Serializable;

/**
 * 城市类
 */
public class PPCity implements Serializable {
	
	/**
	 * 序列化的UID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 城市名称
	 */
	public String name;
	/**
	 * 城市代码
	 */
	public String code;

	@Override
	public String toString() {
		return "PPCity [name=" + name + ", code=" + code + "]";
	}
}
