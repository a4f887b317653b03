// Stand-in for the Baidu mobile statistics SDK's SendStrategyEnum: when collected usage logs are sent.
// Nothing is collected or sent here; the values only exist so the settings call compiles.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
