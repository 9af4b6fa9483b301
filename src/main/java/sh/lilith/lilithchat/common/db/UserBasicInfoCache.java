package sh.lilith.lilithchat.common.db;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * UserBasicInfo 的内存缓存
 * @see UserBasicInfo
 */
public class UserBasicInfoCache {
	
	static int maxBatchSize = 50;
	static long cacheExpiryMs = 30 * 60 * 1000;
	private WeakHashMap<Long, UserBasicInfo> cache = new WeakHashMap<Long, UserBasicInfo>();
	private final Lock lock = new ReentrantLock();

	private UserBasicInfoCache() {
	}

	private static class SingletonHolder {
		private static final UserBasicInfoCache INSTANCE = new UserBasicInfoCache();
	}

	/** 单例模式 */
	public static final UserBasicInfoCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static UserBasicInfo parseUserBasicInfo(JSONObject object) {
		UserBasicInfo info = null;
		try {
			if (object == null) return info;
			info = new UserBasicInfo();
			info.userId = object.optLong("uid");
			info.avatarUrl = object.optString("avatar_url");
			info.nickname = object.optString("nickname");
			info.vipLevel = object.optInt("vip_level");
			info.avatarFrameUrl = object.optString("avatar_frame_url");
			long lastFetchTime = object.optLong("last_fetch_time", System.currentTimeMillis() / 1000);
			info.timestamp = lastFetchTime * 1000;

			JSONObject guildObj = object.optJSONObject("guild");
			if (guildObj != null) {
				info.title = guildObj.optString("name");
				info.guildJSON = guildObj.toString();
			}
			JSONObject kingdomObj = object.optJSONObject("kingdom");
			if (kingdomObj != null) {
				info.badgeUrl = kingdomObj.optString("avatar_url");
			}

			JSONArray subTiltes = object.optJSONArray("sub_title_list");
			if (subTiltes != null) {
				info.subTitleList = subTiltes.toString();
			}
			JSONObject bubbleConfigJSON = object.optJSONObject("bubble_configs");
			if (bubbleConfigJSON != null) {
				info.bubbleConfigsJSON = bubbleConfigJSON.toString();
			}
			info.parseSubTitleList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public void clearCache(){
		if(cache!= null) {
			cache.clear();
		}
	}

	public void refreshMember(GroupMemberInfo gmInfo, UserBasicInfo userInfo, boolean cacheExpiry){
		List<GroupMemberInfo> gmList= new ArrayList<GroupMemberInfo>();
		List<UserBasicInfo> userList= new ArrayList<UserBasicInfo>();
		if(gmInfo != null){
			gmList.add(gmInfo);
		}
		if(userInfo != null){
			userList.add(userInfo);
		}

		refreshMemberList(gmList, userList, cacheExpiry);	
	}

	public void refreshMemberList(final List<GroupMemberInfo> gmList, final List<UserBasicInfo> memberList, final boolean needRefresh ) {
		if(memberList.size() == 0) return;
		
		BackgroundExecutor.runInBackground(new RefreshTask(this, memberList, needRefresh));
		
	}

	public void fetchMissingInfos(final List<UserBasicInfo> users, final boolean checkCache, final CompletionCallback callback) {
		if (users.size() == 0) {
			BackgroundExecutor.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onDone();
					}
				}
			});
			return;
		}
		
		BackgroundExecutor.runInBackground(new Runnable() {
			@Override
			public void run() {
				JSONArray userArray = new JSONArray();
				List<UserBasicInfo> allInfo = UserBasicInfoDao.loadAllUserBasicInfo();
				for (UserBasicInfo userInfo : users) {
					if (checkCache) {
						if (!containsUserId(userArray, userInfo.userId) && !containsUser(allInfo, userInfo.userId) && userArray.length() < maxBatchSize)
							userArray.put(userInfo.userId);
					} else {
						userArray.put(userInfo.userId);
					}
				}

				if (userArray.length() == 0) {
					BackgroundExecutor.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onDone();
							}
						}
					});
					return;
				}
				
				ChatApi.getMultiInfo(new JSONArray(), new JSONArray(), userArray, true, true, new ResponseCallback<JSONObject>() {
					
					@Override
					public void onResult(final JSONObject object, final boolean fromCache, final int requestId, final int errorCode, final String errorMsg) {
						// the callback reads the infos, so it is told once they are cached
						BackgroundExecutor.runInBackground(new Runnable() {
							@Override
							public void run() {
								if (errorCode == 0) {
									cacheUsersFromJson(object);
								}
								BackgroundExecutor.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onDone();
										}
									}
								});
							}
						});
					}
				});
			}
		});
	}

	public interface CompletionCallback {
		public abstract void onDone();
	}

	/*
	 * @param userInfo 新的UserBasicInfo
	 * @return 是否存到DB
	 */
	private boolean putIfNewer(UserBasicInfo userInfo) {
		if (userInfo == null) {
			return false;
		}

		UserBasicInfo oldUserInfo;
		if (cache.containsKey(userInfo.userId)) {
			oldUserInfo = cache.get(userInfo.userId);
		} else {
			oldUserInfo = UserBasicInfoDao.loadUserBasicInfo(userInfo.userId);
			if (oldUserInfo != null) {
				cache.put(userInfo.userId, oldUserInfo);
			}
		}

		if (oldUserInfo != null && oldUserInfo.timestamp >= userInfo.timestamp) {
			return false;
		}

		cache.put(userInfo.userId, userInfo);
		UserBasicInfoDao.saveUserBasicInfo(userInfo);
		return true;
	}

	void requestUserInfos(JSONArray firstIds, JSONArray secondIds, JSONArray userIds) {
		ChatApi.getMultiInfo(firstIds, secondIds, userIds, true, true, new ResponseCallback<JSONObject>() {

			@Override
			public void onResult(final JSONObject object, final boolean fromCache, final int requestId, final int errorCode, final String errorMsg) {
				if (errorCode == 0) {
					BackgroundExecutor.runInBackground(new Runnable() {
						@Override
						public void run() {
							cacheUsersFromJson(object);
						}
					});
				}

			}
		});
	}

	/**
	 * user_id更新本地UserBasicInfo
	 */
	public void fetchUserInfo(long userId){
		loadUserInfo(userId,null);
	}

	public UserBasicInfo getUserBasicInfo(long userId) {
		UserBasicInfo userInfo = null;
		lock.lock();
		try {
			if (cache.containsKey(userId)) {
				return cache.get(userId);
			}

			userInfo = UserBasicInfoDao.loadUserBasicInfo(userId);
			if (userInfo != null) {
				cache.put(userId, userInfo);
			} else {
				JSONObject object = HttpCacheManager.getCache().requestSync(ChatApi.userBasicInfo, userId);
				if (object == null)
					return userInfo;

				userInfo = parseUserBasicInfo(object);
				if (userInfo != null) {
					cache.put(userId, userInfo);
					UserBasicInfoDao.saveUserBasicInfo(userInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return userInfo;
	}

	/**
	 * 查询群成员, 目前总是返回null, 表示没有找到这个群成员
	 */
	public GroupMemberInfo getGroupMemberInfo(long guildId, long userId) {
		return null;
	}

	public interface UserInfoCallback {
		public abstract void onResult(UserBasicInfo user);
	}

	static boolean containsUserId(JSONArray array, long userId) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optLong(i) == userId) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsUser(List<UserBasicInfo> allInfo, long userId) {
		for (UserBasicInfo userInfo : allInfo) {
			if (userInfo.userId == userId) {
				return true;
			}
		}
		return false;
	}

	public static UserBasicInfo parseChatExtUser(long uid, JSONObject ext, long timestamp) {
		if (ext == null) {
			return null;
		}

		if (ext.has("chat_ext_user_nickname") && ext.has("chat_ext_user_avatar")) {
			UserBasicInfo userInfo = new UserBasicInfo();
			userInfo.userId = uid;
			try {
				userInfo.nickname = ext.getString("chat_ext_user_nickname");
				userInfo.avatarUrl = ext.getString("chat_ext_user_avatar");
				userInfo.avatarFrameUrl = ext.optString("chat_ext_user_avatar_frame");
				userInfo.badgeUrl = ext.optString("chat_ext_user_badge_url");
				
				JSONObject guildObject = ext.optJSONObject("chat_ext_user_guild");
				if (guildObject != null) {
					userInfo.guildJSON = guildObject.toString();
					userInfo.guildInfo = new GuildInfo(guildObject);
				}

				JSONObject bubbleConfigsJSON = ext.optJSONObject("chat_ext_bubble_configs");
				if (bubbleConfigsJSON != null) {
					userInfo.bubbleConfigsJSON = bubbleConfigsJSON.toString();

					userInfo.bubbleConfig = new BubbleConfig();
					userInfo.bubbleConfig.leftNormal = BubbleConfig.parse(bubbleConfigsJSON.getJSONObject("left_normal"));
					userInfo.bubbleConfig.rightNormal = BubbleConfig.parse(bubbleConfigsJSON.getJSONObject("right_normal"));
					userInfo.bubbleConfig.leftPressed = BubbleConfig.parse(bubbleConfigsJSON.getJSONObject("left_pressed"));
					userInfo.bubbleConfig.rightPressed = BubbleConfig.parse(bubbleConfigsJSON.getJSONObject("right_pressed"));
				}

				String subTitleList = ext.optString("chat_ext_user_subtitle");
				if (subTitleList != null) {
					userInfo.subTitleList = subTitleList;
					try {
						JSONArray array = new JSONArray(subTitleList);
						ConcurrentHashMap<String, UserBasicInfo.SubTitle> newSubTitleMap = new ConcurrentHashMap<String, UserBasicInfo.SubTitle>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							UserBasicInfo.SubTitle title = new UserBasicInfo.SubTitle();
							title.key = obj.getString("key");
							title.content = obj.getString("content");
							title.bgUrl = obj.getString("bg_url");
							newSubTitleMap.put(title.key, title);
						}
						userInfo.setSubTitleMap(newSubTitleMap);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				userInfo.vipLevel = ext.optInt("chat_ext_vip_level");
				
				userInfo.timestamp = timestamp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userInfo;
		}
		return null;
	}

	public void onResult(UserBasicInfo userInfo) {
		boolean changed = false;
		lock.lock();
		try {
			changed = putIfNewer(userInfo);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		if (changed) {
			MessageDispatcher.getInstance().post(Message2.MessageType.USER_BASIC_INFO_UPDATED, userInfo);
		}
	}

	public void saveAndNotifyList(List<UserBasicInfo> userInfoList) {
		List<UserBasicInfo> changedInfo = new LinkedList<UserBasicInfo>();

		lock.lock();
		try {
			for (UserBasicInfo userInfo : userInfoList) {
				if (putIfNewer(userInfo)) {
					changedInfo.add(userInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		if (changedInfo.size() > 0) {
			MessageDispatcher.getInstance().post(Message2.MessageType.USER_BASIC_INFO_LIST_UPDATED, changedInfo);
		}
	}

	public void loadUserInfo(final long uid, final UserInfoCallback callback) {
		ChatApi.getUserBasicInfo(uid, false, true, new FetchUserInfoCallback(this,callback));
	}

	void cacheUsersFromJson(JSONObject object) {
		if (!object.has("user_basic_info")) {
			return;
		}
		JSONArray userList = object.optJSONArray("user_basic_info");
		if (userList == null) {
			return;
		}

		List<UserBasicInfo> userInfoList = new ArrayList<UserBasicInfo>();
		for (int i = 0; i < userList.length(); i++) {
			JSONObject userJSON = userList.optJSONObject(i);
			if (userJSON != null) {
				final UserBasicInfo userInfo = UserBasicInfoCache.parseUserBasicInfo(userJSON);
				userInfoList.add(userInfo);
				ChatApi.sendTemplateRequestWithBody(ChatApi.userBasicInfo, userJSON, userInfo.userId);
			}
		}

		if (userInfoList.size() > 0) {
			saveAndNotifyList(userInfoList);
		}
	}

}
