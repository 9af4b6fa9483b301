/*
 * Holds the int result codes used across the SDK, on top of those inherited from ErrorCodes.
 * Interface fields are implicitly public, static and final, so each is a compile-time constant
 * copied into the code that reads it; changing a value means rebuilding that code too. Client and
 * third-party results are zero or negative, the 1099xxxx blocks tag local data features, and the
 * remaining positive codes are server results. No two constants declared here share a value.
 */
package com.galnotra.sdk.common.constant;

import com.galnotra.sdk.ErrorCodes;

public interface ErrorConstants extends ErrorCodes {
    /**
     * 0 means success; the general client codes below it run from -1 to -5, skipping -3.
     */
    public static int ERR_UNKNOWN = -1;
    public static int ERR_SUCCESS = 0;
    public static int ERR_NETWORK = -2;
    public static int ERR_PERMISSION = -4;
    public static int ERR_PARAM_NOT_VALID = -5;

    /**
     * Third-party login results occupy -20 to -24.
     */
    public static int ERR_LOGIN_THIRD_PARTY_USER_CANCELED = -20;
    public static int ERR_LOGIN_THIRD_PARTY_USER_AUTH_DENIED = -21;
    public static int ERR_LOGIN_THIRD_PARTY_NOT_INSTALLED_OR_SUPPORTED = -22;
    public static int ERR_LOGIN_THIRD_PARTY_REAUTH_REQUIRED = -23;
    public static int ERR_LOGIN_THIRD_PARTY_APP_MISCONFIG = -24;

    /**
     * Third-party payment results occupy -40 to -45, plus -50 here and ERR_PAY_UNSAFE_DEVICE at
     * -51 further down.
     */
    public static int ERR_PAY_THIRD_PARTY_USER_CANCELED = -40;
    public static int ERR_PAY_THIRD_PARTY_FAILED = -41;
    public static int ERR_PAY_THIRD_PARTY_PROCESSING = -42;
    public static int ERR_PAY_THIRD_PARTY_ITEM_OWNED = -43;
    public static int ERR_PAY_THIRD_PARTY_ITEM_UNAVAILABLE = -44;
    public static int ERR_PAY_THIRD_PARTY_NOT_INSTALLED_OR_SUPPORTED = -45;
    public static int ERR_PAY_THIRD_PARTY_REST_POINTS_NOT_ENOUGH = -50;

    /**
     * QQ share errors use -66 and -67.
     */
    public static int ERR_SHARE_TO_QQ_PARAMS_ILLEGAL = -66;
    public static int ERR_SHARE_TO_QQ_USER_CANCEL = -67;

    /**
     * The eight-digit codes come in blocks: 109903xx here, 109902xx for custom data and 109904xx
     * for device id queries. Each block is numbered from 01, except custom data, which starts at
     * 00.
     */
    public static int ERR_LAB_DATA_EXCEPTION = 10990301;
    public static int ERR_LAB_DATA_UNKNOWN = 10990302;
    //区分result为null和解析json异常
    public static int ERR_LAB_DATA_RESPONSE_NULL = 10990303;

    public static int ERR_CUSTOM_DATA_INVALID_LOGIN = 10990200;
    public static int ERR_CUSTOM_DATA_INVALID_PARAMS = 10990201;
    public static int ERR_CUSTOM_DATA_SAVE_CUSTOM_DATA_EXCEPTION = 10990202;
    public static int ERR_CUSTOM_DATA_LOAD_CUSTOM_DATA_EXCEPTION = 10990203;
    public static int ERR_CUSTOM_DATA_DELETE_CUSTOM_DATA_EXCEPTION = 10990204;
    public static int ERR_CUSTOM_DATA_SERVER_RESULT_EXCEPTION = 10990205;

    public static int ERR_QUERY_DEVICE_ID_REG_RESPONSE_NULL = 10990401;
    public static int ERR_QUERY_DEVICE_ID_REG_EXCEPTION = 10990402;

    /**
     * Numerically next to ERR_PAY_THIRD_PARTY_REST_POINTS_NOT_ENOUGH at -50, though declared apart
     * from the payment group.
     */
    public static int ERR_PAY_UNSAFE_DEVICE = -51;

    /**
     * Server codes mix three- and four-digit values with five-digit ones in the 11xxx and 12xxx
     * ranges; the _OLD captcha codes 135 and 136 sit beside 11027 and 11028 as separate constants.
     */
    public static int ERR_SERVER_NEVER_REGISTER = 1001;
    public static int ERR_SERVER_RECORD_NOT_FOUND = 101;
    public static int ERR_SERVER_UNKNOWN = 1;
    public static int ERR_SERVER_UNDEFINED = 100;
    public static int ERR_SERVER_USER_REGISTERED = 103;
    public static int ERR_SERVER_UIN_HAS_BOUND = 12006;
    public static int ERR_SERVER_REMOTE_CALL_FAIL = 905;
    public static int ERR_SERVER_VERIFICATION = 113;
    public static int ERR_SERVER_PHONE_ALREADY_ASSOCIATED = 118;
    public static int ERR_SERVER_NO_ASSOCIATED_ID = 122;
    public static int ERR_SERVER_SEND_SMS_FAIL = 132;
    public static int ERR_SERVER_SEND_SMS_LIMIT = 134;
    public static int ERR_SERVER_USER_NEED_CAPTCHA_OLD = 135;
    public static int ERR_SERVER_USER_CAPTCHA_FAIL_OLD = 136;
    public static int ERR_SERVER_USER_DEVICEID_USED = 139;
    public static int ERR_SERVER_IDENTITY_ALREADY = 140;
    public static int ERR_SERVER_IDENTITY_USERID_OVER_LIMIT = 141;
    public static int ERR_SERVER_IDENTITY_ID_CHECK_TOO_MUCH = 142;

    public static int ERR_SERVER_NOT_ENOUGH_VOUCHER = 163;
    public static int ERR_SERVER_APP_ACCOUNT_BLOCK = 203;
    public static int ERR_SERVER_NO_IDENTITY_INFO = 204;
    public static int ERR_SERVER_FORBID_USER_LOGIN = 11201;
    public static int ERR_SERVER_FORBID_USER_REGISTER = 11202;
    public static int ERR_SERVER_USER_NOT_REGISTERED = 903;
    public static int ERR_SERVER_FORBID_LOGIN = 11001;
    public static int ERR_SERVER_CODE_VERIFICATION = 116;
    public static int ERR_SERVER_USER_CANCENLLING = 144;
    public static int ERR_SERVER_HAS_NO_PLATFORM_ACCOUNT = 164;
    public static int ERR_SERVER_FORBID_COUNTRY_IP_LOGIN = 11203;
    public static int ERR_SERVER_DEVICE_IS_EMULATOR = 183;
    public static int ERR_SERVER_USER_NEED_CAPTCHA = 11027;
    public static int ERR_SERVER_USER_CAPTCHA_FAIL = 11028;
    public static int ERR_SERVER_USER_CAPTCHA_LIMIT = 11029;
    public static int ERR_SERVER_CAPTCHA_FAIL_LIMIT = 205;
    public static int ERR_SERVER_IP_CHECK_BLOCK = 207;
    public static int ERR_SERVER_VERIFY_FACE_ID = 201;
    public static int ERR_SERVER_VERIFY_FACE_ID_FAIL = 202;
    public static int ERR_SERVER_VALID_FAILED = 11025;
    public static int ERR_SERVER_ACC_CREATE_LIMIT = 206;
    public static int ERR_SERVER_ACTI_CODE_INCORRECT = 150;
    public static int ERR_SERVER_ALERT_MSG = 180;
    public static int ERR_SERVER_FACE_ID_IDENTITY = 211;
    public static int ERR_SERVER_FACE_DEVICE_UNSUPPORTED = 212;
    public static int ERR_SERVER_FACE_ID_APPLY_LIMIT = 213;
    public static int ERR_SERVER_PGS_NOT_BOUND = 12101;
    public static int ERR_SERVER_PGS_HAS_BOUND = 12106;

    public static int ERR_SERVER_HAS_BOUND_ALIPAY = 165; /* 已经绑定支付宝*/
    public static int ERR_SERVER_USER_FORBIDDEN = 11006;/* 用户帐号已被禁止使用 */
}
