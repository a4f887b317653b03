/*
 * Parses the semicolon-separated key={value} string from the pay SDK into three fields; parts that
 * are missing, malformed or unknown leave their fields null.
 */
package com.taldabex.app.artisan.util.pay;

/**
 * 解析支付宝结果：resultStatus={…};memo={…};result={…}
 */
public class Result {

	public String resultStatus = null;
	public String memo = null;
	public String result = null;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			int start = part.indexOf("={");
			if (start < 0 || !part.endsWith("}")) {
				continue;
			}
			String key = part.substring(0, start).trim();
			// This strips the "={" and the final "}". For example, in memo={ok} start is 4, so the
			// key is memo and the value is ok.
			String value = part.substring(start + 2, part.length() - 1);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("memo".equals(key)) {
				memo = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}
}
