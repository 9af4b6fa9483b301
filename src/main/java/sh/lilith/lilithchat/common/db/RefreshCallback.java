package sh.lilith.lilithchat.common.db;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;

class RefreshCallback implements ResponseCallback<JSONObject> {
	
	final RefreshTask task;
	
	final JSONArray firstIds;
	final JSONArray secondIds;
	final JSONArray thirdIds;
	
	RefreshCallback(RefreshTask task, JSONArray firstIds, JSONArray secondIds, JSONArray thirdIds) {
		this.task = task;
		this.firstIds = firstIds;
		this.secondIds = secondIds;
		this.thirdIds = thirdIds;
	}
	

	@Override
	public void onResult(final JSONObject object, final boolean fromCache, final int requestId, final int errorCode, final String errorMsg) {
		if (errorCode == 0) {
			BackgroundExecutor.runInBackground(new CacheUpdateRunnable(this, object));
		} else {
			BackgroundExecutor.runInBackgroundDelayed(10, new RetryRefreshRunnable(this));
		}
	}
}
