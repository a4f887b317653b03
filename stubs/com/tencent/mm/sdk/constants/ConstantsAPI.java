// Stand-in for the WeChat SDK's ConstantsAPI: the command types that BaseReq/BaseResp.getType() report.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_PAY_BY_WX = 5;

	private ConstantsAPI() {
	}
}
