/*
 * Renders a received shared-location message from extContent. The title is built from the sharer's
 * name. The subtitle starts with an icon loaded from icon_url and continues with text that, when
 * tapped, passes ext_content to NativeNotifier.notifyExtInfo. bindViews gives the subtitle
 * LinkMovementMethod so that click span receives taps.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.AvatarSpan;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class ShareLocationItem extends ReceivedItem<ShareLocationItem.ShareLocationHolder> {

    public ShareLocationItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_SHARE_LOCATION);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_share_location;
    }

    @Override
    protected void bindViews(View view, ShareLocationHolder holder) {
        holder.titleView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.subtitleView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_subcontent);
        holder.subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected ShareLocationHolder createHolder() {
        return new ShareLocationHolder();
    }

    @Override
    public void bind(MessageItem.ViewHolder h) {
        super.bind(h);
        ShareLocationHolder holder = (ShareLocationHolder) h;
        JSONObject content = getMessage().extContent;
        if (content != null) {
            // The formatted title is set only when sharer_name exists; without it the title view
            // keeps its current text.
            if (content.has("sharer_name")) {
                String name = content.optString("sharer_name");
                String title = getContext().getString(R.string.lilithchat_sdk_location_message_share_location);
                holder.titleView.setText(String.format(title, name));
            }
            // optString returns an empty string for missing keys, never null. So bindSubcontent's
            // null check passes and the subtitle is built even when name or icon_url is absent.
            bindSubcontent(holder.subtitleView, content.optString("name"), content.optString("icon_url"), content.optString("ext_content"));
        }
    }

    private void bindSubcontent(TextView view, final String location, String url, final String callback) {
        if (location != null && url != null) {
            String content = getContext().getString(R.string.lilithchat_sdk_location_message_territory);
            content = String.format(content, location);
            Spannable span = new SpannableString(content);
            AvatarSpan avatarSpan = new AvatarSpan(view, view.getContext(), R.drawable.lilithchat_sdk_icon_blank, 0, url);
            // The icon is sized to one and a half times the text size; with 14px text the size
            // passed is 21.
            avatarSpan.setImageSize((int) (view.getTextSize() * 1.5f));

            // The avatar span covers the first character of the formatted string and the click
            // span covers the rest, so the territory string must format to at least one character.
            // For a one-character result the click span is empty.
            span.setSpan(avatarSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ClickSpan(callback, new ClickSpan.OnClickListener() {
                @Override
                public void onClick(String s) {
                    NativeNotifier.notifyExtInfo(s);
                }
            }), 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.setText(span);
        }
    }

    protected static class ShareLocationHolder extends ReceivedItem.CommonHolder {
        TextView titleView;
        TextView subtitleView;
    }
}
