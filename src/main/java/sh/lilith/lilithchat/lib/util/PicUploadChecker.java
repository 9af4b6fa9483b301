/*
 * Asks the server to check an uploaded picture by URL and MD5, then reports through a callback
 * whether the check failed; a failed check also shows the server message as a toast.
 */
package sh.lilith.lilithchat.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.diagnose.ToastUtils;

public class PicUploadChecker {

    public static void checkUploadPic(String url, String md5, final ResultCallback2 callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("url", url);
            body.put("md5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PacketRequester.sendCommonRequest("/whmp/misc.checkUploadPic", body.toString(), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject rsp, int rspCode, String msg) {
                // rspCode 0 means the check passed and gives onResult(false); any other code shows
                // msg and gives onResult(true). callback must be non-null.
                if(rspCode == 0){
                    // not fail
                    callback.onResult(false);
                } else {
                    ToastUtils.showToast(msg); // 提示
                    callback.onResult(true);
                }
            }
        });
    }

    public interface ResultCallback2 {

        /**
         * true means the check failed.
         */
        void onResult(boolean fail);
    }
}
