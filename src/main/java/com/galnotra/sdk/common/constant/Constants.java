/*
 * Gathers the SDK's shared constants: preference file names and keys, numeric command codes,
 * broadcast action suffixes and extras, server paths, request and response field names, and config
 * keys. ObserverConstants command codes are tied to server paths through
 * HttpsConstants.CMD_FILE_MAP, which a static block fills once when HttpsConstants is first
 * loaded. HttpsConstants also keeps the current region, set only through setRegion and read
 * through getRegion. Its helpers turn a parameter map into a query string, resolve a URL's host to
 * IP addresses, and pick GM hosts and ports from the debug feature flag. SPConstants computes its
 * file names at class load from SDKRuntime, so the runtime must be able to give a package name
 * before SPConstants is first used.
 */
package com.galnotra.sdk.common.constant;

import android.content.Context;

import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.SdkFlagType;
import com.galnotra.sdk.ConfigReader;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.util.LLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SDK package中统一管理的常量.
 */
public final class Constants {

    /**
     * Bind type values, 0 for not registered and 1 for registered, plus the key name used to carry
     * the receive-news choice.
     */
    public interface BindConstants {
        int BIND_TYPE_NOT_REG = 0;
        int BIND_TYPE_REG = 1;
        String NEED_SHOW_RECEIVE_NEWS = "need_show_receive_news";
    }

    /**
     * Preference file names and keys. The file names are static finals, so they are computed once,
     * the first time this class is loaded, and a later change to the runtime's package name does
     * not change them.
     */
    public final static class SPConstants {

        /**
         * Each file name is the host package name followed by a fixed dotted suffix, so for
         * package "com.example.game" every file starts with that text and apps using this SDK get
         * separate files. If getPackageName returned null, Java string concatenation would start
         * each name with the text "null".
         */
        public static final String
            SP_NAME_LAST_ACCOUNT = SDKRuntime.getInstance().getPackageName() + ".lilith.sdk.last_login_account",
            SP_NAME_VERSION_NOTIFY = SDKRuntime.getInstance().getPackageName() + ".lilith.sdk.version_notify",
            SP_NAME_EMULATOR_RECORD = SDKRuntime.getInstance().getPackageName() + ".lilith.sdk.emulator",
            SP_NAME_ODD_DEVICE_RECORD = SDKRuntime.getInstance().getPackageName() + ".lilith.sdk.odd_device",
            SP_NAME_LAST_LOGINTYPE = SDKRuntime.getInstance().getPackageName() + ".lilith.sdk.last_login_type";

        /**
         * Only the key is defined here; the preference file it is written to is chosen by the
         * caller.
         */
        public static final String SP_KEY_LAST_LOGIN_APP_UID = "last_login_ID";

        /**
         * SP_KEY_LOCAL_VERSION_TAG, SP_KEY_IS_SHOWED_PROTOCOL and
         * SP_KEY_IS_SHOWED_PROTOCOL_VIEW_LOCAL_TAG hold three different strings, so they keep
         * separate entries even when stored in the same file.
         */
        public static final String SP_KEY_EULA_VERSION = "eula_version", SP_KEY_LOCAL_VERSION_TAG = "IS_SHOWED_PROTOCOL_TAG";

        public static final String
            SP_KEY_IS_SHOWED_PROTOCOL = "IS_SHOWED_PROTOCOL",
            SP_KEY_IS_SHOWED_PROTOCOL_VIEW_LOCAL_TAG = "IS_SHOWED_PROTOCOL_VIEW_LOCAL_TAG";

        /**
         * SP_KEY_EMULATOR_UUID has the same text, "uuid", as SP_KEY_ODD_DEVICE_UUID below, so the
         * two only stay apart when written to different preference files.
         */
        public static final String SP_KEY_EMULATOR_IS_EMULATOR = "is_emulator", SP_KEY_EMULATOR_UUID = "uuid";

        /**
         * Same "uuid" text as SP_KEY_EMULATOR_UUID; putting both into one file would make them
         * share a single entry.
         */
        public static final String SP_KEY_ODD_DEVICE_UUID = "uuid", SP_KEY_IS_ODD_DEVICE = "is_odd_device";

        // 登录成功提示记录的 key 前缀
        public final static String LOGIN_SUCCESS_NOTICED_PREFIX = "login_success_noticed";

        /**
         * These three keys together store the delay, the time of the last request and the cached
         * JSON text of the mobile score result. Callers keep them in step.
         */
        public static final String SP_KEY_MOBILE_SCORE_DELAY_TIME = "mobile_score_delay_time";
        public static final String SP_KEY_MOBILE_SCORE_REQUEST_TIME = "mobile_score_request_time";
        public static final String SP_KEY_MOBILE_SCORE_JSONOBJ_STR = "mobile_score_json_object_str";

        /**
         * The key's stored text is the same as the constant's name.
         */
        public static final String SP_KEY_IS_ADULT_CHECK = "SP_KEY_IS_ADULT_CHECK";


        /**
         * Appends the millisecond value to the prefix with no separator, so 12345 gives
         * "login_success_noticed12345" and -5 gives "login_success_noticed-5". Each distinct time
         * value maps to its own key.
         */
        public static final String getLoginSuccessKeyName(long time_ms){
            return LOGIN_SUCCESS_NOTICED_PREFIX + time_ms;
        }
    }

    /**
     * Numeric command codes. Every code in this interface has a different value, which
     * CMD_FILE_MAP needs because it uses them as keys. Only some codes are given a server path
     * there; a code without an entry, such as the lifecycle codes 100 and 101, gets null from a
     * map lookup.
     */
    public interface ObserverConstants {

        int

            CMD_CODE_TEST = 6
            , CMD_LOGIN = 1
            , CMD_RESET_PASS = 3

            , CMD_FIND_PASS_VERIFY = 21 // 找回密码验证.
            , CMD_BIND_VERIFY = 22 // 绑定验证.

            , CMD_SMS_LOGIN_VERIFY = 20 // 短信验证

            , CMD_GET_DEVICE_SCORE = 4
            , CMD_MOBILE_SCORE = 322
            , CMD_QUERY_THIRD_USER_INFO = 323
            , CMD_QUERY_IPV6 = 324
            , CMD_VERIFY_CAPTCHA = 325
            , CMD_GET_GOOGLE_PAY_PRODUCT_ORDER_ID = 326
            , CMD_GET_GOOGLE_PAY_PURCHASE_ORDER = 327
            , CMD_GET_GOOGLE_PAY_PRODUCT_TYPE = 328
            , CMD_GET_STEAM_URL_AND_LOGIN_ID = 329
            , CMD_GET_AND_UPLOAD_CUSTOM_DATA = 332
            , CMD_GET_LAB_DATA = 333
            , CMD_QUERY_DEVICE_ID_IS_REGISTER = 334

            , CMD_BIND = 2
            , CMD_BIND_EMAIL = 7
            , CMD_ACCOUNT_BIND = 8
            , CMD_BIND_THIRD = 310

            , CMD_RESET_LOGIN = 5

            , CMD_PAY_SIGN = 40
            , CMD_VIRTUAL_PAY_SIGN = 44
            , CMD_QUERY_ALI_CONTRACT_STATUS = 41
            , CMD_SIGN_CONTRACT = 42
            , CMD_UNSIGN_CONTRACT = 43

            , CMD_REQUEST_DEL_ACCOUNT = 316

            , CMD_REQUEST_ACTIVATE_ACCOUNT = 317

            , CMD_GET_PHONE_VERIFY_CODE = 311

            , CMD_VIP_HEART_BEAT = 312

            , CMD_CHECK_VERSION = 313

            , CMD_YN_IDNETIFY = 314

            , CMD_HEART_BEAT_V2 = 45

            , CMD_CHECK_CHARGE_LIMIT_V2 = 315

            , CMD_GET_FACEID = 600

            , CMD_VERITY_FACEID_FROM_SERVICE = 601

            , CMD_VERITY_FACEID = 602

            , CMD_PRE_CRATE_SCAN = 607

            , CMD_SCAN_PAY_STATUS = 608

            , CMD_ACTIVITY_LIFECYCLE = 100
            , CMD_MAIN_ACTIVITY_LIFECYCLE = 101

            , CMD_CHECK_CHARGE_LIMIT = 301
            , CMD_VERIFYCODE_SERVICE = 302 // 验证码服务

            , CMD_GET_TWITTER_TOKEN = 303 // 获取登录twitter ID的token
            , CMD_GET_TWITTER_USERID = 304 // 获取第三方twitterID

            , CMD_CHECK_ACCOUNT = 305 // 检测账号有效性

            , CMD_SEND_CODE = 306 // 发送验证码

            , CMD_VERIFY_CODE = 307 // 验证验证码

            , CMD_CODE_RESET_PASS = 308 // 验证码重置密码
            ,CMD_CODE_RESET_PASS_NEW = 330 // 验证码重置密码new

            , CMD_OLD_PASS_SET = 309  // 原密码重置密码

            , CMD_OLD_PASS_SET_NEW = 331  // 原密码重置密码new

            , CMD_PGS_LINK = 320

            , CMD_PGS_UNLINK = 321

            , CMD_VERITY_FACEID_V2 = 319

            , CMD_GET_FACEID_V2 = 318

            , CMD_IDENTIFY = 300 // 实名认证
            , CMD_WECHAT_CALLBACK = 200
            , CMD_WECHAT_PAY_CALLBACK = 201;
    }

    /**
     * Attribute names for account call records; the trailing comments give the meaning of each.
     */
    public interface ConstantsAccountKey {

        String
            ATTR_API_CALLING = "api_calling", // 接口调用
            ATTR_SESSION_ID = "session_id", // session ID
            ATTR_REQUEST_URL = "request_url", // 请求路径
            ATTR_REQUEST_DURATION = "request_duration", // 请求历时(ms)
            ATTR_RESULT = "result", // 调用结果
            ATTR_LOGIN_PARAMS = "login_params", // 登录参数
            ATTR_ERROR_INFO = "error_info", // 错误信息
            ATTR_LOGIN_TYPE = "login_type", // 登录类型
            ATTR_LAST_LOGIN_TYPE = "last_login_type" // 最后一次登录类型
        ;

    }

    public interface ConstantsAbroad {
        int TYPE_EMAIL = 0;
    }

    /**
     * Payment attribute names and payment channel values.
     */
    public interface PayConstants {

        /**
         * String names for payment fields, such as order number, price, currency and the QR code
         * link.
         */
        String

            ATTR_PAY_STATUS = "status" // 支付结果
            , ATTR_PAY_EXPIRE_TIME = "expire_time"
            , ATTR_PAY_GOODS_ID = "goods_id" // 商品ID
            , ATTR_PAY_VALUE = "pay_value" // 支付价格
            , ATTR_PAY_OUT_TRADE_NO = "out_trade_no" // 订单号
            , ATTR_PAY_CURRENCY = "pay_currency" // 货币类型
            , ATTR_PAY_DESC = "pay_desc" // 描述
            , ATTR_PAY_NAME = "pay_name" // 商品名称
            , ATTR_PAY_SERIAL = "serial" // 序列号
            , ATTR_PAY_ITEM_ID = "pay_item_id" // 支付道具ID
            , ATTR_PAY_ITEM_TYPE = "pay_item_type" // 支付道具类型
            , ATTR_PAY_ITEM_QUANTITY = "pay_item_quantity" // 支付道具数量
            , ATTR_PAY_LIST = "list", // 列表
            ATTR_PAY_NOTIFY_AREA = "notify_area", //通知区域
            ATTR_PAY_QR_CODE = "qr_code", //二维码链接
            ATTR_PAY_RED_PACKET_GOODS_ID = "open_goods_id"
        ;

        /**
         * Payment channel values. All of them differ, and -1 (TYPE_VALUE_NONE) means that no
         * channel is chosen. These are interface constants, so they are compile-time constants
         * copied into calling classes; changing a value requires recompiling those callers.
         */
        int TYPE_VALUE_NONE = -1
            , TYPE_VALUE_ALI = 3 // 阿里支付
            , TYPE_VALUE_ALI_ACL = 101
            , TYPE_VALUE_ALI_SCAN = 1001
            , TYPE_VALUE_WECHAT_SCAN = 1002
            , TYPE_VALUE_ALI_SIGN_CONTRACT = 1003
            , TYPE_VALUE_VIRTUAL = 102 // 虚拟支付
            , TYPE_VALUE_GOOGLE = 2 // Google支付
            , TYPE_VALUE_WECHAT = 4 // 微信支付
            , TYPE_VALUE_UNION = 5 // 银联支付
            , TYPE_VALUE_PLAY_PHONE = 6
            , TYPE_VALUE_MY_CARD = 7
            , TYPE_VALUE_PAYSSION = 8
            , TYPE_VALUE_HUAWEI_ABROAD = 9
            , TYPE_VALUE_PAYPAL = 10
            , TYPE_VALUE_VOUCHER = 100//代金卷
            , TYPE_VALUE_SAMSUNG = 15; // 三星支付渠道
    }

    /**
     * Login type values, authentication types, one-tap login providers and modes.
     */
    public interface LoginConstants {

        /**
         * Every login type value in this interface is different; -1 means that no login is set,
         * and 100 (TYPE_VALUE_LOGIN_TYPE_MORE) lies above the maximum type value of 18.
         */
        int TYPE_VALUE_PLATFORM_LOGIN = 1

            , TYPE_VALUE_NONE = -1 // 无登录

            , TYPE_VALUE_QUICK_LOGIN = 0 // 快速游戏登陆

            , TYPE_VALUE_FACEBOOK_LOGIN = 2 // Facebook用户登录.

            , TYPE_VALUE_GOOGLE_PLUS_LOGIN = 4 // Google+用户登录.

            , TYPE_VALUE_WECHAT_LOGIN = 5 // 微信用户登录.

            , TYPE_VALUE_QQ_LOGIN = 6 // QQ用户登录

            , TYPE_VALUE_AUTO_LOGIN = 7 // 自动登录

            , TYPE_VALUE_GOOGLE_LOGIN = 9 // Google账号登录

            , TYPE_VALUE_VK_LOGIN = 8 // VK账号登录
            , TYPE_VALUE_LINE_LOGIN = 10 // LINE
            , TYPE_VALUE_WEIBO_LOGIN = 13 // 微博
            , TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN = 14
            , TYPE_VALUE_LOGIN_TYPE_MORE = 100;

        /**
         * Authentication type values: -1 for none, 0 for the SDK's own account login and 1 for
         * mobile login.
         */
        int AUTH_TYPE_VALUE_NONE = -1 // 空类型
            , AUTH_TYPE_VALUE_LILITH_LOGIN = 0, AUTH_TYPE_VALUE_MOBILE_LOGIN = 1;
        /**
         * 闪验服务提供商
         */
        int SERVICE_PROVIDER_SHANYAN = 1;
        /**
         * 翼盾服务提供商
         */
        int SERVICE_PROVIDER_ALIYUN = 2;
        /**
         * This has the same value, 1, as AUTH_TYPE_VALUE_MOBILE_LOGIN, so a value of 1 alone
         * cannot tell these two apart.
         */
        int AUTH_TYPE_VALUE_SESSIONID_NONE = 1;
        /**
         * At 18, Instagram is the highest individual login type and equals
         * TYPE_VALUE_LOGIN_TYPE_MAX; a new type above it would also need that maximum raised.
         */
        int TYPE_VALUE_INSTAGRAM_LOGIN = 18;

        int TYPE_VALUE_DISCORD_LOGIN = 17;
        int TYPE_VALUE_STEAM_LOGIN = 16;
        int TYPE_VALUE_TIKTOK_LOGIN = 15;
        int TYPE_VALUE_TWITTER_LOGIN = 11;

        /**最大值*/
        int TYPE_VALUE_LOGIN_TYPE_MAX = 18;

        /**一键登陆模式*/
        int LOGIN_MODE_CODE = 1;
        /**
         * Paired with LOGIN_MODE_CODE = 1, and these are the two one-tap login modes.
         */
        int LOGIN_MODE_MNO = 2;
    }

    /**
     * Product type names and their matching numbers, 1 to 4. "inapp" and "subs" are the product
     * type strings used by Google Play Billing; "gift" and "rew" are this SDK's own values.
     */
    public interface SkuType {
        String GOOGLE_SKU_TYPE_NAME_SUBS = "subs";
        String GOOGLE_SKU_TYPE_NAME_DISPOSABLE = "inapp";
        String GOOGLE_SKU_TYPE_NAME_GIFT = "gift";
        String GOOGLE_SKU_TYPE_NAME_REW = "rew";
        int GOOGLE_SKU_TYPE_VALUE_DISPOSABLE = 1;
        int GOOGLE_SKU_TYPE_VALUE_SUBS = 2;
        int GOOGLE_SKU_TYPE_VALUE_GIFT = 3;
        int GOOGLE_SKU_TYPE_VALUE_REW = 4;

        /**
         * The defaults alias the Google values, so in-app defaults to 1 and subscriptions to 2. A
         * change to the aliased constants carries over to them.
         */
        int SKU_TYPE_DEFAULT_IN_APP = GOOGLE_SKU_TYPE_VALUE_DISPOSABLE;
        int SKU_TYPE_DEFAULT_SUBS = GOOGLE_SKU_TYPE_VALUE_SUBS;
    }

    /**
     * Broadcast action names, extras and the type codes carried inside SDK broadcasts.
     */
    public static final class BroadcastConstants {

        /**
         * USER_BIND_INFO and PRIVACY_TAG are complete fixed strings. The ACTION_SUFFIX values only
         * make sense after a package name, as the getters below build them.
         */
        public static final String USER_BIND_INFO = "com.galnotra.lilithsdk.user_bind_info",
                PRIVACY_TAG = "com.galnotra.lilithsdk.privacy_tag",
                ACTION_SUFFIX_SDK = ".lilith.sdk",
                ACTION_SUFFIX_ERROR_LOG = ".lilith.error.log",
                ACTION_SUFFIX_OUTSIDE = ".lilith.outside";

        /**
         * SDK广播的Intent所必须添加的Action
         */
        public static final String getRequiredAction(Context pContext) {
            // A null context gives a null action, so callers must check the result before putting
            // it on an Intent.
            if (pContext == null) {
                return null;
            }
            // Package "com.example.game" gives "com.example.game" followed by ACTION_SUFFIX_SDK,
            // so each host app gets its own action string.
            return pContext.getPackageName() + BroadcastConstants.ACTION_SUFFIX_SDK;
        }


        /**
         * Works like getRequiredAction, with ACTION_SUFFIX_OUTSIDE as the suffix; it also returns
         * null for a null context.
         */
        public static final String getRequiredOutsideAction(Context pContext) {
            if (pContext == null) {
                return null;
            }
            return pContext.getPackageName() + BroadcastConstants.ACTION_SUFFIX_OUTSIDE;
        }


        /**
         * SDK广播所携带的extra
         */
        public static final String
                ATTR_ERR_MSG = "err_msg",
                ATTR_ERR_CODE = "",
                ATTR_CAPTCHA_RANDSTR = "captcha_randstr",
                ATTR_CAPTCHA_TICKET = "captcha_ticket",
                ATTR_APP_UID = "uid",
                ATTR_APP_TOKEN = "token",
                ATTR_ASSOCIATE_PHONE_NUM = "phone_num",
                ATTR_QRCODE_INSIDE_PATH = "qrcode_inside_path",
                ATTR_PARK_WAY_LOCAL_CACHE = "park_cache",
                ATRR_ABUSE_PREVENT_IS_VIETNAM = "is_vietnam",
                ATTR_TIKTOK_ACCESS_TOKEN = "tiktok_access_token",
                ATTR_TYPE = "type",
                ATTR_SUCCESS = "success",
                ATTR_LOGIN_TYPE = "login_type",
                ATTR_PAY_TYPE = "pay_type";

        /**
         * More broadcast extra names. ATTR_CAPTCHA_UUID and the preference uuid keys have the same
         * text, but Intent extras and preference files are separate stores.
         */
        public static final String
                ATTR_REGION  ="region",
                ATTR_UPDATE_ALI_NAME = "name",
                ATTR_UPDATE_ALI_ACCOUNT = "account",
                ATTR_ITEM_ID = "item_id",
                ATTR_THIRD_USER_INFO_LIST = "third_userinfo_list",
                ATTR_GOODS_SKUS = "goods_skus",
                ATTR_LAB_DATA = "lab_data",
                ATTR_CUSTOM_DATA_MAP = "custom_data_map",
                ATTR_MOBILE_SCORE = "mobile_score",
                ATTR_CAPTCHA_UUID = "uuid",
                ATTR_PRICE = "price",
                ATTR_QUANTITY = "quantity";

        /**
         * 反作弊.
         */
        @Deprecated
        public static final int TYPE_ABUSE_PREVENT = 10;

        /**
         * Broadcast type codes. Across this declaration and the next one, each TYPE_ value is
         * different: 10 is the deprecated abuse-prevention type, 41 and 50 to 56 are in the next
         * declaration, and the forum and outside types start at 1000. A new type must be checked
         * against both declarations.
         */
        public static final int TYPE_ALL = 1,

                TYPE_LOGIN = 3,

                TYPE_QUIT = 2,

                TYPE_BIND = 4,

                TYPE_PAY = 5,

                TYPE_SWITCH_ACCOUNT = 6,

                TYPE_REGION_NOTIFY = 7,

                TYPE_IDENTIFY = 8,

                // 用户忘记帐号
                TYPE_USER_FORGET_ACCOUNT = 9,

                /**
                 * 优惠券更新.
                 */
                TYPE_VOURCHER_UPDATED = 11,

                TYPE_GOOGLE_GAMES_CONNECT = 12,

        TYPE_ABUSE_PREVENT_ALERT = 13,

                TYPE_LAUNCH_URL = 14,

                TYPE_UPDATE_ALI = 15,


        TYPE_ON_MAINT = 16,

                TYPE_ASSOCIATE_MOBILE = 17,

                TYPE_ORDER_ABNORMITY_CONNECT_DAIKE = 18,

                TYPE_GOOGLEPAY_GIFTCARD_UNCONSUME_GOODS = 19,

                TYPE_GOOGLEPAY_POINTS_UNCONSUME_GOODS = 20,

                TYPE_GEE_TEST = 21,

                TYPE_DOWNLOAD_REPORT = 22,

                TYPE_PROTOCOL_USER_NO_AGREE = 23,

                TYPE_USER_FORBIDDEN = 24,

        TYPE_GENERATE_QRCODE_CALL = 25,

        TYPE_GUEST_TIMEOUT = 26,

        TYPE_CHILDREN_TIMEOUT = 27,

        TYPE_CHILDREN_FORBIDDEN_TIME = 28,

        TYPE_PROTOCOL_USER_CONFIRM = 29,

        TYPE_LOCAL_CHANGE_LOGIN_VAR = 30,

        TYPE_VERIFY_CODE_CALLBACK = 31,

        TYPE_DEVICE_SCORE_CALLBACK = 32,

        TYPE_BROWSER_ACTIVITY_CLOSE_CALLBACK = 33, // 浏览器页面关闭回调

        TYPE_GOOGLE_PLAY_REVIEW_CALL = 34,

        TYPE_VERIFY_SERVICE_WORK_STATE = 35,

        TYEP_SERVER_ALERT_MSG = 36,
                TYPE_VIP_RED_POINT = 37,
                TYPE_VIP_REFRESH_HEART_BEAT = 38,
                TYPE_VIP_CLOSE_PAGE = 39,
                TYPE_SAVE_TO_SP_IN_MAIN_PRO = 40,
                TYPE_PROTOCOL_USER_AGREE = 42,
        TYPE_THIRD_PARTY_TOKEN = 44,

                TYPE_DELETE_ACCOUNT_LOGIN_CANCEL = 43,

                TYPE_SEND_EMAIL_CODE = 45,

                TYPE_BIND_EMAIL = 46,

                TYPE_MOBILE_SCORE_CALLBACK = 47,

                TYPE_QUERY_THIRD_USER_INFO_CALLBACK = 48,

                TYPE_CAPTCHA_INFO_CALLBACK = 49;

        /**
         * The first four values are abuse-prevention event values, a separate number space from
         * the TYPE_ codes even though 1 to 4 also appear there. The rest of this declaration
         * carries on with TYPE_ codes, including the outside codes 1004 to 1006 and the customer
         * service page code 10000002.
         */
        public static final int VALUE_ABUSE_PREVENT_EVENT_EARNING_HALFED = 1, VALUE_ABUSE_PREVENT_EVENT_EARNING_CLEARED = 2,

                VALUE_ABUSE_PREVENT_EVENT_ONLINE_INTERVAL_CLEARED = 3, VALUE_ABUSE_PREVENT_EVENT_EARNING_NORMAL_ALERT = 4,
                TYPE_ADULT_NOTICE = 50,

                TYPE_FORUMSDK_START_BINDPAGE = 1000, TYPE_FORUMSDK_BINDPAGE_BACK = 1001, TYPE_FORUMSDK_START_PHONE_VERIFY_DEPRECATED = 41,
                TYPE_FORUMSDK_START_PHONE_VERIFY = 1002, TYPE_OUTSIDE_START_VERIFY_SERVICE = 1004,
                TYPE_OUTSIDE_VERIFY_SERVICE_CALLBACK = 1005,
                TYPE_OUTSIDE_DEVICE_SCORE_CALLBACK = 1006,


        TYPE_INVALID_QUICK_LOGIN = 51, /*无效游客*/
                /*保存本地数据*/
                TYPE_SAVE_CUSTOM_DATA = 52,
                /*获取本地数据*/
                TYPE_LOAD_CUSTOM_DATA = 53,
                /*删除本地数据*/
                TYPE_DELETE_CUSTOM_DATA = 54,
                TYPE_LAB_DATA = 55,
                TYPE_PROTOCOL_EXIT_EXCEPTIONALLY = 56,

                TYPE_SHOW_CUSTOMER_SERVICE_PAGE = 10000002;
    }

    /**
     * Server paths, request and response field names, region state, and helpers to build requests
     * and pick hosts and ports.
     */
    public static final class HttpsConstants {

        /**
         * Log tag used by buildRequestParams when URL encoding fails.
         */
        public static final String TAG = "HttpsConstants";

        /**
         * Config key that getPort reads to choose a debug-only port.
         */
        public static final String LILITH_DEV_PORT = "lilith_dev_port";

        /**
         * Each path begins with a slash. FILE_REQUEST_BIND and FILE_REQUEST_BIND_EMAIL hold the
         * same path, so the two bind commands reach the same server path through CMD_FILE_MAP.
         */
        public static final String FILE_REQUEST_LOGIN = "/v2/api/sdk/login",
                FILE_REQUEST_BIND = "/v2/api/sdk/lilith_account/bind_v2",
                FILE_REQUEST_BIND_EMAIL = "/v2/api/sdk/lilith_account/bind_v2",
                FILE_REQUEST_ACCOUNT_BIND = "/v2/api/sdk/account/account_bind",
                FILE_REQUEST_BIND_THIRD = "/v2/api/sdk/account/bind",

                FILE_REQUEST_SMS_LOGIN_VERIFY = "/v2/api/sdk/send_code/login",

                FILE_REQUEST_PAY_SIGN = "/v2/api/sdk/pay/apply",
                FILE_REQUEST_PAY_DB = "/v2/api/sdk/pay/consume_lilith_points",
                FILE_REQUEST_QUERY_DB = "/v2/api/sdk/pay/query_lilith_points",

                FILE_REQUEST_FIND_PASS = "/v2/api/sdk/send_code/find_pass",

                FILE_REQUEST_RESET_PASS = "/v2/api/sdk/find_pass/reset",

                FILE_REQUEST_CAPTCHA = "/v2/api/sdk/account/captcha",

                FILE_REQUEST_RESET_LOGIN = "/v2/api/sdk/device/reset",

                FILE_REQUEST_ABUSE_PREVENTION_HEART_BEAT_V2 = "/v2/api/sdk/account/heart_beat",

                FILE_REQUEST_CODE_TEST = "/v2/api/sdk/send_code/test",

                FILE_REQUEST_VERSION_CHECK = "/v2/api/sdk/version",

                FILE_REQUEST_VIP_HEART_BEAT = "/public/v1/vip/red_point",

                FILE_QUERY_THIRD_USER_INFO_REQUEST_URL = "/v2/api/sdk/account/user",

                FILE_REQUEST_PGS_LINK = "/v2/api/sdk/account/pgs_link",

                FILE_REQUEST_PGS_UNLINK = "/v2/api/sdk/account/pgs_unlink",

                FILE_MOBILE_SCORE_REQUEST_URL = "/v2/api/sdk/mobile_soc",

                FILE_QUERY_IPV6 = "/api/myip",

                FILE_VERIFY_CAPTCHA = "/api/toc/validate",

                FILE_GENERATE_SHARE_QRCODE = "/sharelink",

                FILE_REQUEST_CUSTOM_DATA = "/api/park/sdk/kvserver/user/customkv",

                FILE_REQUEST_LAB_DATA = "/api/park/sdk/lab/query",

                FILE_REUQEST_IDENTIFY = "/v2/api/sdk/account/update_rn_info";

        /**
         * More server paths; those in CMD_FILE_MAP are found by command code, the others by their
         * constant name.
         */
        public static final String

                FILE_REQUEST_PULL_APP_REQUESTS = "/v2/api/sdk/relation/get_requests"// 获取邀请
                , FILE_REUQEST_YN_IDENTIFY = "/v2/api/sdk/rn_auth/vietnam"

                , FILE_REQUEST_CHECK_CHARGE_LIMIT = "/v2/api/sdk/account/check_charge_limit"
                , FILE_REUQEST_PRE_CREATE_SCAN_v2 = "/v2/api/sdk/pay/precreate"
                , FILE_REUQEST_QUERY_SCAN_PAY_v2 = "/v2/api/sdk/pay/query_status"
                , FILE_REQUEST_TWITTER_TOKEN = "/v2/api/sdk/account/twitter_request_token"
                , FILE_REQUEST_TWITTER_USERID = "/v2/api/sdk/account/twitter_access_token"
                , FILE_REQUEST_CHECK_ACCOUNT = "/v2/api/sdk/lilith_account/check_account"
                , FILE_REQUEST_SEND_CODE = "/v2/api/sdk/lilith_account/send_code"
                , FILE_REQUEST_VERIFY_CODE = "/v2/api/sdk/lilith_account/verify_code"
                , FILE_REQUEST_CODE_RESET_PASS = "/v2/api/sdk/lilith_account/code_reset_pass"
                , FILE_REQUEST_CODE_RESET_PASS_NEW = "/v2/api/sdk/lilith_account/reset_pass_by_code"
                , FILE_REQUEST_OLD_PASS_SET_NEW = "/v2/api/sdk/lilith_account/reset_pass_by_pass"
                , FILE_REQUEST_GOOGLE_PAY_GET_ORDER_ID = "/v2/api/sdk/pay/order/apply"
                , FILE_REQUEST_GOOGLE_PAY_PURCHASE_ORDER = "/v2/api/sdk/pay/order/google_purchase"
                , FILE_REQUEST_GOOGLE_PAY_ORDER_TYPE = "/v2/api/sdk/pay/order/google_confirm"
                , FILE_REQUEST_STEAM_URL_AND_LOGIN_ID = "/v2/api/sdk/account/login_url"
        ;


        /**
         * Paths for the login redirect result, Facebook id lookup and device registration query;
         * the last one is mapped to CMD_QUERY_DEVICE_ID_IS_REGISTER.
         */
        public static final String FILE_RESPONSE_LOGIN_REDIRECT_RESULT = "/v2/api/sdk/account/login_redirect_result"
                , FILE_REQUEST_GET_IDS_BY_FBIDS = "/v2/api/sdk/relation/get_ids_by_fbids"

                , FILE_REQUEST_QUERY_DEVICE_REGISTER = "/v2/api/sdk/account/query_device"
        ;

        /**
         * Request parameter names. Several share one text: ATTR_LANG and ATTR_CLIENT_LANG are both
         * "lang", and ATTR_THIRD_PARTY_TOKEN, ATTR_TWITTER_TOKEN, ATTR_ACCOUNT_TEMPORARY_TOKEN and
         * ATTR_FACEBOOK_USER_TOKEN are all "token". Putting two of these into one Map keeps only
         * the value put last.
         */
        public static final String ATTR_APP_ID = "app_id", ATTR_CHANNEL_ID = "channel_id", ATTR_APP_VERSION = "app_version",
                ATTR_PKG_NAME = "pack_name", ATTR_REAL_PACKAGE_NAME = "real_package_name", ATTR_LANG = "lang", ATTR_CLIENT_LANG = "lang",
                ATTR_PLAT_TYPE = "plat_type", ATTR_DEVICE_ID1 = "device_id1", ATTR_DEVICE_ID2 = "device_id2", ATTR_VERSION = "version",
                ATTR_SDK_VERSION = "sdk_version", ATTR_THIRD_PARTY_TOKEN = "token", ATTR_THIRD_PARTY_ACCESS_TOKEN = "third_party_access_token",
                ATTR_THIRD_PARTY_OPEN_ID = "third_party_open_id", ATTR_TWITTER_TOKEN = "token", ATTR_TWITTER_TOKEN_SECRET = "token_secret",
                ATTR_TWITTER_VERIFILER = "verifier", ATTR_LOGIN_MODE = "login_mode", ATTR_SDK_REGION = "sdk_region",
                ATTR_APP_UID = "app_uid", ATTR_USER_NAME = "user_name", ATTR_USER_EXTRA = "user_extra", ATTR_TYPE = "type", ATTR_AUTH_TYPE = "auth_type",
                ATTR_PASSWD = "pass", ATTR_IS_REG = "is_reg", ATTR_NAME = "name", ATTR_VERIFY_CODE = "code",
                ATTR_OLD_PASSWD = "old_pass", ATTR_VERIFY_SERVICE_TYPE = "verify_service_type",
                ATTR_CAPTCHA_TYPE = "captcha_type", ATTR_CAPTCHA_TICKET = "captcha_ticket", ATTR_CAPTCHA_RANDSTR = "captcha_randstr", ATTR_OS_VERSION = "os_version",
                ATTR_OS_TYPE = "os_type", ATTR_DEVICE_MODEL = "device_model", ATTR_DEVICE_ABI = "device_abi",
                ATTR_MOBILE_SCORE = "soc_model", ATTR_GOOGLE_AID = "google_aid", ATTR_MOBILE_GPU = "gpu_model",
                ATTR_GAME_REQUEST_ID = "req_id", ATTR_GAME_REQUEST_PAGE_INDEX = "page", ATTR_FB_IDS = "fb_ids",
                ATTR_APP_TOKEN = "app_token",
                ATTR_INSTALL_ID = "install_id",
                ATTR_IDENTITY_CODE = "identity_code", ATTR_IDENTITY_NAME = "identity_name", ATTR_IDENTITY_SEX = "sex",
                ATTR_IDENTITY_PHONE = "identity_phone", ATTR_IDENTITY_EMAIL = "identity_email", ATTR_IDENTITY_BIRTH = "birthday",
                ATTR_IDENTITY_PLACE = "identity_place", ATTR_IDENTITY_DATE = "identity_date",
                ATTR_CHARGE_AMOUNT = "amount", ATTR_ACCOUNT_TEMPORARY_TOKEN = "token", ATTR_ACCOUNT = "account",
                ATTR_FACEBOOK_NICKNAME = "fb_nickname", ATTR_QQ_NICKNAME = "qq_nickname",ATTR_RESET_LOGIN_FLAG = "reset_login_flag",
                ATTR_WX_NICKNAME = "wx_nickname",ATTR_GOOGLE_NICKNAME = "gpl_nickname",ATTR_WB_NICKNAME = "wb_nickname",ATTR_FACEBOOK_GRAPH_DOMAIN="graph_domain",
                ATTR_GOOGLE_PLAY_SERVICES_NICKNAME = "pgs_nickname",ATTR_ANDROID_ID = "android_id"
                ,ATTR_REST_POINTS  = "rest_points"
                ,ATTR_ACTI_CODE = "activation_code", ATTR_ASSOC_TYPE = "assoc_type", ATTR_CAPTCHA_EXT = "ext",
                ATTR_FACEBOOK_APPLICATION_ID = "application_id", ATTR_FACEBOOK_USER_ID = "user_id", ATTR_FACEBOOK_USER_TOKEN = "token",
                ATTR_GAME_ID = "game_id", ATTR_ID = "id", ATTR_NOTIFY_RESULT = "notify_result", ATTR_PARK_WAY_ENV_ID = "env_id",
                ATTR_PAY_CONTEXT = "context", ATTR_PAY_NOTIFY_URL = "notify_url", ATTR_PAY_TYPE = "pay_type",
                ATTR_PLAYER_ID = "player_id", ATTR_POOL_ID = "pool_id", ATTR_SDK_SESSION_ID = "sdk_session_id",
                ATTR_SERVICE_PROVIDER = "service_provider"
                        ;

        // 服务端返回数据的字段名
        public static final String ATTR_RESPONSE_ACTION = "action",
                ATTR_RESPONSE_ACTION_DATA = "action_data",
                ATTR_RESPONSE_APP_TOKEN = "app_token",
                ATTR_RESPONSE_APP_UID = "app_uid",
                ATTR_RESPONSE_BINDINGS = "bindings",
                ATTR_RESPONSE_BINDING_ID = "id",
                ATTR_RESPONSE_BINDING_TYPE = "type",
                ATTR_RESPONSE_CHARGE_LIMIT = "charge_limit",
                ATTR_RESPONSE_CODE_URL = "code_url",
                ATTR_RESPONSE_DATA = "data",
                ATTR_RESPONSE_EMAIL = "email",
                ATTR_RESPONSE_ERR = "error",
                ATTR_RESPONSE_ERR_CODE = "code",
                ATTR_RESPONSE_ERR_MSG = "message",
                ATTR_RESPONSE_FACE = "face",
                ATTR_RESPONSE_FACEID = "face_wb_app_id",
                ATTR_RESPONSE_FACE_PARAMS = "face_pre_apply_params",
                ATTR_RESPONSE_GMOPENID = "gm_openid",
                ATTR_RESPONSE_HAS_PASS = "has_pass",
                ATTR_RESPONSE_ID = "id",
                ATTR_RESPONSE_IDENTITY = "identity",
                ATTR_RESPONSE_IP = "ip",
                ATTR_RESPONSE_IS_ADULT = "is_adult",
                ATTR_RESPONSE_IS_CODE_NECESSARY = "is_code_necessary",
                ATTR_RESPONSE_IS_MAINT = "is_maint",
                ATTR_RESPONSE_IS_REG = "is_reg",
                ATTR_RESPONSE_IS_RN = "is_rn",
                ATTR_RESPONSE_IS_SAFE = "is_safe",
                ATTR_RESPONSE_IS_SUBSCRIBE = "is_subscribe",
                ATTR_RESPONSE_LILITH_BINDINGS = "lilith_bindings",
                ATTR_RESPONSE_LILITH_ID = "lilith_id",
                ATTR_RESPONSE_LIMITED_ONLINE = "online_limit",
                ATTR_RESPONSE_LIMIT_DEVICES = "limit_devices",
                ATTR_RESPONSE_LIMIT_NORMAL = "normal",
                ATTR_RESPONSE_MAINT = "maint",
                ATTR_RESPONSE_MAINT_BUTTON = "button",
                ATTR_RESPONSE_MESSAGE = "msg",
                ATTR_RESPONSE_NEED_BIND_ACCOUNT = "need_bind_account",
                ATTR_RESPONSE_NOTIFY = "notify",
                ATTR_RESPONSE_OPENID = "open_id",
                ATTR_RESPONSE_PHONE_NUM = "phone",
                ATTR_RESPONSE_PLATFORM_ID = "uid",
                ATTR_RESPONSE_PLATFORM_TOKEN = "access_token",
                ATTR_RESPONSE_PLAYER_ID = "player_id",
                ATTR_RESPONSE_REGION = "region",
                ATTR_RESPONSE_RESULT = "result",
                ATTR_RESPONSE_SERVER_EULA_VERSION = "eula_version",
                ATTR_RESPONSE_SERVER_LIST = "server_list",
                ATTR_RESPONSE_SERVER_TIME = "svr_time",
                ATTR_RESPONSE_SINGLE_LIMITED = "single_limited",
                ATTR_RESPONSE_TOTAL_LIMITED = "total_limited",
                ATTR_RESPONSE_UPGRADE = "upgrade",
                ATTR_RESPONSE_URL = "url",
                ATTR_RESPONSE_V2_CODE = "code",
                ATTR_RESPONSE_V2_DATA = "data",
                ATTR_RESPONSE_V2_HAS_APP_UID = "has_app_uid",
                ATTR_RESPONSE_V2_HAS_PASS = "has_pass",
                ATTR_RESPONSE_V2_MESSAGE = "msg",
                ATTR_RESPONSE_V2_RESLLT = "result",
                ATTR_RESPONSE_V2_list = "list";


        /**
         * 1:中国大陆, 2:美国
         *
         */
        public static final int REGION_NONE = 0,
                            REGION_CN = 1,REGION_US = 2;

        /**
         * Shared by every caller in the process. It stays REGION_NONE (0) until setRegion accepts
         * a value, and setRegion is the only method here that writes it.
         */
        public static int currentRegion = REGION_NONE;

        public static final Set<Integer> CMD_FILE_MAPV2 = new HashSet<>();

        /**
         * Maps command codes to server paths. The static block fills it during class
         * initialization, which the JVM finishes before any thread can reach the map through this
         * class. A lookup for a code with no entry returns null.
         */
        public static final Map<Integer, String> CMD_FILE_MAP = new HashMap<>();

        static {
            // Each put uses a different command code, so no entry replaces another; several codes
            // do share one path.
            CMD_FILE_MAP.put(ObserverConstants.CMD_LOGIN, FILE_REQUEST_LOGIN);
            // CMD_BIND and CMD_BIND_EMAIL, put next, both resolve to the same bind path.
            CMD_FILE_MAP.put(ObserverConstants.CMD_BIND, FILE_REQUEST_BIND);
            CMD_FILE_MAP.put(ObserverConstants.CMD_BIND_EMAIL, FILE_REQUEST_BIND_EMAIL);
            CMD_FILE_MAP.put(ObserverConstants.CMD_ACCOUNT_BIND, FILE_REQUEST_ACCOUNT_BIND);
            CMD_FILE_MAP.put(ObserverConstants.CMD_BIND_THIRD, FILE_REQUEST_BIND_THIRD);
            // The SMS login path is also given to CMD_BIND_VERIFY below, so login and bind
            // verification both send to it.
            CMD_FILE_MAP.put(ObserverConstants.CMD_SMS_LOGIN_VERIFY, FILE_REQUEST_SMS_LOGIN_VERIFY);

            CMD_FILE_MAP.put(ObserverConstants.CMD_PAY_SIGN, FILE_REQUEST_PAY_SIGN);
            CMD_FILE_MAP.put(ObserverConstants.CMD_FIND_PASS_VERIFY, FILE_REQUEST_FIND_PASS);
            CMD_FILE_MAP.put(ObserverConstants.CMD_RESET_PASS, FILE_REQUEST_RESET_PASS);
            // CMD_BIND_VERIFY reuses the SMS login path instead of a bind path of its own.
            CMD_FILE_MAP.put(ObserverConstants.CMD_BIND_VERIFY, FILE_REQUEST_SMS_LOGIN_VERIFY);
            CMD_FILE_MAP.put(ObserverConstants.CMD_IDENTIFY, FILE_REUQEST_IDENTIFY);
            CMD_FILE_MAP.put(ObserverConstants.CMD_YN_IDNETIFY, FILE_REUQEST_YN_IDENTIFY);
            CMD_FILE_MAP.put(ObserverConstants.CMD_HEART_BEAT_V2, FILE_REQUEST_ABUSE_PREVENTION_HEART_BEAT_V2);


            // Both charge-limit codes, 301 here and 315 next, map to the same check path.
            CMD_FILE_MAP.put(ObserverConstants.CMD_CHECK_CHARGE_LIMIT, FILE_REQUEST_CHECK_CHARGE_LIMIT);
            CMD_FILE_MAP.put(ObserverConstants.CMD_CHECK_CHARGE_LIMIT_V2, FILE_REQUEST_CHECK_CHARGE_LIMIT);
            // The captcha service command uses FILE_REQUEST_CAPTCHA; the separate captcha
            // validation command 325 maps to FILE_VERIFY_CAPTCHA further down.
            CMD_FILE_MAP.put(ObserverConstants.CMD_VERIFYCODE_SERVICE, FILE_REQUEST_CAPTCHA);

            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_TWITTER_TOKEN, FILE_REQUEST_TWITTER_TOKEN);
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_TWITTER_USERID, FILE_REQUEST_TWITTER_USERID);

            CMD_FILE_MAP.put(ObserverConstants.CMD_CHECK_ACCOUNT, FILE_REQUEST_CHECK_ACCOUNT);

            CMD_FILE_MAP.put(ObserverConstants.CMD_SEND_CODE, FILE_REQUEST_SEND_CODE);
            CMD_FILE_MAP.put(ObserverConstants.CMD_VERIFY_CODE, FILE_REQUEST_VERIFY_CODE);
            CMD_FILE_MAP.put(ObserverConstants.CMD_CODE_RESET_PASS, FILE_REQUEST_CODE_RESET_PASS);
            // The codes with the NEW suffix (330 and 331) map to their own reset-by-code and
            // reset-by-password paths.
            CMD_FILE_MAP.put(ObserverConstants.CMD_CODE_RESET_PASS_NEW, FILE_REQUEST_CODE_RESET_PASS_NEW);
            CMD_FILE_MAP.put(ObserverConstants.CMD_OLD_PASS_SET_NEW, FILE_REQUEST_OLD_PASS_SET_NEW);

            CMD_FILE_MAP.put(ObserverConstants.CMD_RESET_LOGIN, FILE_REQUEST_RESET_LOGIN);
            CMD_FILE_MAP.put(ObserverConstants.CMD_CODE_TEST, FILE_REQUEST_CODE_TEST);

            CMD_FILE_MAP.put(ObserverConstants.CMD_VIP_HEART_BEAT, FILE_REQUEST_VIP_HEART_BEAT);
            CMD_FILE_MAP.put(ObserverConstants.CMD_CHECK_VERSION, FILE_REQUEST_VERSION_CHECK);
            CMD_FILE_MAP.put(ObserverConstants.CMD_PGS_LINK, FILE_REQUEST_PGS_LINK);
            CMD_FILE_MAP.put(ObserverConstants.CMD_PGS_UNLINK, FILE_REQUEST_PGS_UNLINK);
            CMD_FILE_MAP.put(ObserverConstants.CMD_MOBILE_SCORE, FILE_MOBILE_SCORE_REQUEST_URL);
            CMD_FILE_MAP.put(ObserverConstants.CMD_QUERY_THIRD_USER_INFO, FILE_QUERY_THIRD_USER_INFO_REQUEST_URL);
            CMD_FILE_MAP.put(ObserverConstants.CMD_QUERY_IPV6, FILE_QUERY_IPV6);
            CMD_FILE_MAP.put(ObserverConstants.CMD_VERIFY_CAPTCHA, FILE_VERIFY_CAPTCHA);
            // The scan payment commands map to the pre-create and status query paths.
            CMD_FILE_MAP.put(ObserverConstants.CMD_PRE_CRATE_SCAN, FILE_REUQEST_PRE_CREATE_SCAN_v2);
            CMD_FILE_MAP.put(ObserverConstants.CMD_SCAN_PAY_STATUS, FILE_REUQEST_QUERY_SCAN_PAY_v2);
            //Google支付相关
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_GOOGLE_PAY_PRODUCT_ORDER_ID, FILE_REQUEST_GOOGLE_PAY_GET_ORDER_ID);
            // The three Google payment commands (326, 327, 328) map to order apply, purchase and
            // confirm paths, in that order.
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_GOOGLE_PAY_PURCHASE_ORDER, FILE_REQUEST_GOOGLE_PAY_PURCHASE_ORDER);
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_GOOGLE_PAY_PRODUCT_TYPE, FILE_REQUEST_GOOGLE_PAY_ORDER_TYPE);
            // Steam login gets its URL and login id from a single path.
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_STEAM_URL_AND_LOGIN_ID, FILE_REQUEST_STEAM_URL_AND_LOGIN_ID);
            //用户云存储上报,获取相关
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_AND_UPLOAD_CUSTOM_DATA, FILE_REQUEST_CUSTOM_DATA);
            //实验室
            CMD_FILE_MAP.put(ObserverConstants.CMD_GET_LAB_DATA, FILE_REQUEST_LAB_DATA);
            //设备绑定相关的
            CMD_FILE_MAP.put(ObserverConstants.CMD_QUERY_DEVICE_ID_IS_REGISTER, FILE_REQUEST_QUERY_DEVICE_REGISTER);//查询设备id是否存在
        }

        /**
         * Returns 0 (REGION_NONE) until setRegion has accepted a region.
         */
        public static int getRegion() {
            return currentRegion;
        }

        /**
         * 大陆环境:1
         * 海外环境:2
         * @param region
         */
        public static boolean setRegion(int region) {
            // Only 1 (CN) and 2 (US) are accepted. setRegion(3) returns false and keeps the old
            // value, and since 0 is rejected too, the region cannot be reset to REGION_NONE
            // through this method.
            if (region == REGION_CN ||
                    region == REGION_US) {
                currentRegion = region;
                return true;
            }
            return false;
        }


        /**
         * Shortcut for the processed form: the map goes through the runtime's processParams first,
         * then is URL-encoded without quotes.
         */
        public static String buildRequestParams(Map<String, String> pMap) {
            return buildRequestParams(pMap, true);
        }

        /**
         * When pProcessParams is true, the map goes through the handler helper's processParams
         * before encoding, and that result is what gets serialized. Both branches encode values
         * and leave them unquoted.
         */
        public static String buildRequestParams(Map<String, String> pMap, boolean pProcessParams) {
            if (pProcessParams) {
                return buildRequestParams(SDKRuntime.getInstance().getHandlerHelper().processParams(pMap), false, true);
            }

            return buildRequestParams(pMap, false, true);
        }

        /**
         * Joins keys and values as key=value pairs separated by "&", in the map's own iteration
         * order, so a HashMap gives no fixed order. A null map returns null and an empty map
         * returns "".
         */
        public static String buildRequestParams(Map<String, String> pMap, boolean pAddQuoteHttpBody, boolean pEncodeHttpBody) {
            if (pMap != null) {
                Set<String> keySet = pMap.keySet();

                if (keySet != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    boolean isFirst = true;

                    // Example with encoding on and quotes off: {a:"1 2", b:null} gives "a=1+2&b",
                    // because URLEncoder writes a space as "+" and a null value leaves its key
                    // without "=".
                    for (String key : keySet) {
                        // Null keys are skipped before isFirst is touched, so they add neither a
                        // pair nor a separator.
                        if (key != null) {
                            // The flag puts "&" only between pairs, never before the first one.
                            if(isFirst){
                                isFirst = false;
                            } else{
                                stringBuilder.append("&");
                            }

                            if(pEncodeHttpBody){
                                try {
                                    // UTF-8 is a charset that every Java platform must support, so
                                    // this catch is not expected to run. If it did, the key would
                                    // be left out but its separator would stay.
                                    stringBuilder.append(URLEncoder.encode(key, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    LLog.w(TAG, "buildRequestParams:", e);
                                }
                            } else{
                                stringBuilder.append(key);
                            }

                            String value = pMap.get(key);

                            // A null value and an absent key give the same result here; in both
                            // cases only the key is written.
                            if (value != null) {
                                stringBuilder.append("=");

                                // With quotes on, the value is wrapped after encoding, so "1 2"
                                // becomes "1+2" inside the quotes and the quotes themselves are
                                // not encoded.
                                if(pAddQuoteHttpBody){
                                    stringBuilder.append("\"");
                                }

                                if(pEncodeHttpBody){
                                    try {
                                        stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        LLog.w(TAG, "buildRequestParams:", e);
                                    }
                                } else{
                                    stringBuilder.append(value);
                                }

                                if(pAddQuoteHttpBody){
                                    stringBuilder.append("\"");// value添加双引号
                                }
                            }
                        }
                    }

                    return stringBuilder.toString();
                }
            }

            return null;
        }

        /**
         * 获取服务端IP地址.
         *
         */
        public static String queryIPAddress(URL pUrl) {
            // Returns the first address that the resolver gives for the URL's host, or null if the
            // URL is null or the host cannot be resolved. Resolving a name can mean a DNS lookup
            // that blocks, so call this off the UI thread.
            if (pUrl != null) {
                String host = pUrl.getHost();

                try {
                    InetAddress inetAddress = InetAddress.getByName(host);
                    String hostAddress = inetAddress.getHostAddress();

                    return hostAddress;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Unlike queryIPAddress, this returns every address in resolver order, and it never
         * returns null: the list is empty when the URL is null or resolution fails.
         */
        public static List<String> queryIPAddresses(URL pUrl) {
            List<String> networkStatusList = new ArrayList<String>();

            if (pUrl != null) {
                try {
                    InetAddress[] inetAddresses = InetAddress.getAllByName(pUrl.getHost());

                    // Any null entries in the array are skipped, so the list can be shorter than
                    // the array.
                    if (inetAddresses != null && inetAddresses.length > 0) {
                        for (InetAddress inetAddress : inetAddresses) {
                            if (inetAddress != null) {
                                String hostAddress = inetAddress.getHostAddress();

                                networkStatusList.add(hostAddress);
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            return networkStatusList;
        }

        public static final String getGMHost(){
            // The debug feature flag chooses between two fixed GM hosts.
            if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_DEBUG)) {
                return "203.0.113.10";
            }
            return "gm-service.example";
        }

        /*
         * GM 服务端口
         */
        public static final int getGMPort() {
            // With the debug flag on, the GM port is 4000; otherwise it is 443, the standard HTTPS
            // port.
            if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_DEBUG)) {
                return 4000;
            } else {
                return 443;
            }
        }

        /**
         * SDK后端请求接口的端口.
         *
         */
        public static final int getPort() {
            // In debug mode a non-zero LILITH_DEV_PORT config value takes priority. The default 0
            // means no value is set, and that case falls through to the port below.
            if(FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_DEBUG)){
                int devPort = ConfigReader.getInt(LILITH_DEV_PORT, 0);

                if(devPort != 0){
                    return devPort;
                }
            }

            // Returns 443 whether or not the debug flag is on; only the config value above can
            // give a different port.
            if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_DEBUG)) {
                return 443;
            } else {
                return 443;
            }
        }

        /**
         * Returns 443 whether or not the debug flag is on.
         */
        public static final int getVipPort() {
            if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_DEBUG)) {
                return 443;
            } else {
                return 443;
            }
        }

        /**
         * The list comes from the runtime's config info, so it holds whatever host list that
         * config has loaded.
         */
        public static List<String> getHostList(){
            return SDKRuntime.getInstance().getConfigParmsInfo().getSdkHostList();
        }

        public static LoginType parseLoginTypeFromAttrs(Map<String, String> paramsrequestParamsMap) {
            // A null map gives LoginType.TYPE_NONE without any parsing.
            if (paramsrequestParamsMap == null) {
                return LoginType.TYPE_NONE;
            }

            int type;

            // An absent "type" key gives -1. If the key is present with a non-numeric or null
            // value, Integer.parseInt throws NumberFormatException, which this method does not
            // catch.
            type = (paramsrequestParamsMap.containsKey(HttpsConstants.ATTR_TYPE) ? Integer.parseInt(paramsrequestParamsMap.get(HttpsConstants.ATTR_TYPE)) : -1);

            // "auth_type" is handled the same way; for example {type:"2"} leads to parseValue(2,
            // -1).
            int authType = (paramsrequestParamsMap.containsKey(HttpsConstants.ATTR_AUTH_TYPE) ? Integer.parseInt(paramsrequestParamsMap.get(HttpsConstants.ATTR_AUTH_TYPE)) : -1);

            return LoginType.parseValue(type, authType);
        }

        /**
         * Timeout state names; NORMAL has the same text as ATTR_RESPONSE_LIMIT_NORMAL.
         */
        public static final class UserTimeout {
            public static final String  GUEST_TIMEOUT       = "guest_timeout",
                                        CHILDREN_TIMEOUT    = "children_timeout",
                                        CHILDREN_FORBIDDEN_TIME = "children_forbidden",
                                        NORMAL = "normal";
        }
    }

    public interface ThirdConstants {

        /**
         * The authenticate URL and the parameter names of the OAuth 1.0a flow used by Twitter
         * login.
         */
        public static final String TWITTER_AUTH_URL = "https://api.twitter.com/oauth/authenticate",
                TWITTER_AUTH_TOKEN = "oauth_token",
                TWITTER_AUTH_TOKEN_SECRET = "oauth_token_secret",
                TWITTER_AUTH_VERIFIER = "oauth_verifier",
                TWITTER_AUTH_USERID = "user_id";
    }

    public interface ContentATTR {

        /**
         * Special characters in a single string, including an escaped double quote; any check
         * against it works on individual characters.
         */
        public static final String ATTR_SPECIAL_CHARA = "!@#$%^&*()_+|~=`{}[]:\";'<>?,./-";

    }

    public interface LoginInterfaceConstants {

        /**
         * Key name and value used to control the login interface's protocol display.
         */
        String LOGININTERFACE = "loginInterface";
        int NO_LOGO_PROTOCOL = 1;
    }


    /**
     * SDK 配置字段的key值;
     *
     */
    public interface ConfigConstants {
        /**
         * Config keys. Most share the SDK's own prefix, but the Facebook application id and Google
         * Play services version keys use those libraries' names as they stand.
         */
        String
                KEY_INFO_SDK_IS_DEBUG               = "lilith_sdk_is_debug",
                KEY_INFO_SDK_REPORT_TRAC            = "lilith_sdk_report_trac",
                KEY_INFO_SDK_REPORT_LOG_LEVEL       = "lilith_sdk_report_log_level",
                KEY_INFO_SDK_DIAGNOSE_NETWORK       = "lilith_sdk_diagnose_network",
                KEY_INFO_SDK_S_P_HW                 = "lilith_sdk_switch_p_hw",
                KEY_INFO_SDK_S_P_MY_CARD            = "lilith_sdk_switch_p_my_card",
                KEY_INFO_SDK_VERSION_CODE           = "lilith_sdk_version_code",
                KEY_INFO_SDK_S_P_WT                 = "lilith_sdk_switch_p_wt",
                KEY_INFO_SDK_S_P_AlI                = "lilith_sdk_switch_p_ali",
                KEY_INFO_SDK_S_P_GOOGLE             = "lilith_sdk_switch_p_g",
                KEY_INFO_SDK_VERSION_NAME           = "lilith_sdk_version_name",
                KEY_INFO_SDK_ENV_ID                 = "lilith_sdk_env_id",
                KEY_INFO_SDK_IS_FAR_LIGHT           = "lilith_sdk_is_far_light",
                KEY_INFO_SDK_BAIDU_APP_SECRET_KEY   = "lilith_sdk_baidu_app_secret_key",
                KEY_INFO_SDK_GAME_SLS_REPORT        = "lilith_sdk_game_sls_report",
                KEY_INFO_SDK_IS_VEST                = "lilith_sdk_is_vest",
                KEY_INFO_SDK_APPSFLYER_DEV_KEY      = "lilith_sdk_appsflyer_dev_key",
                KEY_INFO_SDK_FACEBOOK_APPLICATION_ID= "com.facebook.sdk.ApplicationId",
                KEY_INFO_SDK_GOOGLE_VERSION         = "com.google.android.gms.version",
                KEY_INFO_SDK_SHOW_LOGIN_EXIT_SEC_CONFIRM = "lilith_sdk_show_login_exit_sec_confirm",
                KEY_INFO_SDK_LILITH_LOGO                 = "lilith_sdk_lilith_logo",
                KEY_INFO_SDK_IS_VIETNAM                  = "lilith_sdk_is_vietnam",
                KEY_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER    = "lilith_sdk_show_term_view_by_server",

        KEY_INFO_SDK_SHOW_ORI_PROTOCOL               = "lilith_sdk_show_ori_protocol",
                KEY_INFO_SDK_SHOW_PROTOCOL_EN            = "lilith_sdk_show_protocol_en",
                KEY_INFO_SDK_IS_FOREIGN                  = "lilith_sdk_is_foreign",
                KEY_INFO_SDK_IS_VIETNAM_PB               = "lilith_sdk_is_vietnam_pb",
                KEY_INFO_SDK_SWITCHER_LOGIN_FB              = "lilith_sdk_switcher_login_fb",
                KEY_INFO_SDK_SWITCHER_LOGIN_GOOGLE          = "lilith_sdk_switcher_login_google",
                KEY_INFO_SDK_SWITCHER_LOGIN_GOOGLE_PLAY_GAMES_SERVICES            = "lilith_sdk_switcher_login_google_play_games_services",
                KEY_INFO_SDK_SWITCHER_PUBLICATION           = "lilith_sdk_switcher_publication",
                KEY_INFO_SDK_SWITCHER_LOGIN_MOBILE          = "lilith_sdk_switcher_login_mobile",
                KEY_INFO_SDK_SWITCHER_LOGIN_WECHAT          = "lilith_sdk_switcher_login_wechat",
                KEY_INFO_SDK_SWITCHER_LOGIN_QQ              = "lilith_sdk_switcher_login_qq",
                KEY_INFO_SDK_SWITCHER_LOGIN_TWITTER         = "lilith_sdk_switcher_login_twitter",
                KEY_INFO_SDK_SWITCHER_LOGIN_STEAM           = "lilith_sdk_switcher_login_steam",
                KEY_INFO_SDK_SWITCHER_LOGIN_TIKTOK          = "lilith_sdk_switcher_login_tiktok",
                KEY_INFO_SDK_SWITCHER_LOGIN_LILITH          = "lilith_sdk_switcher_login_lilith",
                KEY_INFO_SDK_SWITCHER_SCAN_LOGIN            = "lilith_sdk_switcher_scan_login",
                KEY_INFO_SDK_SWITCHER_PAY_VIRTUAL           = "lilith_sdk_switcher_pay_virtual",
                KEY_INFO_SDK_SWITCHER_PAY_GOOGLE            = "lilith_sdk_switcher_pay_google",
                KEY_INFO_SDK_SWITCHER_PAY_ALI               = "lilith_sdk_switcher_pay_ali",
                KEY_INFO_SDK_SWITCHER_PAY_ALI_SIGN_CONTRACT = "lilith_sdk_switcher_pay_ali_sign_contract",
                KEY_INFO_SDK_SWITCHER_PAY_WECHAT            = "lilith_sdk_switcher_pay_wechat",

        KEY_INFO_SDK_SWITCHER_PAY_UNION             = "lilith_sdk_switcher_pay_union",
                KEY_INFO_SDK_SWITCHER_PAY_MY_CARD           = "lilith_sdk_switcher_pay_my_card",
                KEY_INFO_SDK_SWITCHER_PAY_HUAWEI_ABROAD     = "lilith_sdk_switcher_pay_huawei_abroad",
                KEY_INFO_SDK_SWITCHER_PAY_PAYPAL            = "lilith_sdk_switcher_pay_paypal",
                KEY_INFO_SDK_SWITCHER_LOGIN_WEIBO           = "lilith_sdk_switcher_login_weibo",
                KEY_INFO_SDK_SWITCHER_CANCEL                = "lilith_sdk_switcher_hide_cancel_account",
                KEY_INFO_SDK_SWITCHER_LOGIN_AUTO            = "lilith_sdk_switcher_login_auto",
                KEY_INFO_SDK_SWITCHER_LOGIN_QUICK           = "lilith_sdk_switcher_login_quick",
                KEY_INFO_SDK_TIKTOK_CLIENT_ID = "lilith_sdk_tiktok_client_id"
                        ;

        /**
         * Kept apart from the group above; it controls whether the login interface shows the
         * protocol.
         */
        String KEY_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL = "lilith_sdk_show_protocol";
    }

}
