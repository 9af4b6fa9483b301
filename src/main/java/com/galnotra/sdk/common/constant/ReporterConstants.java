/*
 * Numbers the reporter kinds from 2 to 16, with bounds REPORTER_START at 1 and REPORTER_END at 16.
 * GDT_REPORTER shares 16 with REPORTER_END, so the kinds fill START+1 through END with no gaps.
 */
package com.galnotra.sdk.common.constant;

public interface ReporterConstants {

	public static int REPORTER_START = 1;

	public static int ADJUST_REPORTER = 2;
	public static int APPS_FLYER_REPORTER = 3;
	public static int FIREBASE_REPORTER = 4;
	public static int FACEBOOK_REPORTER = 5;
	public static int PLAY_PHONE_REPORTER = 6;
	public static int ADWORDS_REPORTER = 7;
	public static int TALKING_DATA_REPORTER =8;
	public static int REYUN_REPORTER = 9;
	public static int TOUTIAO_REPORTER = 10;
	public static int GUANGDINATONG_REPORTER = 11;
	public static int REPORTER_ALI =12;
	public static int REPORTER_ALI_CP = 13;
	public static int KUAISHOU_REPORTER = 14;
	public static int BAIDU_REPORTER = 15;
	public static int GDT_REPORTER = 16;

	public static int REPORTER_END = 16;
}
