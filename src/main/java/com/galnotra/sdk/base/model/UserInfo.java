/*
 * Stores account details beside a registry of bound login types, each bound type paired with its
 * own copy of a state map, plus a free-form string map of extra values. Bound types enter through
 * addBoundLoginType and its bulk variants and leave through removeBoundLoginType. Those methods
 * keep the type set and the state map in step under a lock on this object, while the extra map
 * uses its own lock. Getters for the collections return copies, and from builds a new instance
 * copying selected fields.
 */
package com.galnotra.sdk.base.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserInfo implements Serializable {
    public static final long serialVersionUID = 2303087093890879668L;

    public static final String KEY_BOUND_ID = "bound_id";
    public String open_id;
    public String gmOpenId;
    public int restPoint;
    public boolean newReg = false;
    public String associatePhone;
    public String associateEmail;
    public boolean identified = false;
    /**
     * Unlike identified and newReg, which start false, this flag starts true; the bind phone and
     * email start as empty strings while the associate phone and email start as null.
     */
    public boolean abusePrevented = true;
    public String bindPhone = "";
    public String bindEmail = "";
    public String ip;
    public String userRegion;
    public String lilithId = "";
    public String lilithToken = "";
    public String bindFaceBookName;
    public String bindGoogleName;
    public String bindPGSName;

    public boolean hasPass;
    public boolean needBindAccount;
    public String sdkServerRegion;
    /**
     * Each type added through addBoundLoginType also gets a key in boundInfoMap, and
     * removeBoundLoginType drops both, so the two stay matched when changed through those methods.
     */
    public final HashSet<LoginType> boundLoginTypes;
    public final HashMap<String, String> userExtra;
    public final HashMap<LoginType, HashMap<String, String>> boundInfoMap;

    /**
     * 构造函数
     */
    public UserInfo() {
        this.boundLoginTypes = new HashSet<>();
        this.boundInfoMap = new HashMap<>();
        this.userExtra = new HashMap<>();
    }

    public static final UserInfo from(UserInfo iUserInfo) {
        if (iUserInfo == null) {
            return null;
        }

        // The new instance starts with empty collections, which are then filled from the source.
        // The outer collections are new, but the per-type state maps are the same objects as in
        // the source, so editing one affects both. Fields not copied here, such as bindPhone,
        // bindEmail and the bound account names, keep their defaults.
        UserInfo outUserInfo = new UserInfo();
        outUserInfo.associatePhone = iUserInfo.associatePhone;
        outUserInfo.associateEmail = iUserInfo.associateEmail;
        outUserInfo.newReg = iUserInfo.newReg;
        outUserInfo.identified = iUserInfo.identified;
        outUserInfo.abusePrevented = iUserInfo.abusePrevented;
        outUserInfo.boundLoginTypes.addAll(iUserInfo.boundLoginTypes);
        outUserInfo.boundInfoMap.putAll(iUserInfo.boundInfoMap);
        outUserInfo.userExtra.putAll(iUserInfo.userExtra);
        outUserInfo.restPoint = iUserInfo.restPoint;

        outUserInfo.ip = iUserInfo.ip;

        outUserInfo.open_id = iUserInfo.open_id;
        outUserInfo.gmOpenId = iUserInfo.gmOpenId;
        outUserInfo.userRegion = iUserInfo.userRegion;

        outUserInfo.hasPass = iUserInfo.hasPass;
        outUserInfo.needBindAccount = iUserInfo.needBindAccount;

        outUserInfo.sdkServerRegion = iUserInfo.sdkServerRegion;

        return outUserInfo;
    }

    /**
     * More than one bound type always counts as bound, a single type counts only when its
     * getLoginType value is positive, and an empty set returns false. For example, a set holding
     * only one type whose value is 0 returns false.
     */
    public boolean aboradHasBindAnyOne() {
        if (this.boundLoginTypes.size() > 1) {
            return true;
        }

        if (this.boundLoginTypes.size() == 1) {
            return boundLoginTypes.iterator().next().getLoginType() > 0;
        }

        return false;
    }

    public void addBoundLoginType(LoginType iLoginType) {
        // Delegates with an empty state map, so the type is recorded with no state.
        addBoundLoginType(iLoginType, new HashMap<>());
    }

    public void addBoundLoginType(LoginType iLoginType, Map<String, String> userState) {
        // Null and TYPE_NONE are ignored, so neither ever appears in the bound set.
        if (iLoginType != null && iLoginType != LoginType.TYPE_NONE) {
            synchronized (this) {
                this.boundLoginTypes.add(iLoginType);
                // An existing entry is never replaced: adding a type a second time with new state
                // keeps the first state map. The stored map is a copy, so the caller's map can
                // change afterwards without effect here.
                if (!this.boundInfoMap.containsKey(iLoginType)) {
                    HashMap<String, String> state = userState == null ? new HashMap<>() : new HashMap<>(userState);
                    this.boundInfoMap.put(iLoginType, state);
                }

            }
        }
    }

    /**
     * Adds each element through the single-type method, so null and TYPE_NONE elements are skipped
     * and every new type gets an empty state map.
     */
    public void addBoundLoginTypes(Collection<LoginType> iBoundLoginTypes) {
        if (iBoundLoginTypes != null && !iBoundLoginTypes.isEmpty()) {
            for (LoginType loginType : iBoundLoginTypes) {
                addBoundLoginType(loginType);
            }
        }

    }

    /**
     * Each key is added with its own state map, which is copied; a key with a null value is
     * recorded with an empty state map.
     */
    public void addBoundLoginTypes(Map<LoginType, Map<String, String>> iBoundLoginTypeMap) {
        if (iBoundLoginTypeMap != null && !iBoundLoginTypeMap.isEmpty()) {
            for (LoginType loginType : iBoundLoginTypeMap.keySet()) {
                Map<String, String> stateMap = iBoundLoginTypeMap.get(loginType);
                addBoundLoginType(loginType, stateMap);
            }
        }

    }

    public boolean containsLoginType(LoginType type) {
        return this.boundLoginTypes.contains(type);
    }

    /**
     * True as soon as any one of the four login types named here is bound; any other bound type,
     * guest types included, leaves the result false.
     */
    public boolean domesticHasBindAnyOne() {
        return this.boundLoginTypes.contains(LoginType.TYPE_MOBILE_LOGIN) || this.boundLoginTypes.contains(LoginType.TYPE_QQ_LOGIN) || this.boundLoginTypes.contains(LoginType.TYPE_WECHAT_LOGIN) || this.boundLoginTypes.contains(LoginType.TYPE_WEIBO_LOGIN);
    }

    public String getAssociateEmail() {
        return this.associateEmail;
    }

    public String getAssociatePhone() {
        return this.associatePhone;
    }

    public String getBindEmail() {
        return this.bindEmail;
    }

    public String getBindFaceBookName() {
        return this.bindFaceBookName;
    }

    public String getBindGoogleName() {
        return this.bindGoogleName;
    }

    public String getBindPGSName() {
        return this.bindPGSName;
    }

    public String getBindPhone() {
        return this.bindPhone;
    }

    public Map<LoginType, Map<String, String>> getBoundInfoMap() {
        // The outer map is a new HashMap, but its values are the stored state maps themselves, so
        // writes into a returned value change this object.
        return new HashMap<>(this.boundInfoMap);
    }

    public Set<LoginType> getBoundLoginTypes() {
        return new HashSet<>(this.boundLoginTypes);
    }

    public String getGmOpenId() {
        return gmOpenId;
    }

    public String getIp() {
        return this.ip;
    }

    public String getLilithId() {
        return this.lilithId;
    }

    public String getLilithToken() {
        return this.lilithToken;
    }

    public Map<String, String> getLoginTypeInfo(LoginType iLoginType) {
        // Returns null for an unbound type, otherwise a copy of its state map that callers may
        // change freely.
        return !this.boundInfoMap.containsKey(iLoginType) ? null : new HashMap<>(this.boundInfoMap.get(iLoginType));
    }

    public String getOpen_id() {
        return this.open_id;
    }

    public int getRestPoint() {
        return this.restPoint;
    }

    public String getSdkServerRegion() {
        return sdkServerRegion;
    }

    public Map<String, String> getUserExtra() {
        return new HashMap<>(this.userExtra);
    }

    public String getUserExtraValue(String iKey) {
        return this.userExtra.get(iKey);
    }

    public String getUserRegion() {
        return this.userRegion;
    }

    public boolean isAbusePrevented() {
        return this.abusePrevented;
    }

    public boolean isHasPass() {
        return hasPass;
    }

    public boolean isIdentified() {
        return this.identified;
    }

    public boolean isNeedBindAccount() {
        return needBindAccount;
    }

    public boolean isNewReg() {
        return this.newReg;
    }

    /**
     * Skips null or empty keys and null values, and stores every other value as its toString text;
     * for example, an int 5 is stored as "5". An existing key is overwritten.
     */
    public void putUserExtra(Bundle iUserExtraInfo) {
        if (iUserExtraInfo != null && !iUserExtraInfo.isEmpty()) {
            synchronized (this.userExtra) {
                Set<String> keys = iUserExtraInfo.keySet();
                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }

                    Object value = iUserExtraInfo.get(key);
                    if (value != null) {
                        this.userExtra.put(key, value.toString());
                    }

                }
            }
        }

    }

    /**
     * Unlike the other overloads, this stores null keys and values as given, since HashMap accepts
     * both.
     */
    public void putUserExtra(String iKey, String iValue) {
        synchronized (this.userExtra) {
            this.userExtra.put(iKey, iValue);
        }
    }

    /**
     * Copies all entries and overwrites any existing keys; a null or empty map changes nothing.
     */
    public void putUserExtra(Map<String, String> iUserExtraInfo) {
        if (iUserExtraInfo != null && !iUserExtraInfo.isEmpty()) {
            synchronized (this.userExtra) {
                this.userExtra.putAll(iUserExtraInfo);
            }
        }

    }

    public void removeBoundLoginType(LoginType iLoginType) {
        if (iLoginType == null) {
            return;
        }

        // Both removals share one lock, so another method synchronized on this object never sees
        // the type in one collection but not the other. Removing an unbound type changes nothing.
        synchronized (this) {
            this.boundLoginTypes.remove(iLoginType);
            this.boundInfoMap.remove(iLoginType);
        }
    }

    public void setAbusePrevented(boolean bAbusePrevented) {
        this.abusePrevented = bAbusePrevented;
    }

    public void setAssociateEmail(String associateEmail) {
        this.associateEmail = associateEmail;
    }

    public void setAssociatePhone(String associatePhone) {
        this.associatePhone = associatePhone;
    }

    public void setBindEmail(String sBindEmail) {
        this.bindEmail = sBindEmail;
    }

    public void setBindFaceBookName(String bindFaceBookName) {
        this.bindFaceBookName = bindFaceBookName;
    }

    public void setBindGoogleName(String bindGoogleName) {
        this.bindGoogleName = bindGoogleName;
    }

    public void setBindPGSName(String bindPGSName) {
        this.bindPGSName = bindPGSName;
    }

    public void setBindPhone(String bindPhone) {
        this.bindPhone = bindPhone;
    }

    public void setGmOpenId(String gmOpenId) {
        this.gmOpenId = gmOpenId;
    }


    public void setHasPass(boolean hasPass) {
        this.hasPass = hasPass;
    }

    public void setIdentified(boolean bIdentified) {
        this.identified = bIdentified;
    }

    public void setIp(String sIP) {
        this.ip = sIP;
    }

    public void setLilithId(String lilithId) {
        this.lilithId = lilithId;
    }

    public void setLilithToken(String lilithToken) {
        this.lilithToken = lilithToken;
    }

    public void setNeedBindAccount(boolean needBindAccount) {
        this.needBindAccount = needBindAccount;
    }

    public void setNewReg(boolean bNewReg) {
        this.newReg = bNewReg;
    }

    public void setOpen_id(String openid) {
        this.open_id = openid;
    }

    public void setRestPoint(int restPoint) {
        this.restPoint = restPoint;
    }

    public void setSdkServerRegion(String sdkServerRegion) {
        this.sdkServerRegion = sdkServerRegion;
    }

    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    @Override
    public String toString() {
        // Leaves out the contact fields, ip, the regions and userExtra.
        return "{openid='" + this.open_id + '\'' + ", gmOpenId=" + this.gmOpenId + ", restPoint=" + this.restPoint +
                ", bNewReg=" + this.newReg + ", bIdentified=" + this.identified +
                ", bAbusePrevented=" + this.abusePrevented + ", boundTypes=" + this.boundLoginTypes +
                ", boundInfoMap=" + this.boundInfoMap + ", lilithId=" + this.lilithId + ", hasPass=" + this.hasPass +
                ", needBindAccount=" + this.needBindAccount + ", bindPGSName=" + this.bindPGSName + '}';
    }
}
