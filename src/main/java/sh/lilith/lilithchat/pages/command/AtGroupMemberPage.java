/*
 * Builds a picker list whose first row is a fixed all-members entry and whose later rows are
 * filled as member data arrives. The data comes either from a group members request, or from
 * channel info followed by a user cache lookup for names. Each added member goes into members and
 * into the adapter together, skipping the signed-in user, so list row n always matches members
 * entry n - 1. A tap hides the page and reports either the all-members row or the matching entry
 * with its index in members.
 */
package sh.lilith.lilithchat.pages.command;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.GroupMemberEntry;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Picks whom an '@' typed in a group (type 1) or channel (type 5) chat mentions: the first row is
 * all members, the others the members but me. A tap closes the page and tells the listener.
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_select_list")
public class AtGroupMemberPage extends StatefulPage implements AdapterView.OnItemClickListener {
    public interface ItemSelectListener {
        void onSelectAtAll();

        void onSelectGroupMember(GroupMemberEntry entry, int position);
    }

    @InjectViewByName(value = "lilithchat_sdk_lv_select_list", listenerTypes = AdapterView.OnItemClickListener.class)
    private ListView listView;

    /**
     * Kept in step with the adapter rows after the first; onItemClick undoes the offset of one.
     */
    private final List<GroupMemberEntry> members = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private ItemSelectListener listener;

    private AtGroupMemberPage(PageActivity activity) {
        super(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        adapter.add(getString(R.string.lilithchat_sdk_mention_all_members));
        // listView is used right after super returns, so it must already be bound by then.
        listView.setAdapter(adapter);
    }

    public static AtGroupMemberPage create(PageActivity activity, long targetId, int msgType) {
        AtGroupMemberPage page = new AtGroupMemberPage(activity);
        // Type 5 is a channel; any other type is loaded as a group.
        if (msgType == 5) {
            page.loadChannelMembers(targetId);
        } else {
            page.loadGroupMembers(targetId);
        }
        return page;
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /** Group members come with their nicknames. */
    private void loadGroupMembers(long groupId) {
        // The body is built by string concatenation: group id 42 gives {"group_id": 42}.
        PacketRequester.sendCommonRequest("/whmp/group.members", "{\"group_id\": " + groupId + "}",
                new sh.lilith.lilithchat.api.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject result, int err, String desc) {
                        // A non-zero error or a missing result leaves only the all-members row.
                        if (err == 0 && result != null) {
                            JSONArray list = result.optJSONArray("list");
                            for (int i = 0; list != null && i < list.length(); i++) {
                                JSONObject member = list.optJSONObject(i);
                                addMember(member.optLong("uid"), member.optString("nickname"));
                            }
                        }
                    }
                });
    }

    /** Channel members are uids; their nicknames come from the user cache. */
    private void loadChannelMembers(long channelId) {
        ChatApi.getChannelInfo(channelId, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, boolean fromCache, int contentId, int err, String desc) {
                if (err != 0 || result == null || result.optJSONArray("members") == null) {
                    return;
                }
                JSONArray list = result.optJSONArray("members");
                // Only the uids are known here; the list lets the cache fetch the missing names in
                // one call.
                final List<UserBasicInfo> users = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    UserBasicInfo user = new UserBasicInfo();
                    user.userId = list.optJSONObject(i).optLong("uid");
                    users.add(user);
                }
                UserBasicInfoCache.getInstance().fetchMissingInfos(users, true, new UserBasicInfoCache.CompletionCallback() {
                    @Override
                    public void onDone() {
                        for (UserBasicInfo user : users) {
                            UserBasicInfo info = UserBasicInfoCache.getInstance().getUserBasicInfo(user.userId);
                            // A member the cache still lacks is shown by its uid as text.
                            addMember(user.userId, info != null ? info.nickname : String.valueOf(user.userId));
                        }
                    }
                });
            }
        });
    }

    private void addMember(long uid, String name) {
        // The signed-in user is never listed, so no one can mention themselves.
        if (uid == UserSession.getInstance().getUser().userId) {
            return;
        }
        GroupMemberEntry entry = new GroupMemberEntry();
        entry.uid = uid;
        entry.name = name;
        members.add(entry);
        adapter.add(name);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The page closes before the listener runs, and closes even when no listener is set.
        hide(true);
        if (listener == null) {
            return;
        }
        // Row 0 is the all-members entry; row 3, for example, reports members.get(2) with index 2.
        if (position == 0) {
            listener.onSelectAtAll();
        } else {
            listener.onSelectGroupMember(members.get(position - 1), position - 1);
        }
    }
}
