/*
 * Holds one device's hardware profile and score figures as plain public fields, each with a getter
 * and setter, plus a list of string-keyed score maps. The list is filled one map at a time through
 * addMobileScoreMap and read either whole or by its first entry. The scalar fields are independent
 * of the list and of each other. Nothing is validated or derived here, so every value is exactly
 * what a caller last assigned, and toString renders the whole state for logging.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileScoreInfo implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it makes previously serialized
     * instances fail to deserialize with an InvalidClassException.
     */
    public static final long serialVersionUID = -1792170204023487629L;
    /**
     * Starts as an empty ArrayList, so reads never see null unless a caller assigns null to this
     * public field directly. Maps are kept in insertion order, and duplicates or null entries are
     * accepted.
     */
    public List<Map<String, String>> mobileScoreList = new ArrayList<>();

    public String deviceModel; //设备机型
    public String socModel; //手机芯片/SoC
    public String socManu; //厂商
    public String socSeries; //系列
    public String cpuModel; //CPU
    public String cpuIns; //指令集
    public String cpuCoreArch; //核心架构
    /**
     * Unset numeric fields keep Java defaults, 0 for the ints and 0.0 for the doubles, so a zero
     * here cannot be told apart from a value never supplied.
     */
    public int cpuCore; //核心数量
    public double cpuFreqGhz; //频率(GHz)
    public String gpuManu; //GPU厂商
    public String gpuModel; //GPU型号
    public int gpuFreqMhz; //GPU工作频率(MHz)
    public String appleGraphApiVer; //Apple的苹果图形API
    public String androidVulkanVer; //Android的vulkan版本
    public String androidOpenglVer; //Android的opengl版本
    public String storageType; // 存储类型
    public String memArch; //内存架构
    /**
     * Unlike the other measured figures, this bandwidth is kept as text, so callers get the raw
     * string and must parse it themselves.
     */
    public String memBandGbs; //内存带宽(GB/s)
    public double mbGeekbench; //mobile_geekbench
    public double gpuFflops; //gpu_float_flops(FLOPS)
    public String matchResult;

    public MobileScoreInfo() {
    }

    /**
     * Appends the caller's map by reference without copying, so later changes the caller makes to
     * that map show up in this object's list.
     */
    public void addMobileScoreMap(Map<String, String> scoreMap) {
        mobileScoreList.add(scoreMap);
    }

    public String getAndroidOpenglVer() {
        return androidOpenglVer;
    }

    public String getAndroidVulkanVer() {
        return androidVulkanVer;
    }

    public String getAppleGraphApiVer() {
        return appleGraphApiVer;
    }

    public int getCpuCore() {
        return cpuCore;
    }

    public String getCpuCoreArch() {
        return cpuCoreArch;
    }

    public double getCpuFreqGhz() {
        return cpuFreqGhz;
    }

    public String getCpuIns() {
        return cpuIns;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Returns the map added first, or null when nothing has been added; for example, after adding
     * maps A then B this returns A.
     */
    public Map<String, String> getFirstMobileScoreMap() {
        Map<String, String> map = null;
        if (!mobileScoreList.isEmpty() && mobileScoreList.size() > 0) {
            map = mobileScoreList.get(0);
        }
        return map;
    }

    public double getGpuFflops() {
        return gpuFflops;
    }

    public int getGpuFreqMhz() {
        return gpuFreqMhz;
    }

    public String getGpuManu() {
        return gpuManu;
    }

    public String getGpuModel() {
        return gpuModel;
    }

    public String getMatchResult() {
        return matchResult;
    }

    public double getMbGeekbench() {
        return mbGeekbench;
    }

    public String getMemArch() {
        return memArch;
    }

    public String getMemBandGbs() {
        return memBandGbs;
    }

    /**
     * Hands out the live list rather than a copy, so adding or removing through the returned
     * reference changes this object directly.
     */
    public List<Map<String, String>> getMobileScoreList() {
        return mobileScoreList;
    }

    public String getSocManu() {
        return socManu;
    }

    public String getSocModel() {
        return socModel;
    }

    public String getSocSeries() {
        return socSeries;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setAndroidOpenglVer(String androidOpenglVer) {
        this.androidOpenglVer = androidOpenglVer;
    }

    public void setAndroidVulkanVer(String androidVulkanVer) {
        this.androidVulkanVer = androidVulkanVer;
    }

    public void setAppleGraphApiVer(String appleGraphApiVer) {
        this.appleGraphApiVer = appleGraphApiVer;
    }

    public void setCpuCore(int cpuCore) {
        this.cpuCore = cpuCore;
    }

    public void setCpuCoreArch(String cpuCoreArch) {
        this.cpuCoreArch = cpuCoreArch;
    }

    public void setCpuFreqGhz(double cpuFreqGhz) {
        this.cpuFreqGhz = cpuFreqGhz;
    }

    public void setCpuIns(String cpuIns) {
        this.cpuIns = cpuIns;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setGpuFflops(double gpuFflops) {
        this.gpuFflops = gpuFflops;
    }

    public void setGpuFreqMhz(int gpuFreqMhz) {
        this.gpuFreqMhz = gpuFreqMhz;
    }

    public void setGpuManu(String gpuManu) {
        this.gpuManu = gpuManu;
    }

    public void setGpuModel(String gpuModel) {
        this.gpuModel = gpuModel;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }

    public void setMbGeekbench(double mbGeekbench) {
        this.mbGeekbench = mbGeekbench;
    }

    public void setMemArch(String memArch) {
        this.memArch = memArch;
    }

    public void setMemBandGbs(String memBandGbs) {
        this.memBandGbs = memBandGbs;
    }

    public void setSocManu(String socManu) {
        this.socManu = socManu;
    }

    public void setSocModel(String socModel) {
        this.socModel = socModel;
    }

    public void setSocSeries(String socSeries) {
        this.socSeries = socSeries;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    @Override
    public String toString() {
        // The list is printed under the label scoreList, and null strings appear as null between
        // quotes, so an unset model prints as deviceModel='null'.
        return "MobileScoreInfo{" +
                "scoreList=" + mobileScoreList +
                ", deviceModel='" + deviceModel + '\'' +
                ", socModel='" + socModel + '\'' +
                ", socManu='" + socManu + '\'' +
                ", socSeries='" + socSeries + '\'' +
                ", cpuModel='" + cpuModel + '\'' +
                ", cpuIns='" + cpuIns + '\'' +
                ", cpuCoreArch='" + cpuCoreArch + '\'' +
                ", cpuCore=" + cpuCore +
                ", cpuFreqGhz=" + cpuFreqGhz +
                ", gpuManu='" + gpuManu + '\'' +
                ", gpuModel='" + gpuModel + '\'' +
                ", gpuFreqMhz=" + gpuFreqMhz +
                ", appleGraphApiVer='" + appleGraphApiVer + '\'' +
                ", androidVulkanVer='" + androidVulkanVer + '\'' +
                ", androidOpenglVer='" + androidOpenglVer + '\'' +
                ", storageType='" + storageType + '\'' +
                ", memArch='" + memArch + '\'' +
                ", memBandGbs='" + memBandGbs + '\'' +
                ", mbGeekbench=" + mbGeekbench +
                ", gpuFflops=" + gpuFflops +
                '}';
    }

}
