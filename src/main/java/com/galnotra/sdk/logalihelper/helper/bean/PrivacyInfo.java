/*
 * Holds device identifiers as strings. The full constructor fixes seven of them, and adid and afid
 * stay "" even there. adid and afid can change only through their setters.
 */
package com.galnotra.sdk.logalihelper.helper.bean;

/**
 * The device identifiers the game lets the log service see; each is "" until the game sets it.
 */
public class PrivacyInfo {

    private String imsi = "";
    private String androidId = "";
    private String imei = "";
    private String mac = "";
    private String googleAdId = "";
    private String drmId = "";
    private String deviceAbi = "";
    private String adid = "";
    private String afid = "";

    public PrivacyInfo() {
    }

    /**
     * Arguments are stored as given, so a null passed here replaces the "" default and the
     * matching getter then returns null.
     */
    public PrivacyInfo(String imsi, String androidId, String imei, String mac, String googleAdId, String drmId, String deviceAbi) {
        this.imsi = imsi;
        this.androidId = androidId;
        this.imei = imei;
        this.mac = mac;
        this.googleAdId = googleAdId;
        this.drmId = drmId;
        this.deviceAbi = deviceAbi;
    }

    public String getImsi() {
        return imsi;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getImei() {
        return imei;
    }

    public String getMac() {
        return mac;
    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    public String getDrmId() {
        return drmId;
    }

    public String getDeviceAbi() {
        return deviceAbi;
    }

    public String getAdid() {
        return adid;
    }

    /**
     * These are the only setters; the seven constructor fields can't change after construction.
     */
    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getAfid() {
        return afid;
    }

    public void setAfid(String afid) {
        this.afid = afid;
    }
}
