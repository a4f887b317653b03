/*
 * Adds or removes a push tag equal to the current user's id; without a signed-in user, both calls
 * only log.
 */
package com.taldabex.app.artisan.util;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.taldabex.app.artisan.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * 把推送通道与登录用户关联：以用户ID作为推送标签
 */
public class PPBaiduPushHelper {

	public static void setPush(Context context, String pushUserId, String channelId) {
		// The two ids are only logged; tagging uses the user id alone.
		Util.log("bind push " + pushUserId + " " + channelId);
		if (Common.gUser != null) {
			PushManager.setTags(context, userTags());
		}
	}

	public static void deletePush(Context context, String pushUserId, String channelId) {
		Util.log("unbind push " + pushUserId + " " + channelId);
		// deletePush must run before the user is cleared, or the tag is never removed.
		if (Common.gUser != null) {
			PushManager.delTags(context, userTags());
		}
	}

	private static List<String> userTags() {
		List<String> tags = new ArrayList<String>();
		tags.add(Common.gUser.user_id);
		return tags;
	}
}
