// Stand-in for the WeChat SDK's BaseReq: a request the app sends to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
	public String openId;

	public abstract int getType();
}
