/*
 * Static converters that build bean objects from string-keyed maps, copying each listed key into
 * the field of the same name. A key missing from the map leaves its field null. The distance field
 * is the one exception. The "tag" and "package" entries are tested at runtime and kept only when
 * they are non-empty lists. OnDataListener is a separate callback shape, reporting either a raw
 * list of results or a failure description with a code.
 */
package com.taldabex.app.artisan.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class PPDataProvider {
	
	public static interface OnDataListener {
        
        void onSucceed(ArrayList orders);
        void onFail(String description, int code);
    }
	
	public static PPNail getNailObject (HashMap<String, String> nail) {
		PPNail nailObj = new PPNail();
		nailObj.artisan_id    = nail.get("artisan_id");
		nailObj.nickname      = nail.get("nickname");
		nailObj.des           = nail.get("des");
		nailObj.avatar        = nail.get("avatar");
		nailObj.avg_price     = nail.get("avg_price");
		nailObj.order_num     = nail.get("order_num");
		nailObj.score         = nail.get("score");
		// String.valueOf on a null reference gives the text "null", so a missing distance becomes
		// that four-letter string, not null.
		nailObj.distance      = String.valueOf(nail.get("distance"));
		nailObj.is_i          = nail.get("is_i");
		nailObj.is_s          = nail.get("is_s");
		nailObj.is_v          = nail.get("is_v");
		nailObj.grade         = nail.get("grade");
		nailObj.skill         = nail.get("skill");
		nailObj.comment_perfect_num = nail.get("comment_perfect_num");
		nailObj.comment_medium_num  = nail.get("comment_medium_num");
		nailObj.comment_bad_num     = nail.get("comment_bad_num");
		return nailObj;
	}
	
	public static PPProduct getProductObject (HashMap<String, String> product) {
		PPProduct productObj = new PPProduct();
		productObj.product_id        = product.get("product_id");
		productObj.product_name      = product.get("product_name");
		productObj.price             = product.get("price");
		productObj.price_market      = product.get("price_market");
		productObj.img_cover         = product.get("img_cover");
		productObj.description       = product.get("description");
		productObj.work_time         = product.get("work_time");
		productObj.free_service_time = product.get("free_service_time");
		productObj.keep_time         = product.get("keep_time");
		productObj.created_ts        = product.get("created_ts");
		productObj.trade_number      = product.get("trade_number");
		productObj.product_type      = product.get("product_type");
		// Read into an Object so that a list stored under this key can be tested with instanceof,
		// despite the map's declared String values.
		Object tag = product.get("tag");
		// An empty list gives null, and a non-empty list is stored as is. Any other value,
		// including null or a string, matches neither branch and leaves tag at its default null.
		// For example, [] gives null and a list of one map gives that list.
		if (tag != null && tag instanceof ArrayList<?> && ((ArrayList<?>) tag).size() == 0) {
			productObj.tag = null;
		} else if (tag instanceof ArrayList<?>) {
			productObj.tag = (ArrayList<HashMap<String, String>>) tag;
		}
		
		// The same rule as for "tag" is applied to the "package" entry, which fills pack.
		Object pack = product.get("package");
		if (pack != null && pack instanceof ArrayList<?> && ((ArrayList<?>) pack).size() == 0) {
			productObj.pack = null;;
		} else if (pack instanceof ArrayList<?>) {
			productObj.pack = (ArrayList<HashMap<String, String>>) pack;
		}
		return productObj;
	}
	
	/**
	 * Copies the eight message keys straight across. Absent keys stay null.
	 */
	public static PPMessage getMessageObject (HashMap<String, String> message) {
		PPMessage obj = new PPMessage();
		obj.msg_id = message.get("msg_id");
		obj.msg_type = message.get("msg_type");
		obj.title = message.get("title");
		obj.content = message.get("content");
		obj.param = message.get("param");
		obj.is_read = message.get("is_read");
		obj.created_ts = message.get("created_ts");
		obj.read_ts = message.get("read_ts");
		return obj;
	}
	
}
