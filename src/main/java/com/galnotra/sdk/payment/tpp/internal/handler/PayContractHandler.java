/*
 * Sends the three contract requests (query, sign and unsign) over HTTPS on paths 41, 42 and 43.
 * Each request carries the caller's extras plus a pay_type taken from the PayType. Replies on
 * those paths are forwarded to observers, and PayContractObserver turns them into per-operation
 * callbacks. Replies on any other path are dropped.
 */
package com.galnotra.sdk.payment.tpp.internal.handler;

import android.os.Bundle;

import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.ProtoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayContractHandler extends ProtoHandler {
	@Override
	public void onReceive(int path, Map<String, String> parameters,
			Bundle bundleHeader, boolean isSuccess, int errCode,
			JSONObject output) {
		// 41: query, 42: sign, 43: unsign
		switch (path) {
		case 41:
		case 42:
		case 43:
			break;
		default:return;
		}
		if (isSuccess) {
			notifyObservers(path, true, parameters, bundleHeader, output);
		} else {
			// The failure call puts errCode right after the header, where the success call puts
			// the body. Observers therefore find either the body or the error code at the same
			// index.
			notifyObservers(path, false, parameters, bundleHeader, errCode,
					output);
		}
	}

	/**
	 * 查询连续支付协议
	 * @param payType 协议类型
	 * @param extras 扩展参数
	 */
	public void queryContractStatus(PayType payType, HashMap<String, String> extras) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (null != extras) {
			parameters.putAll(extras);
		}
		// pay_type is written after the extras, so it replaces any pay_type the caller put in
		// extras. A null payType throws here, before any request goes out.
		parameters.put("pay_type",
				String.valueOf(payType.getPayType()));
		sendHttpsRequest(41, parameters, null);
	}

	/**
	 * 签约连续支付协议
	 * @param payType 协议类型
	 * @param extras 扩展参数
	 */
	public void signContract(PayType payType, HashMap<String, String> extras) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (null != extras) {
			parameters.putAll(extras);
		}
		parameters.put("pay_type",
				String.valueOf(payType.getPayType()));
		sendHttpsRequest(42, parameters, null);
	}

	/**
	 * 取消签约连续支付协议
	 * @param payType 协议类型
	 * @param extras 扩展参数
	 */
	public void unSignContract(PayType payType, HashMap<String, String> extras) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (null != extras) {
			parameters.putAll(extras);
		}
		parameters.put("pay_type",
				String.valueOf(payType.getPayType()));
		sendHttpsRequest(43, parameters, null);
	}
}
