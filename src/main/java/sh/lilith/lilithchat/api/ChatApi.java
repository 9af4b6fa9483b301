/*
 * Declares one cache KeyTemplate per chat-service endpoint, each built from a path, a number that
 * registerRequest passes as ttl, and the names of its parameters, and indexes most of them by base
 * key in a static map. Each getter hands a template, three positional booleans, the caller's
 * callback and its ids to HttpCacheManager's shared cache through request. The send methods take a
 * template, or look one up by path, and build a key from params; they then either invalidate that
 * cache entry or overwrite it with a body. The aliases at the end give existing templates and
 * getters other names and delegate unchanged.
 */
package sh.lilith.lilithchat.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.net.cache.KeyTemplate;

/**
 * APIs of chat service.
 */
public class ChatApi {

	/**
	 * The trailing strings name each template's parameters, and the getters pass their ids to
	 * request in that same order; chatList's value of 1 is the smallest passed anywhere here.
	 */
	public static final KeyTemplate configGet = new KeyTemplate("/whmp/config.get", 3600, "uid");
	public static final KeyTemplate chatList = new KeyTemplate("/whmp/user.getChatList", 1, "uid");
	public static final KeyTemplate groupMemberInfo = new KeyTemplate("/whmp/group.memberInfo", 3600, "group_id", "uid");
	public static final KeyTemplate friendSetting = new KeyTemplate("/whmp/user.friendSetting", 3600, "uid", "target_uid");
	public static final KeyTemplate userBasicInfo = new KeyTemplate("/whmp/user.basicInfo", 3600, "uid");
	public static final KeyTemplate groupBasicInfo = new KeyTemplate("/whmp/group.basicInfo", 3600, "group_id");
	public static final KeyTemplate paBasicInfo = new KeyTemplate("/whmp/misc.paBasicInfo", 86400, "pa_id", "uid");
	public static final KeyTemplate friendList = new KeyTemplate("/whmp/friend.list", 1800, "uid");
	public static final KeyTemplate pubAccountDetail = new KeyTemplate("/whmp/pubAccount.detail", 3600, "pa_id", "uid");
	/**
	 * Its three parameter names take the three JSONArrays that getMultiInfo passes: members,
	 * groups, users.
	 */
	public static final KeyTemplate multiInfo = new KeyTemplate("/whmp/multiinfo.basicInfo", 1800, "member_info", "group_info", "user_basic_info");
	/**
	 * 30 * 60 = 1800, the same value friendList uses.
	 */
	public static final KeyTemplate personalPageBasicInfo = new KeyTemplate("/whmp/personalPage.basicInfo", 30 * 60, "uid", "requester_uid");

	public static final KeyTemplate personalPageRoc = new KeyTemplate("/whmp/user.personalPageRoc", 30 * 60, "uid", "requester_uid");
	// 个人主页内容获取协议，创建后既不保存也不注册
	static {
		new KeyTemplate("/whmp/user.personalPageWGame", 30 * 60, "uid", "requester_uid");
		new KeyTemplate("/whmp/user.personalPageHGame", 30 * 60, "uid", "requester_uid");
	}

	// 是否在黑名单中
	public static final KeyTemplate blacklistIsAdded = new KeyTemplate("/whmp/blacklist.isAdded", 60, "uid", "black_uid");
	public static final KeyTemplate blacklistList = new KeyTemplate("/whmp/blacklist.list", 30 * 60, "uid");

	// 频道成员列表
	public static final KeyTemplate channelMemList = new KeyTemplate("/whmp/channel.memList", 60, "channelId");
	// 频道成员设置列表
	public static final KeyTemplate channelMemSettingList = new KeyTemplate("/whmp/channel.memSettingList", 30 * 60, "channelId", "uid");
	// 获取频道信息
	public static final KeyTemplate channelInfo = new KeyTemplate("/whmp/channel.info", 60, "channelId");
	// 获取群组配置
	public static final KeyTemplate groupConfig = new KeyTemplate("/whmp/group.config", 24 * 3600, "group_id");
	//APP配置
	public static final KeyTemplate configInfoUI = new KeyTemplate("/whmp/config.infoUI", 8 * 3600);

	// 待处理的好友请求列表
	public static final KeyTemplate friendRequestList = new KeyTemplate("/whmp/friend.requestList", 5 * 60, "uid");

	/**
	 * Maps a template's base key to the template for findRequest and the path-based send methods;
	 * registerRequest adds entries at runtime, and as with HashMap.put a new entry replaces one
	 * with the same key.
	 */
	private static final Map<String, KeyTemplate> requestByPath;
	static {
		// Static initialisers run in textual order, so this block sees every template field above
		// already set; if it were moved above them, getBaseKey would be called on null.
		// configInfoUI and the two templates built in the block above are not entered here.
		requestByPath = new HashMap<String, KeyTemplate>();
		requestByPath.put(configGet.getBaseKey(), configGet);
		requestByPath.put(chatList.getBaseKey(), chatList);
		requestByPath.put(groupMemberInfo.getBaseKey(), groupMemberInfo);
		requestByPath.put(friendSetting.getBaseKey(), friendSetting);
		requestByPath.put(userBasicInfo.getBaseKey(), userBasicInfo);
		requestByPath.put(groupBasicInfo.getBaseKey(), groupBasicInfo);
		requestByPath.put(paBasicInfo.getBaseKey(), paBasicInfo);
		requestByPath.put(friendList.getBaseKey(), friendList);
		requestByPath.put(pubAccountDetail.getBaseKey(), pubAccountDetail);
		requestByPath.put(multiInfo.getBaseKey(), multiInfo);
		requestByPath.put(personalPageBasicInfo.getBaseKey(), personalPageBasicInfo);
		requestByPath.put(personalPageRoc.getBaseKey(), personalPageRoc);
		requestByPath.put(blacklistIsAdded.getBaseKey(), blacklistIsAdded);
		requestByPath.put(blacklistList.getBaseKey(), blacklistList);
		requestByPath.put(channelMemList.getBaseKey(), channelMemList);
		requestByPath.put(channelMemSettingList.getBaseKey(), channelMemSettingList);
		requestByPath.put(channelInfo.getBaseKey(), channelInfo);
		requestByPath.put(groupConfig.getBaseKey(), groupConfig);
		requestByPath.put(friendRequestList.getBaseKey(), friendRequestList);
	}

	/**
	 * Returns null for any base key not in the map, such as configInfoUI's, unless registerRequest
	 * has added it.
	 */
	public static KeyTemplate findRequest(String basePath) {
		return requestByPath.get(basePath);
	}

	/**
	 * Get user config
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getConfig(long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		// Most getters pass fromCache, false, true in the three flag slots; the getters that
		// differ are noted where they do.
		HttpCacheManager.getCache().request(configGet, fromCache, false, true, callback, uid);
	}

	/**
	 * Get chat content list of user.
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getChatList(long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(chatList, fromCache, false, true, callback, uid);
	}

	/**
	 * Get friend setting.
	 * @param uid
	 * @param friendId
	 * @param fromCache
	 * @param callback
	 */
	public static void getFriendSetting(long uid, long friendId, boolean fromCache, ResponseCallback<JSONObject> callback) {
		// The third flag slot gets false here, where most getters pass true.
		HttpCacheManager.getCache().request(friendSetting, fromCache, false, false, callback, uid, friendId);
	}

	/**
	 * Get pa detail info.
	 * @param paId
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getPubAccountDetail(long paId, long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(pubAccountDetail, fromCache, false, true, callback, paId, uid);
	}

	/**
	 * Get friend list of user.
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getFriendList(long uid, boolean forceUpdate,boolean fromCache, ResponseCallback<JSONObject> callback) {
		// The argument order differs from the other getters. forceUpdate takes the slot the
		// others give fromCache, and fromCache takes the next slot.
		HttpCacheManager.getCache().request(friendList, forceUpdate, fromCache, true, callback, uid);
	}

	/**
	 * Get group member info.
	 * @param groupId
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getGroupMemberInfo(long groupId, long uid, boolean fromCache, boolean saveCache, ResponseCallback<JSONObject> callback) {
		// saveCache takes the third flag slot.
		HttpCacheManager.getCache().request(groupMemberInfo, fromCache, false, saveCache, callback, groupId, uid);
	}

	/**
	 * Get user basic info.
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getUserBasicInfo(long uid, boolean fromCache, boolean whenRemoveCache ,ResponseCallback<JSONObject> callback) {
		// whenRemoveCache fills the same third slot that getGroupMemberInfo fills with saveCache.
		HttpCacheManager.getCache().request(userBasicInfo, fromCache, false, whenRemoveCache, callback, uid);
	}

	/**
	 * Get group basic info.
	 * @param uid
	 * @param fromCache
	 * @param callback
	 */
	public static void getGroupBasicInfo(long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		// The uid argument fills the template's only parameter, group_id.
		HttpCacheManager.getCache().request(groupBasicInfo, fromCache, false, true, callback, uid);
	}

	/**
	 * Get user/group/pa basic info.
	 * @param members
	 * @param groups
	 * @param users
	 * @param fromCache
	 * @param callback
	 */
	public static void getMultiInfo(JSONArray members, JSONArray groups, JSONArray users, boolean fromCache, boolean saveCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(multiInfo,
				fromCache, false, saveCache, callback, members, groups, users);
	}

	/**
	 * Send a json request.
	 * @param path
	 * @param params
	 */
	public static void sendRequest(String path, Object... params) {
		// path must be a base key present in requestByPath; otherwise keyTemplate is null and
		// build throws a NullPointerException.
		KeyTemplate keyTemplate = requestByPath.get(path);
		String url = keyTemplate.build(params);
		// Only the cache entry under the built key is touched; no callback is involved, so the
		// caller gets no result back.
		HttpCacheManager.getCache().invalidate(url, true);
	}

	/**
	 * Send a json request.
	 * @param path
	 * @param body
	 * @param params
	 */
	public static void sendRequestWithBody(String path, JSONObject body, Object... params) {
		KeyTemplate keyTemplate = requestByPath.get(path);
		String url = keyTemplate.build(params);
		// Writes body into the cache entry for the built key, tagged with the template's version,
		// instead of invalidating it as sendRequest does.
		HttpCacheManager.getCache().putCache(url, body, keyTemplate.getVersion(), true);
	}

	/**
	 * Skips the map lookup, so it also works for templates that are absent from requestByPath,
	 * such as configInfoUI.
	 */
	public static void sendTemplateRequest(KeyTemplate keyTemplate, Object... params) {
		String url = keyTemplate.build(params);
		HttpCacheManager.getCache().invalidate(url, true);
	}

	public static void sendTemplateRequestWithBody(KeyTemplate keyTemplate, JSONObject body, Object... params) {
		String url = keyTemplate.build(params);
		HttpCacheManager.getCache().putCache(url, body, keyTemplate.getVersion(), true);
	}

	/**
	 * Get friend request list from server
	 * @param uid
	 * @param fromCache
	 * @param saveCache
	 * @param callback
	 */
	public static void getFriendRequestList(long uid, boolean fromCache, boolean saveCache, ResponseCallback<JSONObject> callback) {
		// Here saveCache fills the second flag slot and true fills the third, whereas
		// getGroupMemberInfo puts saveCache in the third slot.
		HttpCacheManager.getCache().request(friendRequestList, fromCache, saveCache, true, callback, uid);
	}

	/**
	 * Only enters a new template into the map; no getter is created, so the template is reached
	 * through findRequest or the path-based send methods.
	 */
	public static void registerRequest(String path, int ttl, String... args) {
		KeyTemplate keyTemplate = new KeyTemplate(path, ttl, args);
		requestByPath.put(keyTemplate.getBaseKey(), keyTemplate);
	}

	public static void getPersonalPageBasicInfo(long userUid, long requesterUid, boolean fromCache, ResponseCallback<JSONObject> callback){
		HttpCacheManager.getCache().request(personalPageBasicInfo, fromCache,false, true,callback, userUid, requesterUid);
	}

	public static void getPersonalPageRoc(long userUid, long requesterUid, boolean fromCache, ResponseCallback<JSONObject> callback){
		HttpCacheManager.getCache().request(personalPageRoc,fromCache, false, true, callback, userUid, requesterUid);
	}

	public static void getBlacklistIsAdded(long uid, long blackUid, boolean fromCache,ResponseCallback<JSONObject> callback){
		HttpCacheManager.getCache().request(blacklistIsAdded, fromCache, false, true, callback, uid, blackUid);
	}

	public static void getBlacklistList(long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(blacklistList, fromCache, false, true, callback, uid);
	}

	public static void getChannelMemList(long channelId, boolean fromCache, ResponseCallback<JSONObject> callback){
		HttpCacheManager.getCache().request(channelMemList, fromCache, false, true, callback, channelId);
	}

	public static void getChannelMemSettingList(long channelId, long uid, boolean fromCache, ResponseCallback<JSONObject> callback){
		HttpCacheManager.getCache().request(channelMemSettingList, fromCache, false, true, callback, channelId, uid);
	}

	public static void getGroupConfig(long groupId, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(groupConfig, fromCache, false, true, callback, groupId);
	}

	public static void getChannelInfo(long channelId, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(channelInfo, fromCache,false, true, callback, channelId);
	}

	public static void getConfigInfoUI(boolean fromCache, ResponseCallback<JSONObject> callback) {
		// The empty array matches configInfoUI, which was created with no parameter names.
		HttpCacheManager.getCache().request(configInfoUI, fromCache,false, true, callback, new Object[0]);
	}

	public static void getPaBasicInfo(long paId, long uid, boolean fromCache, ResponseCallback<JSONObject> callback) {
		HttpCacheManager.getCache().request(paBasicInfo, fromCache, false, true, callback, paId, uid);
	}

	/*
	 * The names the pages call, each on the getter whose template gives the fields they read.
	 */
	public static final KeyTemplate USER_INFO_API = userBasicInfo;
	/**
	 * These hold the same instances as the fields they copy, which are already set because those
	 * fields appear earlier; groupSetting is groupMemberInfo.
	 */
	public static final KeyTemplate PA_INFO_API = paBasicInfo;
	public static final KeyTemplate groupSetting = groupMemberInfo;

	/**
	 * Java lets a method share a field's name; this one fetches user basic info, with forceUpdate
	 * landing in getUserBasicInfo's fromCache slot and saveCache in its whenRemoveCache slot.
	 */
	public static void groupMemberInfo(long uid, boolean forceUpdate, boolean saveCache, ResponseCallback<JSONObject> callback) {
		getUserBasicInfo(uid, forceUpdate, saveCache, callback);
	}

	/**
	 * groupId becomes the group_id of the groupBasicInfo template via getGroupBasicInfo.
	 */
	public static void paBasicInfo(long groupId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getGroupBasicInfo(groupId, forceUpdate, callback);
	}

	/**
	 * The two userBasicInfo overloads differ by parameters: (paId, uid, …) fetches paBasicInfo,
	 * while (groupId, …) below fetches groupConfig.
	 */
	public static void userBasicInfo(long paId, long uid, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getPaBasicInfo(paId, uid, forceUpdate, callback);
	}

	public static void userBasicInfo(long groupId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getGroupConfig(groupId, forceUpdate, callback);
	}

	/**
	 * strangerGroupInfo, targetBasicInfo and the three-argument chatList all make the same
	 * channelInfo request.
	 */
	public static void strangerGroupInfo(long channelId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getChannelInfo(channelId, forceUpdate, callback);
	}

	public static void targetBasicInfo(long channelId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getChannelInfo(channelId, forceUpdate, callback);
	}

	public static void chatList(long channelId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getChannelInfo(channelId, forceUpdate, callback);
	}

	/**
	 * Trace: chatList(7, true, false, cb) calls getFriendList(7, true, false, cb), which calls
	 * request(friendList, true, false, true, cb, 7).
	 */
	public static void chatList(long uid, boolean forceUpdate, boolean saveCache, ResponseCallback<JSONObject> callback) {
		getFriendList(uid, forceUpdate, saveCache, callback);
	}

	/**
	 * The overload taking two longs is the blacklist check, identical to friendInfo.
	 */
	public static void chatList(long uid, long blackUid, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getBlacklistIsAdded(uid, blackUid, forceUpdate, callback);
	}

	public static void friendInfo(long uid, long blackUid, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getBlacklistIsAdded(uid, blackUid, forceUpdate, callback);
	}

	/**
	 * friendId becomes the target_uid of the friendSetting template.
	 */
	public static void groupBasicInfo(long uid, long friendId, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getFriendSetting(uid, friendId, forceUpdate, callback);
	}

	/**
	 * Fetches the groupMemberInfo template, passing forceUpdate as fromCache and saveCache through
	 * unchanged.
	 */
	public static void friendDetail(long groupId, long uid, boolean forceUpdate, boolean saveCache, ResponseCallback<JSONObject> callback) {
		getGroupMemberInfo(groupId, uid, forceUpdate, saveCache, callback);
	}

	/**
	 * Fetches channelMemSettingList with channelId and uid in the template's parameter order.
	 */
	public static void userSettings(long channelId, long uid, boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getChannelMemSettingList(channelId, uid, forceUpdate, callback);
	}

	public static void chatUiConfig(boolean forceUpdate, ResponseCallback<JSONObject> callback) {
		getConfigInfoUI(forceUpdate, callback);
	}

	/**
	 * Overloads of sendRequest are resolved by the static type of the first argument: a String
	 * path picks the map lookup, and a KeyTemplate comes here.
	 */
	public static void sendRequest(KeyTemplate keyTemplate, Object... params) {
		sendTemplateRequest(keyTemplate, params);
	}

	public static void sendRequestWithBody(KeyTemplate keyTemplate, JSONObject body, Object... params) {
		sendTemplateRequestWithBody(keyTemplate, body, params);
	}

}
