/*
 * Binds ConversationMessage objects to list rows, reusing each row's child views through a
 * ViewHolder stored as the row's tag. setConversations only replaces the list, and getView reads
 * it by position on each call, so the caller must refresh the list view after a change. The
 * subtitle prefers the draft, then the notify-me text, then a label chosen by content type, then
 * the message text.
 */
package sh.lilith.lilithchat.main.page.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.sdk.StringResources;

/**
 * The conversation list's rows: avatar, name, the last message (or the draft), its time, the
 * unread count (counted conversations only) and a mark on conversations stuck on top.
 */
public class ConversationListAdapter extends BaseAdapter {
    private final Context context;
    private List<ConversationMessage> conversations = new ArrayList<>();

    public ConversationListAdapter(Context context) {
        this.context = context;
    }

    public void setConversations(List<ConversationMessage> conversations) {
        // A null list becomes empty so that no method sees null. A given list is kept rather than
        // copied, so later changes to it appear on the next redraw.
        this.conversations = conversations != null ? conversations : new ArrayList<ConversationMessage>();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return conversations.get(position).senderId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so the row is inflated and its child
        // views are looked up once.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_conversation_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
            holder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
            holder.time = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_time);
            holder.unread = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_unread_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationMessage conv = conversations.get(position);
        // Every field is set on each call, because a reused row still shows the previous
        // conversation's avatar, texts, flags and colour.
        ImageLoader.displayRecycled(holder.avatar, conv.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
        holder.title.setText(conv.senderName);
        holder.subtitle.setText(summary(conv));
        // A timestamp of zero or less shows no time; otherwise the time is relative and rounded to
        // minutes, such as "5 minutes ago".
        holder.time.setText(conv.timestamp > 0
                ? DateUtils.getRelativeTimeSpanString(conv.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : "");
        boolean showUnread = conv.isUnreadCounted() && conv.unreadCount > 0;
        holder.unread.setVisibility(showUnread ? View.VISIBLE : View.GONE);
        // The text is set even while hidden. Counts above 99 are capped, so 150 shows "99+".
        holder.unread.setText(conv.unreadCount > 99 ? "99+" : String.valueOf(conv.unreadCount));
        convertView.setSelected(conv.isSticky);
        convertView.setBackgroundColor(conv.isSticky ? 0xFFF0F0F0 : 0xFFFFFFFF);
        return convertView;
    }

    private static CharSequence summary(ConversationMessage conv) {
        if (!TextUtils.isEmpty(conv.draft)) {
            return conv.draft;
        }
        // Notify-me text counts only when the flag is set, and a non-empty draft still takes
        // precedence.
        if (conv.notifyMe && !TextUtils.isEmpty(conv.notifyMeContent)) {
            return conv.notifyMeContent;
        }
        // Types 2, 3, 6 and 7 show a localized label; any other type shows its content, or empty
        // text when the content is null.
        switch (conv.contentType) {
            case 2:
                return StringResources.getString("voice");
            case 3:
                return StringResources.getString("photo");
            case 6:
            case 7:
                return StringResources.getString("conversation_sub_title_sticker");
            default:
                return conv.content != null ? conv.content : "";
        }
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView subtitle;
        TextView time;
        TextView unread;
    }
}
