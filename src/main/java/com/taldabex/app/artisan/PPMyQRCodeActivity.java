/*
 * A holder for a single string constant; it has no behaviour.
 */
package com.taldabex.app.artisan;

/**
 * 我的二维码：分享邀请链接的地址，后接邀请码
 */
public class PPMyQRCodeActivity {

	public static final String SHARE_URL = "http://jump.invite-app.example?scene_id=105&code=";
}
