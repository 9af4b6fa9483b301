package com.galnotra.sdk.payment.tpp.internal.observer;

import com.galnotra.sdk.ThreadedUpdater;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives contract results for commands 41, 42 and 43 and routes each one to the matching success
 * or failure callback for query, sign or unsign. Subclasses override only the empty callbacks they
 * need. onUpdate is final, so subclasses cannot change this routing.
 */
public class PayContractObserver extends ThreadedUpdater {
	
	public void onQuerySuccess(Map<String, String> parameters,
			JSONObject body) {

	}
	
	public void onQueryFail(Map<String, String> parameters,
			int errCode) {

	}
	
	public void onSignSuccess(Map<String, String> parameters,
			JSONObject body) {

	}
	
	public void onSignFail(Map<String, String> parameters,
			int errCode) {

	}
	
	public void onUnSignSuccess(Map<String, String> parameters,
			JSONObject body) {

	}
	
	public void onUnSignFail(Map<String, String> parameters,
			int errCode) {

	}

	@Override
	public final void onUpdate(int command, Object[] args) {
		if(command == 41){
			if (null == args || args.length < 3) {
				return;
			}
			// Index 0 holds the success flag and index 1 the request parameters. Index 3 holds the
			// body on success but the error code on failure, which is why the two branches cast it
			// to different types.
			if((Boolean)args[0]){
				onQuerySuccess((Map<String, String>)args[1], (JSONObject) args[3]);
			}else{
				onQueryFail((Map<String, String>)args[1], (Integer)args[3]);
			}
		}
		if(command == 42){
			if (null == args || args.length < 3) {
				return;
			}
			if((Boolean)args[0]){
				onSignSuccess((Map<String, String>)args[1], (JSONObject) args[3]);
			}else{
				onSignFail((Map<String, String>)args[1], (Integer)args[3]);
			}
		}
		if(command == 43){
			if (null == args || args.length < 3) {
				return;
			}
			if((Boolean)args[0]){
				onUnSignSuccess((Map<String, String>)args[1], (JSONObject) args[3]);
			}else{
				onUnSignFail((Map<String, String>)args[1], (Integer)args[3]);
			}
		}
	}

}
