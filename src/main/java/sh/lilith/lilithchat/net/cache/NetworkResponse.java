/*
 * Result of a load: code 0 means success and is cached; -1 is the unset default.
 */
package sh.lilith.lilithchat.net.cache;

import org.json.JSONObject;

/**
 * 处理数据统一的调用返回值 
 */
public class NetworkResponse {
	public int code = -1;
	public String message;
	public JSONObject data;
}
