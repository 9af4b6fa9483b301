package sh.lilith.lilithchat.common.db;

import org.json.JSONObject;

class CacheUpdateRunnable implements Runnable {
	
	final RefreshCallback callback;
	final JSONObject object;

	CacheUpdateRunnable(RefreshCallback callback, JSONObject object) {
		this.callback = callback;
		this.object = object;
	}

	@Override
	public void run() {
		callback.task.owner.cacheUsersFromJson(object);
	}
}
