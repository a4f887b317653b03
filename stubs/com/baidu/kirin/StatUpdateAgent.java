// Stand-in for the Baidu Kirin update/statistics agent: the real one checked the vendor's servers for new
// app versions. There is no such service here, so switching it to test mode does nothing.
package com.baidu.kirin;

public class StatUpdateAgent {

	private StatUpdateAgent() {
	}

	public static void setTestMode() {
	}
}
