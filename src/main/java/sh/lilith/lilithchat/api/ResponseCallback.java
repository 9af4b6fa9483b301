package sh.lilith.lilithchat.api;

import org.json.JSONObject;

/**
 * Call back for json response.
 */
public interface ResponseCallback {

	/**
	 *
	 * @param data json data in the HTTP response
	 * @param code 0 if response success, otherwise failed
	 * @param message error message to show
	 */
	public void onResponse(JSONObject data, int code, String message);
}
