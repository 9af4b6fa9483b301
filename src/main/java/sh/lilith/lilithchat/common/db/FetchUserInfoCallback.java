package sh.lilith.lilithchat.common.db;

import android.text.TextUtils;

import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;

class FetchUserInfoCallback implements ResponseCallback<JSONObject> {
	
	final UserBasicInfoCache.UserInfoCallback callback;
	
	FetchUserInfoCallback(UserBasicInfoCache owner, UserBasicInfoCache.UserInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(final JSONObject userObject, boolean fromCache, int requestId, int errorCode, String msg) {
		if (errorCode != 0 || userObject == null) { 
			if (callback != null) {
				callback.onResult(null);
			}
			return;
		}
		
		String avatarUrl = userObject.optString("avatar_url");
		String nickname = userObject.optString("nickname");
		if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(avatarUrl)) {
			if (callback != null) {
				callback.onResult(null);
			}
			return;
		}
		
		BackgroundExecutor.runInBackground(new FetchUserInfoRunnable(this, userObject));
	}
}
