/*
 * Creates a scan-to-pay order ahead of payment on path 607. The request gets identifier info and
 * the user's credentials, its pay_* entries are copied to the field names the request uses, and
 * the pay type is mapped. Replies go to observers such as PreScanObserver. With no logged-in user,
 * nothing is sent and a failure with code 10020013 is reported through onReceive.
 */
package com.galnotra.sdk.payment.tpp.internal.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.ProtoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayPreScanHandler extends ProtoHandler {

	@Override
	public void onReceive(int path, Map<String, String> paramters,
			Bundle bundleHeader, boolean isSuccess, int errCode,
			JSONObject responseJson) {
		
	}

	@Override
	public void onReceive(int path, Map<String, String> paramters,
			Bundle bundleHeader, boolean isSuccess, int errCode,
			JSONObject responseJson, JSONObject responseError) {
		if (path == 607) {
			if (isSuccess) {
				notifyObservers(path, true, paramters,
						bundleHeader, responseJson, responseError);
			} else {
				notifyObservers(path, false, paramters,
						bundleHeader, errCode, responseJson, responseError);
			}
		}
	}

	/**
	 * 预扫码下单。
	 * 
	 * @param paramters
	 *            参数
	 * @param payType
	 *            支付方式
	 */
	public void preCreateScan(Map<String, String> paramters, int payType) {
		Map<String, String> parameters;
		if (null == paramters) {
			parameters = new HashMap<String, String>();
		} else {
			// A non-null map is used directly, not copied, so the caller's own map ends up holding
			// every key added below.
			parameters = paramters;
		}
		// 添加公共参数
		SDKRuntime.getInstance().wrapIdentifierInfoToParams(parameters);
		User user = ((UserSession) SDKRuntime.getInstance().getManager(
				0)).getUser();
		if (null != user) {
			parameters.put("app_uid", String.valueOf(user.getAppUid()));
			parameters.put("app_token", user.getAppToken());
			parameters.put("plat_type",
					"1");
			// subject, body, total_fee and currency are copied from pay_name, pay_desc, pay_value
			// and pay_currency. A missing source key gives a null value, not an error.
			parameters.put("subject",
					parameters.get("pay_name"));
			parameters.put("body",
					parameters.get("pay_desc"));
			parameters.put("total_fee",
					parameters.get("pay_value"));
			parameters.put("currency",
					parameters.get("pay_currency"));
			// Only 1001 and 1002 are recognised: 1001 sends 3 and 1002 sends 4. Any other payType,
			// for example 101, sends -1.
			parameters.put("pay_type",
					String.valueOf(1001 == payType ? 3
							: 1002 == payType ? 4 : -1));
			sendHttpsRequest(607, parameters, null);
		} else {
			// 用户登录信息获取失败，不执行后续操作
			onReceive(607, null, null, false,
					10020013, null, null);
		}
	}

}
