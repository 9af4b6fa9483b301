/*
 * Builds display names and avatar strings for group channels and creates new channels on the
 * server. Avatars are joined with ';' and names with ','. At most nine avatars and three names are
 * used. createGroupChannel puts the current user in front of the selected contacts and sends the
 * create request. On success it stores a conversation entry, posts a list refresh, opens the chat
 * page and asks storage for the first unread message to show an alert.
 */
package sh.lilith.lilithchat.group;

import android.text.TextUtils;

import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.IChatMessageRange;
import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.Contact;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.chatinfo.ChatPage;

public class GroupChannelHelper
{
	/**
	 * Prefers extra.avatar; otherwise it joins cached avatars of the members, skipping uids
	 * missing from the cache, and returns "" when neither source yields anything.
	 */
	public static String getGroupAvatar(final JSONObject params)
	{
		String groupAvatarUrl = "";
		if (params.optJSONObject("extra") != null) {
			groupAvatarUrl = params.optJSONObject("extra").optString("avatar");
		}
		if (!TextUtils.isEmpty(groupAvatarUrl)) {
			return groupAvatarUrl;
		}

		JSONArray members = params.optJSONArray("members");

		if (members != null && members.length() > 0)
		{
			StringBuilder builder = new StringBuilder();

			// at most 9 member avatars are joined
			int count = 0;
			for (int j = 0; j < members.length(); j++)
			{
				JSONObject memberObject = members.optJSONObject(j);
				if (memberObject != null)
				{
					long uid = memberObject.optLong("uid");
					UserBasicInfo info = UserBasicInfoCache.getInstance().getUserBasicInfo(uid);
					if (info != null) {
						builder.append(info.avatarUrl);
						builder.append(";");
						count++;
					}

					if (count >= 9) break;
				}
			}

			if (count > 0) {
				// Drops the trailing ';'; e.g. two cached members give "a;b;", which becomes
				// "a;b".
				builder.deleteCharAt(builder.length() - 1);
			}
			groupAvatarUrl = builder.toString();
		}
		return groupAvatarUrl;
	}

	public static String joinAvatarUrls(List<Long> userIds)
	{
		StringBuilder avatarUrl = new StringBuilder();
		// Only the first nine ids are looked at, so cache misses can leave fewer than nine urls; a
		// ';' is added only once the builder already holds text.
		for (int i = 0; i < Math.min(9, userIds.size()); i++) {
			long userId = userIds.get(i);
			UserBasicInfo info = UserBasicInfoCache.getInstance().getUserBasicInfo(userId);

			if (info != null)
			{
				if (avatarUrl.length() != 0) {
					avatarUrl.append(";");
				}
				avatarUrl.append(info.avatarUrl);
			}
		}
		return avatarUrl.toString();
	}

	public static String joinNames(List<Contact> contacts)
	{
		StringBuilder name = new StringBuilder();
		// Takes the first three contacts; e.g. A, B, C, D gives "A,B,C".
		for (int i = 0; i < Math.min(3, contacts.size()); i++) {
			Contact c = contacts.get(i);

			if (c != null)
			{
				if (i != 0) {
					name.append(",");
				}
				name.append(c.name);
			}
		}
		return name.toString();
	}

	public static String joinAvatars(List<Contact> contacts) {
		StringBuilder avatarUrl = new StringBuilder();
		// Same cap of nine as joinAvatarUrls, but reads urls straight from the contacts instead of
		// the cache.
		for (int i = 0; i < Math.min(9, contacts.size()); i++) {
			Contact c = contacts.get(i);

			if (c != null)
			{
				if (i != 0) {
					avatarUrl.append(";");
				}
				avatarUrl.append(c.avatarUrl);
			}
		}
		return avatarUrl.toString();
	}

	public static void createGroupChannel(final List<Contact> contacts, final PageActivity activity) {

		if (contacts == null || contacts.size() == 0) {
			return;
		}

		JSONArray members = new JSONArray();
		// Every selected uid goes into members, even though the name and avatar use only the first
		// three and nine contacts.
		for (int i = 0; i < contacts.size(); i++) {
			members.put(contacts.get(i).uid);
		}

		String name = joinNames(contacts);
		// The current user comes first; e.g. user U with contacts A and B gives the name "U,A,B",
		// and the avatar list can reach ten urls.
		name = UserSession.getInstance().getUser().nickname + "," + name;

		String avatarUrl = joinAvatars(contacts);
		avatarUrl = UserSession.getInstance().getUser().avatarUrl + ";" + avatarUrl;
		final String finalName = name;
		final String finalAvatar = avatarUrl;

		JSONObject extra = new JSONObject();
		try {
			extra.put("avatar", finalAvatar);

			JSONObject params = new JSONObject();
			params.put("uid", UserSession.getInstance().getUser().userId);
			params.put("members", members);
			params.put("name", name);
			params.put("extra", extra);

			PacketRequester.sendCommonRequest("/whmp/channel.create", params.toString(), new ResponseCallback()
			{
				@Override
				public void onResponse(final JSONObject response, int err, final String msg)
				{
					// Success needs both err 0 and a non-null response; the new channelId becomes
					// the conversation's sender id.
					if (err == 0 && response != null)
					{
						final ConversationMessage cm = new ConversationMessage();
						cm.msgType = 5;
						cm.senderId = response.optLong("channelId");
						cm.senderName = finalName;
						cm.avatarUrl = finalAvatar;
						cm.contentType = 1;
						cm.content = "";
						cm.timestamp = System.currentTimeMillis();
						cm.recvMsgSetting = 0;

						// The refresh is posted after the entry is stored, so listeners that
						// reload the conversation list can see the new channel.
						ConversationMessageDao.insertIfAbsent(cm);
						MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);

						final ChatPage chatPage = ChatPage.newInstance(activity, MsgStorageKey.create(cm.msgType, cm.senderId),
								cm.senderName, cm.avatarUrl, null);
						chatPage.show(true);

						// The same message type and channel id key both the opened chat page and
						// this unread query.
						MsgStorageKey storageKey = MsgStorageKey.create(cm.msgType, cm.senderId);
						IChatMessageIndex index = cm.getUnreadMessageIndex();
						// The range covers one message starting at the unread index, so onMessage
						// receives the first unread message for the alert.
						IChatMessageRange range = ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeFromCount(index, 1);
						ChatMessageStorageManagerCompat.getInstance().queryRange(storageKey, range, new IChatMessageStorageReadable.PageCallback()
						{
							@Override
							public void onMessage(ChatMessage firstUnreadMessage)
							{
								chatPage.showUnreadMessagesAlert(cm.unreadCount, firstUnreadMessage);
							}

							@Override
							public void onComplete(int lastInex, ChatMessage firstMessage, ChatMessage lastMessage, IChatMessageStorageReadable.ChatMessagePagePosition position) {
							}
						});
					}
					else if (err != 500) {
						// Errors other than 500 show the server's msg as a toast; a 500 shows
						// nothing.
						ToastUtils.show(msg);
					}
				}
			});
		}
		catch (JSONException e) {
			// A failure while building the JSON means the request is never sent.
			e.printStackTrace();
		}
	}
}
