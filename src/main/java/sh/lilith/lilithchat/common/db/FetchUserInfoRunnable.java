package sh.lilith.lilithchat.common.db;

import org.json.JSONObject;

import sh.lilith.lilithchat.pojo.UserBasicInfo;

class FetchUserInfoRunnable implements Runnable {

	final FetchUserInfoCallback owner;
	final JSONObject object;

	FetchUserInfoRunnable(FetchUserInfoCallback owner, JSONObject object) {
		this.owner = owner;
		this.object = object;
	}

	@Override
	public void run() {
		UserBasicInfo userInfo = UserBasicInfoCache.parseUserBasicInfo(object);
		UserBasicInfoCache.getInstance().onResult(userInfo);
		if (owner.callback != null) {
			owner.callback.onResult(userInfo);
		}

	}

}
