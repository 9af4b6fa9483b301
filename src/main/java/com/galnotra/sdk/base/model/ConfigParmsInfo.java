/*
 * Holds the SDK's runtime configuration as one serializable record: service URLs, app ids and keys
 * for login and reporting integrations, per-channel report maps, and on/off switches. Every field
 * is public and also reachable through a getter and setter. Most setters just store the value
 * given. The map setters and setSdkHostList instead merge into the existing collections, and
 * setVipApi rewrites its input. Three readers derive their result rather than returning a field:
 * getSlsLogLevel parses a string, isShowAliRecommend compares against "1", and
 * isForbiddenLoginOrRegister tests a code. toString prints most fields for logging.
 */
package com.galnotra.sdk.base.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigParmsInfo implements Serializable {

    /**
     * Fixed stream version id, so instances serialized by a build with a different field set still
     * deserialize while this value stays the same. Because the superclass is Object, Java
     * deserialization skips the field initializers below. Fields absent from the stream therefore
     * come back as null or false, not as "" or an empty map.
     */
    public static final long serialVersionUID = 7142387225042156886L;

    /**
     * These strings start as "" rather than null, so their getters return "" until a setter runs.
     * The setters accept null, though, so readers should still check with TextUtils.isEmpty rather
     * than compare with "".
     */
    public String channelId = "";
    public String packName = "";

    public String vipApi;
    public String vipWebViewUrl;

    public String mainUrl = "";
    public String distributionUrl = "";
    public String appId = "";
    public String gameId = "";
    /**
     * These four policy URLs start as null, unlike the empty-string URLs in the neighbouring
     * groups, and are stored exactly as passed.
     */
    public String childrenSafetyUrl;
    public String personalInfoUrl;
    public String thirdShareInfoUrl;
    public String privacyOutlineUrl;

    public String sdkHostUrl = "";
    /**
     * Plain ArrayList that setSdkHostList appends to. The instance is never reassigned in this
     * class, so a list obtained from getSdkHostList sees later appends.
     */
    public List<String> sdkHostList = new ArrayList<>();
    public String diagnoseUrl = "";    // 诊断 Url 地址
    public String ipv6Url = "";    // ipv6 适配 Url 地址
    public String scanLoginUrl = "";   // 扫码登录 Url 地址
    public String captchaUrl = "";     // 二次校验 Url 地址
    public String fauUrl = "";         // fau Url 地址
    public String deviceScoreUrl = ""; // 风险设备检测 Url 地址
    public String captchaAppId = "";
    public String privacyUrl = "";
    public String termUrl = "";
    public String userRuleUrl = "";

    /**
     * Both start null and are stored as passed. toString prints them in the order environment,
     * then stage.
     */
    public String stage;
    public String environment;
    /**
     * Stored by reference by setMianyanProviderList and null until then. Unlike the collections
     * beside it, it is replaced rather than merged, so readers must handle null.
     */
    public List<Integer> mianyanProviderList;
    /**
     * Final ConcurrentHashMap: the reference never changes, and setAdjustReportJsonInfoMap merges
     * into it with putAll. ConcurrentHashMap rejects null keys and values with a
     * NullPointerException. The inner values are plain HashMaps, so only the outer map is
     * concurrent.
     */
    public final Map<String, HashMap<String, String>> adjustReportJsonInfoMap = new ConcurrentHashMap<>();
    /**
     * Same merge-only handling as the adjust map, but with flat string values.
     */
    public final Map<String, String> fireBaseReportJsonInfoMap = new ConcurrentHashMap<>();
    /**
     * A single string replaced wholesale by its setter, unlike the merged maps around it.
     */
    public String faceBookReportJson;
    /**
     * Both maps follow the same rules as the adjust map: final, merged by their setters, and no
     * null keys or values.
     */
    public final Map<String, String> kuaishouReportMap = new ConcurrentHashMap<>();
    public final Map<String, String> appFlyerReportMap = new ConcurrentHashMap<>();
    /**
     * Starts as "" like the URL group, and toString prints it quoted.
     */
    public String appFlyerToken = "";
    //代客配置
    @Deprecated
    public String daiKeAppId;
    /**
     * Still read and written by its plain accessors and printed by toString, despite the
     * deprecation mark.
     */
    @Deprecated
    public String daiKeEmail;
    @Deprecated
    public String daiKeSecret;
    @Deprecated
    public String daiKeToken;
    /**
     * Backs isDaiKeEmail and the setDaiKeEmail(boolean) overload. The setDaiKeEmail(String)
     * overload writes daiKeEmail instead, so the argument type decides which field changes.
     */
    @Deprecated
    public boolean daiKeEmailFlag = false;
    //三方登录配置
    public String tictokAppkey;
    public String facebookAppId;
    // 应用邀请链接
    public String facebookAppInviteUrl;
    public String facebookAppSecret;
    /**
     * All of these id, key and label strings start null and have plain getters and setters, with
     * no format check anywhere in this class.
     */
    public String googleConversionId;
    public String googleLabelInstall;
    public String googleLabelLaunch;
    public String googleLabelPurchase;
    public String googleClientId;
    public String googleGameId;
    public String googleLoginType;
    public String googlePublicKey;
    public String gdtAppId;
    public String gdtAppKey;
    public String huaweiAbroadAppId;
    public String paySsionApiKey;
    public String paySsionSecretKey;
    public String qqAppId;
    public String wechatAppId;
    public String weiboAppKey;
    public String weiboRedirectUrl;
    public String toutiaoAppId;
    public String twitterConsumerKey;
    public String twitterConsumerSecret;
    public String twitterCallbackUrl;
    public String adjustAppSecret;
    public String adjustAppToken;
    public String adjustActivation;
    // 快手应用 id
    public String kuaishouAppId;
    // 快手应用 name
    public String kuaishouAppName;

    /**
     * Neither this field nor aliPromotionalText appears in toString output.
     */
    public String chuanglanAppId;
    public String aliPromotionalText;
    //开关配置
    public boolean sdkDebug = false;
    public boolean showVipEntrance = false;
    public boolean showScanLoginEntrance = false;
    public boolean adjustReport = false;
    public boolean adjustIndiaReport = false;
    public boolean gdtReport = false;
    public boolean touTiaoReport = false;
    public boolean appsFlyerReport = false;
    public boolean baiduReport = false;
    public boolean facebookReport = false;
    public boolean kuaishouReport = false;
    public boolean fireBaseReport = false;
    public boolean adwordsReport = false;

    /**
     * Read through isPlayPhoneReport. The slsStopReport field below uses the upper-case accessor
     * pair isSLSStopReport and setSLSStopReport.
     */
    public boolean playPhoneReport = false;


    // SDK 页面/事件 页打点上报
    public boolean sdkTraceLogReport = false;

    public boolean slsStopReport = false;

    // 是否强制绑定手机或实名
    public boolean forceBindOrRealName = false;

    // 发布环境标记
    public boolean parkWayEnvState = false;

    // 阿里推荐展示开关，"1" 为展示
    public String showAliRecommend = "0";

    /**
     * Kept as text and parsed on each getSlsLogLevel call. The setter stores input raw, so a bad
     * value only shows up later as level 0.
     */
    public String slsLogLevel = "0";

    // 为 1 或 2 时禁止登录或注册
    public int loginRegisterType = 0;

    /**
     * Turns the stored text into an int, with 0 as the fallback for anything unusable. For example
     * "3" gives 3, "-1" gives -1, null or "" gives 0, and "abc" gives 0.
     */
    public int getSlsLogLevel() {
        int errorLevel = 0;
        // The empty check covers both null and "", so neither reaches parseInt.
        if (TextUtils.isEmpty(slsLogLevel)) {
            return errorLevel;
        }
        try {
            // parseInt neither trims nor accepts decimals or values beyond int range. So " 2",
            // "2.0" and "9999999999" all throw here and fall through to 0.
            return Integer.parseInt(slsLogLevel);
        } catch (Exception e) {
            // The parse failure is printed and swallowed, never rethrown, so callers cannot tell a
            // bad value from an explicit "0".
            e.printStackTrace();
            return errorLevel;
        }
    }

    public void setSlsLogLevel(String slsLogLevel) {
        this.slsLogLevel = slsLogLevel;
    }

    /**
     * True only when the stored text is exactly "1". Null, "", "0", " 1" and "01" all yield false.
     */
    public boolean isShowAliRecommend() {
        if (TextUtils.isEmpty(showAliRecommend)) {
            return false;
        }
        // Case- and space-sensitive comparison, since equals is used with no trimming.
        return showAliRecommend.equals("1");
    }

    public void setShowAliRecommend(String showAliRecommend) {
        this.showAliRecommend = showAliRecommend;
    }

    public boolean isSLSStopReport() {
        return slsStopReport;
    }

    public void setSLSStopReport(boolean slsStopReport) {
        this.slsStopReport = slsStopReport;
    }

    public String getGooglePublicKey() {
        return googlePublicKey;
    }

    public void setGooglePublicKey(String googlePublicKey) {
        this.googlePublicKey = googlePublicKey;
    }

    /**
     * The only accessor pair for adwordsReport.
     */
    public boolean isAdwordsReport() {
        return adwordsReport;
    }

    public void setAdwordsReport(boolean adwordsReport) {
        this.adwordsReport = adwordsReport;
    }

    /**
     * Reads daiKeEmailFlag, not the daiKeEmail string.
     */
    public boolean isDaiKeEmail() {
        return daiKeEmailFlag;
    }

    /**
     * Derived from loginRegisterType, which has no getter of its own. With the default 0 this
     * returns false, as do 3 and negative codes.
     */
    public boolean isForbiddenLoginOrRegister() {
        return loginRegisterType == 1 || loginRegisterType == 2;
    }

    /**
     * Boolean overload that sets the flag. The String overload further down sets the address.
     */
    public void setDaiKeEmail(boolean flag) {
        this.daiKeEmailFlag = flag;
    }

    public String getPaySsionApiKey() {
        return paySsionApiKey;
    }

    public void setPaySsionApiKey(String paySsionApiKey) {
        this.paySsionApiKey = paySsionApiKey;
    }

    public String getPaySsionSecretKey() {
        return paySsionSecretKey;
    }

    public void setPaySsionSecretKey(String paySsionSecretKey) {
        this.paySsionSecretKey = paySsionSecretKey;
    }


    public String getHuaweiAbroadAppId() {
        return huaweiAbroadAppId;
    }

    public void setHuaweiAbroadAppId(String huaweiAbroadAppId) {
        this.huaweiAbroadAppId = huaweiAbroadAppId;
    }

    public boolean isSDKTraceLogReport() {
        return sdkTraceLogReport;
    }

    public void setSDKTraceLogReport(boolean sdkTraceLogReport) {
        this.sdkTraceLogReport = sdkTraceLogReport;
    }

    public boolean isPlayPhoneReport() {
        return playPhoneReport;
    }

    public void setPlayPhoneReport(boolean playPhoneReport) {
        this.playPhoneReport = playPhoneReport;
    }

    public String getGoogleConversionId() {
        return googleConversionId;
    }

    public void setGoogleConversionId(String googleConversionId) {
        this.googleConversionId = googleConversionId;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public String getGoogleGameId() {
        return googleGameId;
    }

    public void setGoogleGameId(String googleGameId) {
        this.googleGameId = googleGameId;
    }

    public String getGoogleLoginType() {
        return googleLoginType;
    }

    public void setGoogleLoginType(String googleLoginType) {
        this.googleLoginType = googleLoginType;
    }

    public String getToutiaoAppId() {
        return toutiaoAppId;
    }

    public void setToutiaoAppId(String toutiaoAppId) {
        this.toutiaoAppId = toutiaoAppId;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public void setTwitterConsumerKey(String twitterConsumerKey) {
        this.twitterConsumerKey = twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setTwitterConsumerSecret(String twitterConsumerSecret) {
        this.twitterConsumerSecret = twitterConsumerSecret;
    }

    public String getTwitterCallbackUrl() {
        return twitterCallbackUrl;
    }

    public void setTwitterCallbackUrl(String twitterCallbackUrl) {
        this.twitterCallbackUrl = twitterCallbackUrl;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public void setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public void setWeiboAppKey(String weiboAppKey) {
        this.weiboAppKey = weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public void setWeiboRedirectUrl(String weiboRedirectUrl) {
        this.weiboRedirectUrl = weiboRedirectUrl;
    }

    public String getTictokAppkey() {
        return tictokAppkey;
    }

    public void setTictokAppkey(String tictokAppkey) {
        this.tictokAppkey = tictokAppkey;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getFacebookAppInviteUrl() {
        return facebookAppInviteUrl;
    }

    public void setFacebookAppInviteUrl(String facebookAppInviteUrl) {
        this.facebookAppInviteUrl = facebookAppInviteUrl;
    }

    public String getFacebookAppSecret() {
        return facebookAppSecret;
    }

    public void setFacebookAppSecret(String facebookAppSecret) {
        this.facebookAppSecret = facebookAppSecret;
    }

    /**
     * Returns the live final map, so a caller's puts or removes change this configuration
     * directly.
     */
    public Map<String, HashMap<String, String>> getAdjustReportJsonInfoMap() {
        return adjustReportJsonInfoMap;
    }

    public String getAdjustAppSecret() {
        return adjustAppSecret;
    }

    public void setAdjustAppSecret(String adjustAppSecret) {
        this.adjustAppSecret = adjustAppSecret;
    }

    public String getAdjustAppToken() {
        return adjustAppToken;
    }

    public void setAdjustAppToken(String adjustAppToken) {
        this.adjustAppToken = adjustAppToken;
    }

    public String getAdjustActivation() {
        return adjustActivation;
    }

    public void setAdjustActivation(String adjustActivation) {
        this.adjustActivation = adjustActivation;
    }

    public String getKuaishouAppId() {
        return kuaishouAppId;
    }

    public void setKuaishouAppId(String kuaishouAppId) {
        this.kuaishouAppId = kuaishouAppId;
    }

    public String getKuaishouAppName() {
        return kuaishouAppName;
    }

    public void setKuaishouAppName(String kuaishouAppName) {
        this.kuaishouAppName = kuaishouAppName;
    }

    public String getGoogleLabelInstall() {
        return googleLabelInstall;
    }

    public void setGoogleLabelInstall(String googleLabelInstall) {
        this.googleLabelInstall = googleLabelInstall;
    }

    public String getGoogleLabelLaunch() {
        return googleLabelLaunch;
    }

    public void setGoogleLabelLaunch(String googleLabelLaunch) {
        this.googleLabelLaunch = googleLabelLaunch;
    }

    public String getGoogleLabelPurchase() {
        return googleLabelPurchase;
    }

    public void setGoogleLabelPurchase(String googleLabelPurchase) {
        this.googleLabelPurchase = googleLabelPurchase;
    }

    /**
     * Also the live map: writes through this reference are seen by every other reader.
     */
    public Map<String, String> getFireBaseReportJsonInfoMap() {
        return fireBaseReportJsonInfoMap;
    }

    public String getFaceBookReportJson() {
        return faceBookReportJson;
    }

    public void setFaceBookReportJson(String faceBookReportJson) {
        this.faceBookReportJson = faceBookReportJson;
    }


    public boolean isSDKDebug() {
        return sdkDebug;
    }

    public void setSDKDebug(boolean sdkDebug) {
        this.sdkDebug = sdkDebug;
    }

    public boolean isAdjustReport() {
        return adjustReport;
    }

    public void setAdjustReport(boolean adjustReport) {
        this.adjustReport = adjustReport;
    }

    public boolean isAdjustIndiaReport() {
        return adjustIndiaReport;
    }

    public void setAdjustIndiaReport(boolean adjustIndiaReport) {
        this.adjustIndiaReport = adjustIndiaReport;
    }

    public boolean isGDTReport() {
        return gdtReport;
    }

    public void setGDTReport(boolean gdtReport) {
        this.gdtReport = gdtReport;
    }

    public boolean isBaiduReport() {
        return baiduReport;
    }

    public void setBaiduReport(boolean baiduReport) {
        this.baiduReport = baiduReport;
    }

    public boolean isFacebookReport() {
        return facebookReport;
    }

    public void setFacebookReport(boolean facebookReport) {
        this.facebookReport = facebookReport;
    }

    public boolean isKuaishouReport() {
        return kuaishouReport;
    }

    public void setKuaishouReport(boolean kuaishouReport) {
        this.kuaishouReport = kuaishouReport;
    }

    public boolean isFireBaseReport() {
        return fireBaseReport;
    }

    public void setFireBaseReport(boolean fireBaseReport) {
        this.fireBaseReport = fireBaseReport;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getGdtAppId() {
        return gdtAppId;
    }

    public void setGdtAppId(String gdtAppId) {
        this.gdtAppId = gdtAppId;
    }

    public String getGdtAppKey() {
        return gdtAppKey;
    }

    public void setGdtAppKey(String gdtAppKey) {
        this.gdtAppKey = gdtAppKey;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getDistributionUrl() {
        return distributionUrl;
    }

    public void setDistributionUrl(String distributionUrl) {
        this.distributionUrl = distributionUrl;
    }

    public Map<String, String> getKuaishouReportMap() {
        return kuaishouReportMap;
    }

    /**
     * Merges instead of replacing. Keys already present are overwritten, other existing keys stay,
     * and a null argument is ignored. For example, holding {a=1} and passing {b=2} leaves {a=1,
     * b=2}.
     */
    public void setKuaishouReportMap(Map<String, String> kuaishouReportMap) {
        if (kuaishouReportMap != null) {
            // putAll into a ConcurrentHashMap throws NullPointerException if the passed map holds
            // a null key or value, after copying whichever entries came first.
            this.kuaishouReportMap.putAll(kuaishouReportMap);
        }
    }

    public Map<String, String> getAppFlyerReportMap() {
        return appFlyerReportMap;
    }

    /**
     * Same merge rule as setKuaishouReportMap: null is ignored and matching keys are overwritten.
     */
    public void setAppFlyerReportMap(Map<String, String> appFlyerReportMap) {
        if (appFlyerReportMap != null) {
            this.appFlyerReportMap.putAll(appFlyerReportMap);
        }
    }

    /**
     * Merges the outer map only. The inner HashMaps are shared with the argument, so later changes
     * to them show up here.
     */
    public void setAdjustReportJsonInfoMap(Map<String, HashMap<String, String>> adjustReportJson) {
        if (adjustReportJson != null) {
            this.adjustReportJsonInfoMap.putAll(adjustReportJson);
        }

    }

    /**
     * Same merge rule as the other map setters, and it has the same null-entry restriction.
     */
    public void setFireBaseReportJsonInfoMap(Map<String, String> fireBaseReportJson) {
        if (fireBaseReportJson != null) {
            this.fireBaseReportJsonInfoMap.putAll(fireBaseReportJson);
        }
    }

    public String getAliPromotionalText() {
        return aliPromotionalText;
    }

    public void setAliPromotionalText(String aliPromotionalText) {
        this.aliPromotionalText = aliPromotionalText;
    }

    public String getChuanglanAppId() {
        return chuanglanAppId;
    }

    public void setChuanglanAppId(String chuanglanAppId) {
        this.chuanglanAppId = chuanglanAppId;
    }



    public boolean isAppsFlyerReport() {
        return appsFlyerReport;
    }

    public void setAppsFlyerReport(boolean appsFlyerReport) {
        this.appsFlyerReport = appsFlyerReport;
    }

    public boolean isTouTiaoReport() {
        return touTiaoReport;
    }

    public void setTouTiaoReport(boolean touTiaoReport) {
        this.touTiaoReport = touTiaoReport;
    }

    public String getAppFlyerToken() {
        return appFlyerToken;
    }

    public void setAppFlyerToken(String appFlyerToken) {
        this.appFlyerToken = appFlyerToken;
    }

    public void setSdkHostUrl(String sdkHostUrl) {
        this.sdkHostUrl = sdkHostUrl;
    }

    public String getSdkHostUrl() {
        return sdkHostUrl;
    }

    /**
     * Returns the live list, so a caller's changes alter the stored hosts.
     */
    public List<String> getSdkHostList() {
        return sdkHostList;
    }

    /**
     * Appends rather than replaces, and duplicates are kept. Passing [x] twice leaves [x, x], so
     * to reset the list, clear it through the getter first.
     */
    public void setSdkHostList(List<String> sdkLists) {
        if (sdkLists != null) {
            this.sdkHostList.addAll(sdkLists);
        }
    }

    public String getDiagnoseUrl() {
        return diagnoseUrl;
    }

    public void setDiagnoseUrl(String diagnoseUrl) {
        this.diagnoseUrl = diagnoseUrl;
    }

    public String getIpv6Url() {
        return ipv6Url;
    }

    public void setIpv6Url(String ipv6Url) {
        this.ipv6Url = ipv6Url;
    }

    public String getScanLoginUrl() {
        return scanLoginUrl;
    }

    public void setScanLoginUrl(String scanLoginUrl) {
        this.scanLoginUrl = scanLoginUrl;
    }

    public void setCaptchaUrl(String captchaUrl) {
        this.captchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }

    /**
     * The diagnose, ipv6, scan-login, captcha, fau and device-score URLs have plain accessors, but
     * none of them appears in toString.
     */
    public String getFauUrl() {
        return fauUrl;
    }

    public void setFauUrl(String fauUrl) {
        this.fauUrl = fauUrl;
    }

    public String getDeviceScoreUrl() {
        return deviceScoreUrl;
    }

    public void setDeviceScoreUrl(String deviceScoreUrl) {
        this.deviceScoreUrl = deviceScoreUrl;
    }

    public String getCaptchaAppId() {
        return captchaAppId;
    }

    public void setCaptchaAppId(String captchaAppId) {
        this.captchaAppId = captchaAppId;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getTermUrl() {
        return termUrl;
    }

    public void setTermUrl(String termUrl) {
        this.termUrl = termUrl;
    }

    public String getUserRuleUrl() {
        return userRuleUrl;
    }

    public void setUserRuleUrl(String url) {
        this.userRuleUrl = url;
    }

    public String getChildrenSafetyUrl() {
        return childrenSafetyUrl;
    }

    public void setChildrenSafetyUrl(String childrSafetyUrl) {
        this.childrenSafetyUrl = childrSafetyUrl;
    }

    public String getPersonalInfoUrl() {
        return personalInfoUrl;
    }

    public void setPersonalInfoUrl(String personalInfoUrl) {
        this.personalInfoUrl = personalInfoUrl;
    }

    public String getThirdShareInfoUrl() {
        return thirdShareInfoUrl;
    }

    public void setThirdShareInfoUrl(String thirdShareInfoUrl) {
        this.thirdShareInfoUrl = thirdShareInfoUrl;
    }

    public String getPrivacyOutlineUrl() {
        return privacyOutlineUrl;
    }

    public void setPrivacyOutlineUrl(String privacyOutlineUrl) {
        this.privacyOutlineUrl = privacyOutlineUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * May return null, because the field has no initializer and the setter stores whatever is
     * passed.
     */
    public List<Integer> getMianyanProviderList() {
        return mianyanProviderList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list are visible here.
     */
    public void setMianyanProviderList(List<Integer> mianyanIMSI) {
        this.mianyanProviderList = mianyanIMSI;
    }

    public boolean isShowVipEntrance() {
        return showVipEntrance;
    }

    public void setShowVipEntrance(boolean showVipEntrance) {
        this.showVipEntrance = showVipEntrance;
    }

    public String getVipApi() {
        return vipApi;
    }

    public void setVipApi(String vipApi) {
        this.vipApi = TextUtils.isEmpty(vipApi) ? "" : vipApi.contains("https://") ? vipApi.replaceAll("https://", "") : "";
    }

    public String getVipWebViewUrl() {
        return vipWebViewUrl;
    }

    public void setVipWebViewUrl(String vipWebViewUrl) {
        this.vipWebViewUrl = vipWebViewUrl;
    }

    public String getDaiKeAppId() {
        return daiKeAppId;
    }

    public void setDaiKeAppId(String daiKeAppId) {
        this.daiKeAppId = daiKeAppId;
    }

    public String getDaiKeEmail() {
        return daiKeEmail;
    }

    public void setDaiKeEmail(String daiKeEmail) {
        this.daiKeEmail = daiKeEmail;
    }

    public String getDaiKeSecret() {
        return daiKeSecret;
    }

    public void setDaiKeSecret(String daiKeSecret) {
        this.daiKeSecret = daiKeSecret;
    }

    public String getDaiKeToken() {
        return daiKeToken;
    }

    public void setDaiKeToken(String daiKeToken) {
        this.daiKeToken = daiKeToken;
    }

    public boolean isShowScanLoginEntrance() {
        return showScanLoginEntrance;
    }

    public void setShowScanLoginEntrance(boolean showScanLoginEntrance) {
        this.showScanLoginEntrance = showScanLoginEntrance;
    }

    public boolean isForceBindOrRealName() {
        return forceBindOrRealName;
    }

    public void setForceBindOrRealName(boolean forceBindOrRealName) {
        this.forceBindOrRealName = forceBindOrRealName;
    }

    public boolean isParkWayEnvState() {
        return parkWayEnvState;
    }

    public void setParkWayEnvState(boolean parkWayEnvState) {
        this.parkWayEnvState = parkWayEnvState;
    }

    /**
     * Only writer of loginRegisterType; isForbiddenLoginOrRegister is its only reader.
     */
    public void setLoginRegisterType(int loginRegisterType) {
        this.loginRegisterType = loginRegisterType;
    }

    @Override
    public String toString() {
        // Lists most fields but leaves out mainUrl, distributionUrl, ipv6Url, scanLoginUrl,
        // captchaUrl, fauUrl, deviceScoreUrl, mianyanProviderList, chuanglanAppId,
        // aliPromotionalText, showScanLoginEntrance, showAliRecommend, slsLogLevel and
        // loginRegisterType. Booleans are labelled with their is-accessor names, and maps and
        // lists print through their own toString.
        return "ConfigParmsInfo{channelId='" + channelId + '\'' +
                ", packName='" + packName + '\'' +
                ", appId='" + appId + '\'' +
                ", gameId='" + gameId + '\'' +
                ", sdkHostUrl='" + sdkHostUrl + '\'' +
                ", sdkHostList=" + sdkHostList +
                ", diagnoseUrl='" + diagnoseUrl + '\'' +
                ", captchaAppId='" + captchaAppId + '\'' +
                ", privacyUrl='" + privacyUrl + '\'' +
                ", termUrl='" + termUrl + '\'' +
                ", userRuleUrl='" + userRuleUrl + '\'' +
                ", childrenSafetyUrl='" + childrenSafetyUrl + '\'' +
                ", personalInfoUrl='" + personalInfoUrl + '\'' +
                ", thirdShareInfoUrl='" + thirdShareInfoUrl + '\'' +
                ", privacyOutlineUrl='" + privacyOutlineUrl + '\'' +
                ", adjustReportJsonInfoMap=" + adjustReportJsonInfoMap +
                ", fireBaseReportJsonInfoMap=" + fireBaseReportJsonInfoMap +
                ", faceBookReportJsonString='" + faceBookReportJson + '\'' +
                ", kuaishouReportMap=" + kuaishouReportMap +
                ", appFlayerReportMap=" + appFlyerReportMap +
                ", appFlyerToken='" + appFlyerToken + '\'' +
                ", vipApi='" + vipApi + '\'' +
                ", vipWebViewUrl='" + vipWebViewUrl + '\'' +
                ", daiKeAppId='" + daiKeAppId + '\'' +
                ", daiKeEmail='" + daiKeEmail + '\'' +
                ", daiKeSecret='" + daiKeSecret + '\'' +
                ", daiKeToken='" + daiKeToken + '\'' +
                ", isDaiKeEmail=" + daiKeEmailFlag +
                ", tictokAppkey='" + tictokAppkey + '\'' +
                ", facebookAppId='" + facebookAppId + '\'' +
                ", facebookAppInviteUrl='" + facebookAppInviteUrl + '\'' +
                ", facebookAppSecret='" + facebookAppSecret + '\'' +
                ", googleConversionId='" + googleConversionId + '\'' +
                ", googleLabelInstall='" + googleLabelInstall + '\'' +
                ", googleLabelLaunch='" + googleLabelLaunch + '\'' +
                ", googleLabelPurchase='" + googleLabelPurchase + '\'' +
                ", googleClientId='" + googleClientId + '\'' +
                ", googleGameId='" + googleGameId + '\'' +
                ", googleLoginType='" + googleLoginType + '\'' +
                ", googlePublicKey='" + googlePublicKey + '\'' +
                ", gdtAppId='" + gdtAppId + '\'' +
                ", gdtAppKey='" + gdtAppKey + '\'' +
                ", huaweiAbroadAppId='" + huaweiAbroadAppId + '\'' +
                ", environment='" + environment + '\'' +
                ", stage='" + stage + '\'' +
                ", paySsionApiKey='" + paySsionApiKey + '\'' +
                ", paySsionSecretKey='" + paySsionSecretKey + '\'' +
                ", qqAppId='" + qqAppId + '\'' +
                ", wechatAppId='" + wechatAppId + '\'' +
                ", weiboAppKey='" + weiboAppKey + '\'' +
                ", weiboRedirectUrl='" + weiboRedirectUrl + '\'' +
                ", toutiaoAppId='" + toutiaoAppId + '\'' +
                ", twitterConsumerKey='" + twitterConsumerKey + '\'' +
                ", twitterConsumerSecret='" + twitterConsumerSecret + '\'' +
                ", twitterCallbackUrl='" + twitterCallbackUrl + '\'' +
                ", adjustAppSecret='" + adjustAppSecret + '\'' +
                ", adjustAppToken='" + adjustAppToken + '\'' +
                ", adjustActivation='" + adjustActivation + '\'' +
                ", kuaishouAppId='" + kuaishouAppId + '\'' +
                ", kuaishouAppName='" + kuaishouAppName + '\'' +
                ", isSDKDebug=" + sdkDebug +
                ", isAdjustReport=" + adjustReport +
                ", isAdjustIndiaReport=" + adjustIndiaReport +
                ", isGDTReport=" + gdtReport +
                ", isTouTiaoReport=" + touTiaoReport +
                ", isAppsFlyerReport=" + appsFlyerReport +
                ", isBaiduReport=" + baiduReport +
                ", isFacebookReport=" + facebookReport +
                ", isKuaishouReport=" + kuaishouReport +
                ", isFireBaseReport=" + fireBaseReport +
                ", isAdwordsReport=" + adwordsReport +
                ", isPlayPhoneReport=" + playPhoneReport +
                ", isSDKTraceLogReport=" + sdkTraceLogReport +
                ", isSLSStopReport=" + slsStopReport +
                ", isForceBindOrRealName=" + forceBindOrRealName +
                ", isShowVipEntrance=" + showVipEntrance +
                ", isParkWayEnvState=" + parkWayEnvState +
                '}';
    }
}
