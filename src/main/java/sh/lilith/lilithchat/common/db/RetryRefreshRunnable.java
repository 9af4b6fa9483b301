package sh.lilith.lilithchat.common.db;

class RetryRefreshRunnable implements Runnable {
	

	final RefreshCallback callback;
	
	RetryRefreshRunnable(RefreshCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.task.owner.requestUserInfos(callback.firstIds, callback.secondIds, callback.thirdIds);
	}
}
