/*
 * Collects device facts such as Android ID, ABIs, the font weight setting, advertising ID, MAC
 * address, IMEI and storage mode, each from a static method. Several identifier getters return
 * null unless a context is given and AppUtils2.isMainProcess reports true, and the MAC and IMEI
 * paths also check runtime permissions first. Font weight and legacy-storage results are cached in
 * static fields after the first read. ABI lookups pick a source by API level and fall back to
 * SystemPropReader on older releases.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import sh.lilith.lilithchat.core.log.AppLogger;

/**
 * 设备信息获取工具类
 */
public final class DeviceInfo {

    /**
     * Set on the first Q+ call of isExternalStorageLegacy so the Environment query runs once; the
     * next field holds the cached answer.
     */
    private static boolean legacyStorageChecked;
    private static boolean legacyExternalStorage;

    /**
     * Returns null for a null context or outside the main process, otherwise the Settings.Secure
     * ANDROID_ID value.
     */
    public static final String getAndroidId(Context context) {
        if (context == null) return null;
        if (!AppUtils2.isMainProcess(context)) return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * On API 21+ this wraps Build.SUPPORTED_ABIS in a fixed-size list view that callers can't add
     * to or remove from; below 21 it parses the ro.product.cpu.abilist property and may return
     * null.
     */
    public static final List<String> getCpuAbiList() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            return Arrays.asList(android.os.Build.SUPPORTED_ABIS);
        }
        return readAbiListFromProps();
    }

    /**
     * Starts from Build.CPU_ABI and on API 21+ replaces it with the first entry of getCpuAbiList,
     * unless that list is empty.
     */
    public static final String getPrimaryAbi() {
        String primaryAbi = android.os.Build.CPU_ABI;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            List<String> abis = getCpuAbiList();
            if (abis == null || abis.isEmpty()) return primaryAbi;
            primaryAbi = abis.get(0);
        }
        return primaryAbi;
    }

    /**
     * -1 means not yet read; getFontWeightAdjustment replaces it and returns the stored value from
     * then on.
     */
    private static int cachedFontWeight = -1;


    /**
     * Picks the filter by API level, and both filters keep only the ABIs matching the process
     * bitness; below Lollipop the two legacy Build fields are returned unfiltered.
     */
    public static String[] getAbiArray(){
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M){
            return Abi23Filter.getAbis();
        } else if (sdk >= Build.VERSION_CODES.LOLLIPOP){
            return LegacyAbiFilter.getAbis();
        } else {
            return new String[] {android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2};
        }
    }

    /**
     * 获取设备字体粗细偏移量
     */
    public static int getFontWeightAdjustment(Context context){

        if(context == null){
            AppLogger.Logger.warn("getDeviceFontSetting context null:");
            return 0;
        }

        if (!AppUtils2.isMainProcess(context)) {
            AppLogger.Logger.warn("getDeviceFontSetting not foreground:");
            return 0;
        }

        // The cache is filled only when a branch assigns it. On Samsung below JELLY_BEAN_MR1 no
        // branch does, so -1 is returned and the lookup reruns on each call.
        if(cachedFontWeight == -1){

            try {

                // For Samsung brands, any positive Global "bold_text" value maps to an offset of
                // 300, otherwise 0. Other brands return the Secure "font_weight_adjustment" value
                // as is, defaulting to 0.
                if (!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.toLowerCase().contains("samsung")) {
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        int samsungFontWeight = Settings.Global.getInt(context.getContentResolver(), "bold_text", 0);
                        if(samsungFontWeight>0){
                            cachedFontWeight = 300;
                        } else {
                            cachedFontWeight = 0;
                        }
                    }
                } else {

                    cachedFontWeight = Settings.Secure.getInt(context.getContentResolver(), "font_weight_adjustment", 0);

                }
            } catch (Exception e){
                e.printStackTrace();
            }

            AppLogger.Logger.info("getDeviceFontSetting get fontWeightAjustment:" + cachedFontWeight+",brand:"+Build.BRAND);
        }

        return cachedFontWeight;
    }

    /**
     * catch(Exception) also catches the NameNotFoundException that the helper rethrows unchecked
     * and its main-thread IllegalStateException, turning both into "".
     */
    public static String getAdvertisingId(Context context){
        String adId;
        try {
            adId = AdvertisingIdHelper.getAdvertisingId(context);
        } catch (Exception e){
            e.printStackTrace();
            adId = "";
        }
        return adId;
    }

    public static String getOsVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Below Q this returns false. On Q+ it returns true when Environment.isExternalStorageLegacy
     * reports false, and that query runs only once per process; FileUtils.resolveContentPath
     * copies content URIs only when this is true.
     */
    public static boolean isExternalStorageLegacy(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if(!legacyStorageChecked){
                legacyStorageChecked = true;
                legacyExternalStorage = Environment.isExternalStorageLegacy();
            }
            return ! legacyExternalStorage;
        }
        return false;
    }

    /**
     * Used on API 23+, where Process.is64Bit gives the process bitness directly.
     */
    private static final class Abi23Filter {
        public static String[] getAbis(){
            String[] abis = Build.SUPPORTED_ABIS;
            TreeSet<String> legalABIs = new TreeSet<>();
            if (is64Bit()) {//is64Bit
                legalABIs.add("arm64-v8a");
                legalABIs.add("x86_64");
            } else {
                legalABIs.add("armeabi-v7a");
                legalABIs.add("x86");
            }
            ArrayList<String> result = new ArrayList<>();
            // Output keeps SUPPORTED_ABIS order; the TreeSet serves only as a membership test.
            // Example: a 64-bit process on a device with [arm64-v8a, armeabi-v7a, armeabi] yields
            // [arm64-v8a], and a 32-bit one yields [armeabi-v7a].
            for (String abi : abis) {
                if (legalABIs.contains(abi)) {
                    result.add(abi);
                }
            }
            return result.toArray(new String[result.size()]);
        }

        public static boolean is64Bit(){
            return android.os.Process.is64Bit();
        }
    }

    /**
     * Used on API 21-22, where bitness comes from the link target of /proc/self/exe.
     */
    private static final class LegacyAbiFilter {
        public static String[] getAbis() {
            String[] abis = Build.SUPPORTED_ABIS;
            TreeSet<String> legalABIs = new TreeSet<>();
            try {
                if (is64BitProcess()) {//is64Bit
                    legalABIs.add("arm64-v8a");
                    legalABIs.add("x86_64");
                } else {
                    legalABIs.add("armeabi-v7a");
                    legalABIs.add("x86");
                }
            } catch (Exception e) {
                // If readlink fails, this logs and returns the unfiltered SUPPORTED_ABIS array.
                AppLogger.Logger.warn("Could not read /proc/self/exe. Falling back to default ABI list: %s.Err msg: %s", Arrays.toString(abis), e.getMessage());
                return Build.SUPPORTED_ABIS;
            }
            ArrayList<String> result = new ArrayList<>();
            for (String abi : abis) {
                if (legalABIs.contains(abi)) {
                    result.add(abi);
                }
            }
            return result.toArray(new String[result.size()]);
        }

        public static boolean is64BitProcess() throws ErrnoException {
            String exe = Os.readlink("/proc/self/exe");
            // Any "64" in the resolved executable path counts as 64-bit.
            return exe.contains("64");
        }
    }

    /**
     * Splits the comma-separated property, trimming and lowercasing each entry; returns null when
     * the property is absent.
     */
    private static final List<String> readAbiListFromProps() {
        String cpuAbi = SystemPropReader.getProp("ro.product.cpu.abilist");
        if (cpuAbi != null) {
            String abis[] = cpuAbi.split(",");
            if (abis != null && abis.length > 0) {
                List<String> result = new ArrayList<>();
                for (String abi : abis) {
                    if (abi == null)
                        continue;
                    result.add(abi.trim().toLowerCase());
                }
                return result;
            }
        }
        return null;
    }
    /**
     * Tries the sysfs address files of wlan0 and then eth0 without any permission check. Only if
     * both fail does it need a main-process context and both permissions to ask WifiManager. A
     * missing permission yields "", while other failures yield null.
     */
    public static String getMacAddress(final Context context) {
        String wlanMac = readNetAddress("wlan0");
        if (wlanMac != null) {
            // trim drops surrounding whitespace such as the file's trailing newline.
            return wlanMac.trim();
        }

        String ethMac = readNetAddress("eth0");
        if (ethMac != null) {
            return ethMac.trim();
        }

        if (context == null) return null;
        if (!AppUtils2.isMainProcess(context)) return null;

        if (context.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED
                && context.checkPermission("android.permission.LOCAL_MAC_ADDRESS", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null) {
                try {
                    String wifiMacAddress = wInfo.getMacAddress();
                    if (wifiMacAddress != null) {
                        return wifiMacAddress.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        Log.d("LilithChat", "######## resolveMacAddress fail,no permission");
        return "";
    }

    public static String getExternalStoragePath() {
        String path = "";
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir != null && externalDir.exists()) {
            path = externalDir.getAbsolutePath();
        }
        return path;
    }

    /**
     * Reads the whole /sys/class/net/<netcard>/address file into a string; a missing file or a
     * read error gives null, and the reader is closed in every case.
     */
    private static final String readNetAddress(String netcard) {
        BufferedReader reader = null;
        try {
            String fname = "/sys/class/net/" + netcard + "/address";

            StringBuilder fileData = new StringBuilder(1000);
            reader = new BufferedReader(new FileReader(fname), 1024);
            char[] buf = new char[1024];
            int numRead = 0;

            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            return fileData.toString();
        } catch (IOException ex) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取设备IMEI
     */
    public static String getImei(Context context) {
        if (context == null) {
            return null;
        }
        if (!AppUtils2.isMainProcess(context)) return null;

        // Returns the device ID only when READ_PHONE_STATE is granted and the release is below Q;
        // every other path, including a SecurityException, gives null.
        if (context.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    return tm.getDeviceId();
                } catch (SecurityException e) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns false for a null context, otherwise whether the package manager reports the named
     * HPE_EXPERIENCE system feature.
     */
    public static boolean isHpeExperience(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

}
