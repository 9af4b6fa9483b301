/*
 * Lets JavaScript send a request to a server path through PacketRequester, as the native module
 * LLCHttpDataClient, and resolves the promise with the response code, message and converted data.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.util.RNConverter;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;

public class RNHttpDataClientWrapper extends ReactContextBaseJavaModule {

    public RNHttpDataClientWrapper(ReactApplicationContext context) {
        super(context);
    }

    /**
     * The request is sent whenever the ReadableMap converts to JSON, even if the request_id change
     * below fails. If the conversion itself fails, nothing is sent and the promise is not settled.
     */
    @ReactMethod
    public void sendRequest(String path, ReadableMap data, final Promise promise) {

        JSONObject requestData = null;
        try {
            requestData = RNConverter.toJSONObject(data);
            //friend.acceptRequest 与 rejectRequest 需要做数据类型转换, rn接受到number 应是 long 类型 而不是String
            if (path.equals("/whmp/friend.acceptRequest")
                    || path.equals("/whmp/friend.rejectRequest")) {
                // For the two friend request paths, request_id is sent as a number, so the string
                // "123" becomes the long 123. A missing request_id throws a JSONException, which
                // is logged, and the body is sent unchanged.
                requestData.put("request_id", Long.valueOf(requestData.getString("request_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (requestData != null) {
            PacketRequester.sendCommonRequest(path, requestData.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, int code, String message) {
                    WritableMap createMap = RNMapFactory.createMap();
                    if (createMap == null) {
                        return;
                    }
                    createMap.putInt("code", code);
                    createMap.putString("message", message);
                    try {
                        // A response that cannot be converted leaves out data but still resolves.
                        createMap.putMap("data", RNConverter.toWritableMap(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    promise.resolve(createMap);
                }
            });
        }
    }

    @Override
    public String getName() {
        return "LLCHttpDataClient";
    }
}
