/*
 * Shows the members of one group as a grid of avatars and nicknames, using the group id and
 * message type that newInstance stores in the page bundle. Each time the page is shown it fetches
 * members: type 5 goes through ChatApi.getChannelInfo and reads the "members" array, any other
 * type sends a common packet request and reads "list". On success the array replaces the members
 * field and the adapter is notified; on failure the page switches to its error state. The adapter
 * reads the shared members field by position, so the fetch callbacks and the adapter share that
 * one field.
 */
package sh.lilith.lilithchat.pages.group;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

@InsertPageLayoutByName(
        parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_group_member_list"
)
public class GroupMemberListPage extends StatefulPage implements View.OnClickListener {

    @InjectViewByName("lilithchat_sdk_rv_group_member_list")
    private RecyclerView memberList;

    private JSONArray members;
    private MemberAdapter adapter;

    /**
     * The bundle is still empty here because newInstance fills it after construction, so nothing
     * in the constructor may read it. The adapter must exist before any fetch callback calls
     * notifyDataSetChanged, and the page stays in its loading state until a callback calls
     * showContent or showError.
     */
    private GroupMemberListPage(PageActivity activity) {
        super(activity);

        setSubtitleRes(R.string.lilithchat_sdk_group_members);
        setupRecyclerView();

        showLoading();
    }

    private void onRetryRequested() {
        ChatApi.getChannelInfo(getBundle().getLong("param_group_id"), false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject, boolean flag, int status, int errorCode, String errorMessage) {
                // Only errorCode decides failure. If the response has no "members" array,
                // optJSONArray yields null and the grid shows zero rows.
                if (errorCode != 0) {
                    showError();
                } else {
                    showContent();
                    members = jsonObject.optJSONArray("members");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void doShowContent() {
        // The body is built by concatenating the id, so group id 42 sends {"group_id": 42}.
        PacketRequester.sendCommonRequest(
                "/whmp/group.members",
                "{\"group_id\": " + getBundle().getLong("param_group_id")  + "}",
                new sh.lilith.lilithchat.api.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject body, int errCode, String errMsg) {
                        if (errCode != 0) {
                            showError();
                        } else {
                            showContent();
                            members = body.optJSONArray("list");
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    private void setupRecyclerView() {
        // Portrait uses 4 columns; landscape and any other orientation use 8.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            memberList.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false));
        } else {
            memberList.setLayoutManager(new GridLayoutManager(getContext(), 8, RecyclerView.VERTICAL, false));
        }

        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A new layout manager replaces the old one on each change. The orientation comes from the
        // current resources rather than from newConfig.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            memberList.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false));
        } else {
            memberList.setLayoutManager(new GridLayoutManager(getContext(), 8, RecyclerView.VERTICAL, false));
        }
    }

    @Override
    public void onShown() {
        // The fetch runs on every onShown, so each time the page is shown again the list is
        // reloaded.
        super.onShown();
        // Message type 5 loads members through the chat API, other types through the packet request
        if (getBundle().getInt("param_msg_type") == 5) {
            onRetryRequested();
        } else {
            doShowContent();
        }
    }

    /**
     * Use this factory rather than the private constructor. The group id and message type become
     * readable only after it returns, which is before onShown runs.
     */
    public static GroupMemberListPage newInstance(PageActivity activity, long groupId, int msgType) {
        GroupMemberListPage page = new GroupMemberListPage(activity);
        Bundle bundle = page.getBundle();
        bundle.putLong("param_group_id", groupId);
        bundle.putInt("param_msg_type", msgType);
        return page;
    }

    @Override
    public void onClick(View v) {

    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // members is non-null here, since getItemCount reports 0 rows while it is null.
            JSONObject member = members.optJSONObject(position);
            // Type 5 entries are read only for their uid. Avatar and nickname come from the local
            // user info cache, and the default avatar with an empty nickname is shown when that uid
            // is not cached.
            if (getBundle().getInt("param_msg_type") == 5) {
                long uid = member.optLong("uid");
                UserBasicInfo userBasicInfo = UserBasicInfoCache.getInstance().getUserBasicInfo(uid);
                if (userBasicInfo != null) {
                    ImageLoader.loadImage(holder.avatarView, userBasicInfo.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                    holder.nicknameView.setText(userBasicInfo.nickname);
                } else {
                    ImageLoader.loadImage(holder.avatarView, "", R.drawable.lilithchat_sdk_user_default_avatar);
                    holder.nicknameView.setText("");
                }
            } else {
                ImageLoader.loadImage(holder.avatarView, member.optString("avatar_url"), R.drawable.lilithchat_sdk_user_default_avatar);
                holder.nicknameView.setText(member.optString("nickname"));
            }
            // Tags the item view with the bound member object, replacing any tag left by an
            // earlier binding of this recycled view.
            holder.itemView.setTag(member);
        }

        @Override
        public int getItemCount() {
            // Null members, before a load finishes or when the response lacks the array, gives an
            // empty grid.
            return members != null ? members.length() : 0;
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new MemberViewHolder(getContext().getLayoutInflater().inflate(R.layout.lilithchat_sdk_group_member_list_item, parent, false));
        }

        class MemberViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ImageView avatarView;
            TextView nicknameView;

            public MemberViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                avatarView = (ImageView) itemView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                nicknameView = (TextView) itemView.findViewById(R.id.lilithchat_sdk_tv_nickname);
                // Every item view sends its clicks to the enclosing page's onClick.
                this.itemView.setOnClickListener(GroupMemberListPage.this);
            }
        }
    }
}
