package sh.lilith.lilithchat.common.db;

import java.util.List;

import org.json.JSONArray;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

class RefreshTask implements Runnable {
	
	final UserBasicInfoCache owner;
	final List users;
	final boolean refresh;
	
	RefreshTask(UserBasicInfoCache owner, List users, boolean refresh) {
		this.owner = owner;
		this.users = users;
		this.refresh = refresh;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		JSONArray refreshIds = new JSONArray();
		List<UserBasicInfo> allInfo = UserBasicInfoDao.loadAllUserBasicInfo();
		for (UserBasicInfo holder : (List<UserBasicInfo>) users) {
			long userId = holder.userId;
			if (userId != 0 && !UserBasicInfoCache.containsUserId(refreshIds, userId) && !UserBasicInfoCache.containsUser(allInfo, holder.userId) && refreshIds.length() < UserBasicInfoCache.maxBatchSize) {
				refreshIds.put(holder.userId);
			}
		}
		
		// 当refresh为true时, 根据缓存的时间戳判断更新
		if (refresh) {
			for (UserBasicInfo basicInfo : allInfo) {
				if (now - basicInfo.timestamp >= UserBasicInfoCache.cacheExpiryMs) {
					long userId = basicInfo.userId;
					if (userId == 0)
						continue;

					if (UserBasicInfoCache.containsUser(users, userId) && refreshIds.length() < UserBasicInfoCache.maxBatchSize) { 
						refreshIds.put(basicInfo.userId);
					}
				}
			}
		}
		
		if (refreshIds.length() == 0) return;
			
		final JSONArray firstIds = new JSONArray();
		final JSONArray secondIds = new JSONArray();
		final JSONArray thirdIds = refreshIds;
		
		ChatApi.getMultiInfo(firstIds, secondIds, thirdIds, true, true, new RefreshCallback(this, firstIds, secondIds, thirdIds));
		
	}
	
}
