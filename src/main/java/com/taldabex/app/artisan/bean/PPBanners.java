/*
 * Plain holder for one banner's image path, text, type, link and parameter.
 */
package com.taldabex.app.artisan.bean;

public class PPBanners {
	
	public String img_path;
	
	public String title;
	
	public String description;
	
	public String type;
	
	public String url;
	
	public Object param;
}
