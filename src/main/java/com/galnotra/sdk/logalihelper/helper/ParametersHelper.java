/*
 * Collects the values that log records need from several sources behind one lazily created
 * singleton. User identity and privacy fields live here and must be filled through initUserInfo
 * and initPrivacyInfo before their getters return real data; until then, they return whatever a
 * fresh UserInfo or PrivacyInfo holds. Most other getters read SDKConfig, AppUtils, DeviceUtils,
 * the service registry or preset data on every call, so their results follow the current
 * configuration rather than a snapshot. The init methods return this, so calls can be chained.
 */
package com.galnotra.sdk.logalihelper.helper;

import com.galnotra.sdk.base.adapi.AdParkBridgeService;
import com.galnotra.sdk.base.channel.ChannelServiceFactory;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.logalihelper.helper.bean.PrivacyInfo;
import com.galnotra.sdk.logalihelper.helper.bean.UserInfo;
import com.galnotra.sdk.presetdata.LLHLogPresetDataType;
import com.galnotra.sdk.presetdata.PresetDataManager;

import java.util.List;
import java.util.Map;

/**
 * 通用的参数动态改变或者是动态获取类, 此类中的方法会根据内部行为做相应的改变,主要用于针对某些参数需要预先设置后期才能获取
 */

public class ParametersHelper {

    /**
     * Not final because initPrivacyInfo swaps in a whole new object; the privacy getters always
     * read whichever object was set last.
     */
    private PrivacyInfo privacyInfo = new PrivacyInfo();

    /**
     * Final and updated in place by initUserInfo, so each init overwrites values on the same
     * object.
     */
    private final UserInfo userInfo = new UserInfo();

    private static volatile ParametersHelper instance;

    private ParametersHelper() {

    }

    /**
     * Double-checked locking on the volatile field, so only one helper is created even under
     * concurrent first calls.
     */
    public static ParametersHelper getInstance() {
        if (instance == null) {
            synchronized (ParametersHelper.class) {
                if (instance == null) {
                    instance = new ParametersHelper();
                }
            }
        }

        return instance;
    }

    /**
     * This overload identifies the user by open, role and server ids; the other uses a numeric
     * uid. Both also take the token.
     */
    public ParametersHelper initUserInfo(String openId, String roleId, String serverId, String appToken) {
        userInfo.init(openId, roleId, serverId, appToken);
        return this;
    }

    public ParametersHelper initUserInfo(long appUid, String appToken) {
        userInfo.init(appUid, appToken);
        return this;
    }

    public boolean getSdkErrorLogStoreEnable() {
        // Enabled only for a configured level above zero; zero or a negative level disables it.
        return SDKConfig.INSTANCE.getConfigParams().getSlsLogLevel() > 0;
    }

    public boolean getGameDebugLogStoreEnable() {
        // Defaults to true when the key is absent from the read-only config bundle.
        return SDKConfig.INSTANCE.getReadOnlyConfigBundle().getBoolean("lilith_sdk_game_sls_report", true);
    }

    public String getImsi() {
        return privacyInfo.getImsi();
    }

    public String getLang() {
        // The language code of the app locale, read again on each call, so a locale change shows
        // up immediately.
        return AppUtils.getAppLocale(SDKConfig.INSTANCE.getContext()).getLanguage();
    }

    public String getChannelId() {
        return SDKConfig.INSTANCE.getConfigParams().getChannelId();
    }

    public boolean isProdState() {
        return SDKConfig.INSTANCE.getConfigParams().isParkWayEnvState();
    }

    public String getAndroidId() {
        return privacyInfo.getAndroidId();
    }

    public String getImei() {
        return privacyInfo.getImei();
    }

    public String getMac() {
        return privacyInfo.getMac();
    }

    public String getGoogleAdId() {
        return privacyInfo.getGoogleAdId();
    }

    public String getDrmId() {
        return privacyInfo.getDrmId();
    }

    public String getDeviceAbi() {
        return privacyInfo.getDeviceAbi();
    }

    public List<String> getUrlHostList() {
        return SDKConfig.INSTANCE.getConfigParams().getSdkHostList();
    }

    public String getOpenId() {
        return userInfo.getOpenId();
    }

    public String getRoleId() {
        return userInfo.getRoleId();
    }

    public String getServerId() {
        return userInfo.getServerId();
    }

    public long getUserAppUid() {
        return userInfo.getAppUid();
    }

    public String getAppToken() {
        return userInfo.getAppToken();
    }

    public String getSdkVersion() {
        return AppUtils.getSDKVersionName(SDKConfig.INSTANCE.getContext());
    }

    public String getAdSdkVersion() {
        // The ad version comes from an optional service; the method returns null when no
        // implementation is registered.
        AdParkBridgeService service = ServiceManager.getInstance().get(AdParkBridgeService.class);
        if (service != null) {
            return service.getAdVersion();
        }
        return null;
    }

    public String getGameId() {
        return SDKConfig.INSTANCE.getConfigParams().getGameId();
    }

    public String getPackageName() {
        return SDKConfig.INSTANCE.getConfigParams().getPackName();
    }

    public String getAdid() {
        return privacyInfo.getAdid();
    }

    public void setAdid(String adid) {
        // The value is printed to stdout before it is stored.
        System.out.println("ad_id = " + adid);
        privacyInfo.setAdid(adid);
    }

    public String getAfid() {
        return privacyInfo.getAfid();
    }

    public void setAfid(String afid) {
        System.out.println("af_id = " + afid);
        privacyInfo.setAfid(afid);
    }

    public String getAppId() {
        return SDKConfig.INSTANCE.getConfigParams().getAppId();
    }

    public String getChannelName() {
        // Reads the same config value as getChannelId.
        return SDKConfig.INSTANCE.getConfigParams().getChannelId();
    }

    public String getEnvId() {
        return SDKConfig.INSTANCE.getEnvId();
    }

    public String getInstallId() {
        return AppUtils.getInstallId();
    }

    public String getGmOpenId() {
        return userInfo.getGmOpenId();
    }

    public String getSocModel() {
        return DeviceUtils.getSocInfo();
    }

    public String getGpuModel() {
        return DeviceUtils.getGPUInfo();
    }

    public Map<String, String> getSlsTagParams() {
        // The tag and common maps are fetched by type from PresetDataManager at call time, so the
        // returned content depends on what has been preset so far.
        return PresetDataManager.INSTANCE.getPresetData(LLHLogPresetDataType.SLS_TAG);
    }

    public Map<String, String> getSlsCommonParams() {
        return PresetDataManager.INSTANCE.getPresetData(LLHLogPresetDataType.SLS_COMMON);
    }

    public String getChannelInfo() {
        return ChannelServiceFactory.getInstance().getChannelInfoDetail();
    }
    @Override
    public String toString() {
        // Built by calling every getter, so it also runs the device and config lookups, such as
        // SoC and GPU queries, and includes the device identifiers in plain text.
        return "ParametersHelper{" + "gameID='" + getGameId() + '\'' + ", version='" + getSdkVersion() + '\'' + ", adid='" + getAdid() + '\'' + ", packageName='" + getPackageName() + '\'' + ", appId='" + getAppId() + '\'' + ", envId='" + getEnvId() + '\'' + ", channelName='" + getChannelName() + '\'' + ", channelId='" + getChannelId() + '\'' + ", installId='" + getInstallId() + '\'' + ", openId='" + getOpenId() + '\'' + ", roleId='" + getRoleId() + '\'' + ", serverId='" + getServerId() + '\'' + ", socModel='" + getSocModel() + '\'' + ", gpuModel='" + getGpuModel() + '\'' + ", androidId='" + getAndroidId() + '\'' + ", imei='" + getImei() + '\'' + ", mac='" + getMac() + '\'' + ", googleAid='" + getGoogleAdId() + '\'' + ", drmId='" + getDrmId() + '\'' + ", deviceAbi='" + getDeviceAbi() + '\'' + ", lang='" + getLang() + '\'' + ", imsi='" + getImsi() + '\'' + ", isProdState=" + isProdState() + ", urlHostList=" + getUrlHostList() + ", gmOpenId='" + getGmOpenId() + '\'' + '}';
    }

    public ParametersHelper initPrivacyInfo(PrivacyInfo privacyInfo) {
        // Keeps the reference rather than copying fields, so later changes to the passed object
        // show through the getters.
        this.privacyInfo = privacyInfo;
        return this;
    }
}
