/*
 * Defines compile-time constants in the companion object of an otherwise empty interface: integer
 * action ids, timeout type codes, tag and log-level numbers, string bundle and share keys, and
 * launch flags. It holds no logic; readers match on these values, so changing one changes what
 * every reader matches.
 */
package com.galnotra.sdk.common.constant

/**
 * Action相关常量
 */
interface ActionConstants {
    companion object {
        const val ACTION_LIKE = 1 //点赞
        const val ACTION_APP_INVITE = 2 //第三方app邀请
        const val ACTION_GAME_REQUEST = 3 //游戏请求
        const val ACTION_REAUTH = 4 //重新授权
        const val ACTION_GET_TOKEN = 5 //获取Token
        /**
         * Share actions occupy 10 to 18, separate from the ids 1 to 5 above.
         */
        const val ACTION_SHARE_PHOTO = 10 //分享图片
        const val ACTION_SHARE_LINK = 11 //分享链接
        const val ACTION_SHARE_TEXT = 12 // 分享文本
        const val ACTION_SHARE_VIDEO = 13 // 分享视频
        const val ACTION_SHARE_APP = 14 // 分享App
        const val ACTION_SHARE_QZONE = 15 // 分享Qzone
        const val ACTION_SHARE_MULTI_IMAGE = 16 //分享多张图片
        const val ACTION_SHARE_IMAGE_FROM_ALBUM = 17 //从相册分享图片
        const val ACTION_SHARE_SUPER_GROUP = 18
        const val ACTION_PRIVACY_REQUEST_AGREE = 100001


        const val TYPE_GUEST_TIMEOUT = 100001 // 游客过期

        const val TYPE_CHILDREN_TIMEOUT = 100002 // 未成年超时

        const val TYPE_CHILDREN_FORBIDDEN_TIME = 100003 // 未成年禁止登录的时间段

        const val DEBUG_TAG = 2

        const val ERROR_TAG = 1

        const val NORMAL_TAG = 0

        //Log打印级别
        const val VERBOSE = 0
        /**
         * Levels rise by one from VERBOSE at 0 to REQUIRE at 5; comparisons with < or >= rely on
         * this order.
         */
        const val DEBUG = 1
        const val INFO = 2
        const val WARNING = 3
        const val ERROR = 4
        const val REQUIRE = 5

        //ACTION Bundle Key
        const val ATTR_ACTION_BUNDLE = "action_bundle"
        /**
         * Most key strings are the constant name without ATTR_, lowercased, but not all, so
         * readers and writers must share the constant rather than retype a literal.
         */
        const val ATTR_ACTION_ID = "action_id"
        const val ATTR_SUB_ACTION_ID = "subaction_id"
        const val ATTR_ACTION_CALLBACK_KEY = "action_callback_key"
        const val ATTR_REQUEST_TARGET_FLAG = "request_target_flag"
        const val ATTR_REQUEST_TYPE_ID = "request_type_id"
        const val ATTR_LIKE_URL = "like_url"
        const val ATTR_ACTION_TYPE = "action_type"
        const val ATTR_ACTION_TARGET = "action_target"
        const val ATTR_PREVIEW_URL = "preview_url"
        const val ATTR_REQUEST_EXT = "request_ext"
        const val ATTR_SHARE_URL = "share_url"
        const val ATTR_WITH_BROWSER = "with_browser"
        const val ATTR_PERMISSION_TAG = "permission_tag"

        //第三方分享参数
        const val ATTR_SHARE_DESC = "share_desc"
        const val ATTR_SHARE_IMAGE_ICON_PATH = "share_image_icon_path"
        const val ATTR_SHARE_MULTI_IMAGE_PATH = "share_multi_image_path"
        const val ATTR_SHARE_INSTAGRAM_TYPE = "ins_share_type"
        const val ATTR_SHARE_INSTAGRAM_STICK_FILE_PATH = "share_stick_file_path"
        const val ATTR_SHARE_INSTAGRAM_BACKGROUND_FILE_PATH = "share_background_file_path"
        const val ATTR_SHARE_WEB_OBJECT = "share_web_object"
        const val ATTR_SHARE_FILE_PATH = "share_file_path"
        /**
         * The string value says url where the constant name says path.
         */
        const val ATTR_SHARE_VIDEO_PATH = "share_video_url"
        const val ATTR_SHARE_TITLE = "share_title"
        const val ATTR_SHARE_TEXT = "share_text"
        const val ATTR_SHARE_BACKAPP = "back_appname"//分享完返回的APP名
        const val ATTR_SHARE_ARRYIMG = "share_arryimg"//分享多张图片
        /**
         * Unlike its neighbours this is an Int, not a key string.
         */
        const val ATTR_SHARE_DEFAULT = 9
        const val ATTR_SHARE_SUPER_GROUP = "share_super_group"


        /**
         * Both launch flags are single bits; SUB_ACTION_QUERY_FRIENDS is also 0x01, so the two are
         * told apart only by where they are read.
         */
        const val START_PSP_BY_GAME = 0x01 // 由Game启动Psp
        const val START_PSP_BY_SDK = 0x02 // 由SDK启动Psp
        const val SUB_ACTION_QUERY_FRIENDS = 0x01 // 好友查询SubAction
    }
}
