/*
 * Splits text on numbers, including grouped forms like 1,000, and returns the first non-empty
 * piece, or "" if there is none.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

public class SegmentExtractor {

    public static String extractFirstSegment(String serverResult) {
        // 按数字分割，得到分割项目列表
        String[] resultList = serverResult.split("[0-9]+([,]?[.]?[']?[·]?[ ]?[0-9.]+)*");
        // Example: "1,000 Gold" splits into ["", " Gold"] and returns " Gold".
        for (int i = 0; i < resultList.length; i++) {
            String str = resultList[i];
            if (!TextUtils.isEmpty(str)) { // 返回第一个非空片段
                return str;
            }
        }
        return "";
    }
}
