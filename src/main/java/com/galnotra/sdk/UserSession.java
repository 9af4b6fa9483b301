/*
 * Keeps the session's user, role, VIP info, login result and a bundle of string extras in memory.
 * Setting a non-null user broadcasts its guest, identification, mobile binding and domestic flags
 * and saves the same flags to shared preferences. Setting a login result also persists it, so
 * getLoginResult can fall back to the stored copy when the field is empty.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.VipInfo;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;

public class UserSession extends AbstractJsInvoker {

    public RoleInfo roleInfo;
    public LoginExtraInfo user;
    public User currentUser;
    public VipInfo vipInfo;
    public final Bundle extras = new Bundle();

    /**
     * Role info starts as an empty object, so getRoleInfo returns non-null unless setRoleInfo is
     * passed null.
     */
    public UserSession() {
        roleInfo = new RoleInfo();
    }

    public User getUser() {
        return currentUser;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setRoleInfo(RoleInfo info) {
        this.roleInfo = info;
    }

    public void setUser(User newUser) {
        currentUser = newUser;
        // A null user clears the field but sends no broadcast and leaves the stored flags as they
        // were.
        if (currentUser == null) {
            return;
        }
        boolean isForeign = AppUtils.getConfigValue(SDKRuntime.getInstance().getApplicationContext(), "lilith_sdk_is_foreign", false);
        // Domestic is the inverse of the foreign config value, which defaults to false, so a
        // missing value counts as domestic.
        boolean isDomestic = !isForeign;
        String requiredAction = Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext());
        Intent intent = new Intent(requiredAction);
        intent.putExtra("type", 40);

        intent.putExtra("isGuest", newUser.isGuest());
        intent.putExtra("isIdentified", newUser.userInfo.isIdentified());
        intent.putExtra("isBindMobile", newUser.userInfo.containsLoginType(LoginType.TYPE_MOBILE_LOGIN));
        intent.putExtra("isDomestic", isDomestic);
        SDKRuntime.getInstance().sendBroadcast(intent);

        // The same four flags are written to preferences after the broadcast, and apply makes the
        // write asynchronous.
        SharedPreferences sharedPreferences = SDKRuntime.getInstance().getApplicationContext().getSharedPreferences("com.galnotra.lilithsdk.user_bind_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isGuest", newUser.isGuest());
        editor.putBoolean("isIdentified", newUser.userInfo.isIdentified());
        editor.putBoolean("isBindMobile", newUser.userInfo.containsLoginType(LoginType.TYPE_MOBILE_LOGIN));
        editor.putBoolean("isDomestic", isDomestic);
        editor.apply();
    }

    public void setVipInfo(VipInfo info) {
        this.vipInfo = info;
    }

    public void setLoginResult(LoginExtraInfo result) {
        // A null result is ignored, which keeps both the field and the saved copy.
        if (result == null) {
            return;
        }
        user = result;
        HexUtils.saveObject(SDKRuntime.getInstance().getApplicationContext(), "loginResult_detail", result);
    }

    public void putExtra(String key, String value) {
        // Empty or null keys are ignored by every extras method: put does nothing, get returns
        // null and has returns false.
        if (!TextUtils.isEmpty(key)) {
            extras.putString(key, value);
        }
    }

    public LoginExtraInfo getLoginResult() {
        // When the field is empty, for example after a restart, the saved copy is read back and
        // cast each time; it is not cached in the field.
        if (user != null) {
            return user;
        }
        return (LoginExtraInfo) HexUtils.readObject(SDKRuntime.getInstance().getApplicationContext(), "loginResult_detail");
    }

    public String getExtra(String key) {
        if (!TextUtils.isEmpty(key)) {
            return extras.getString(key);
        }
        return null;
    }

    public boolean hasExtra(String key) {
        if (!TextUtils.isEmpty(key)) {
            return extras.containsKey(key);
        }
        return false;
    }

    public void removeExtra(String key) {
        if (!TextUtils.isEmpty(key)) {
            extras.remove(key);
        }
    }

    public VipInfo getVipInfo() {
        if (vipInfo != null) {
            return vipInfo;
        }
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }
}
