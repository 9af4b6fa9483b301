/*
 * Shows a sent location share: a line naming the sharer and a clickable territory line built from
 * the message's JSON extension. The territory line puts an icon span on its first character and a
 * click span on the rest. Tapping it sends the extension's ext_content string to
 * NativeNotifier.notifyExtInfo. bindViews sets LinkMovementMethod on that line because click spans
 * receive taps only with a movement method like it.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.Spannable;
import android.text.SpannableString;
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

public class SentShareLocationItem extends BaseSentMessageItem<SentShareLocationItem.ShareLocationHolder> {

    protected static class ShareLocationHolder extends BaseSentMessageItem.CommonHolder {
        TextView content;
        TextView subcontent;
    }

    public SentShareLocationItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_SHARE_LOCATION);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_share_location;
    }

    @Override
    protected void bindViews(View view, ShareLocationHolder holder) {
        holder.content = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.subcontent = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_subcontent);
        holder.subcontent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected ShareLocationHolder createHolder() {
        return new ShareLocationHolder();
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        ShareLocationHolder holder = (ShareLocationHolder)viewHolder;
        JSONObject extData = getMessage().extContent;
        if (extData != null) {
            // The sharer line is set only when sharer_name is present.
            if (extData.has("sharer_name")) {
                String contentFormat = getContext().getString(R.string.lilithchat_sdk_location_message_share_location);
                holder.content.setText(String.format(contentFormat, extData.optString("sharer_name")));
            }

            // optString returns an empty string, not null, for a missing key, so bindSubcontent
            // receives "" for an absent name, icon_url or ext_content.
            bindSubcontent(holder.subcontent, extData.optString("name"), extData.optString("icon_url"), extData.optString("ext_content"));
        }
    }

    private void bindSubcontent(TextView subcontent, String groupName, String icon_url, String bundle) {
        if (groupName != null && icon_url != null) {
            // The formatted text must be at least one character long, since the spans use indexes
            // 0 and 1 and setSpan throws when a range runs past the text.
            String formatedText = String.format(getContext().getString(R.string.lilithchat_sdk_location_message_territory), groupName);
            SpannableString ss = new SpannableString(formatedText);
            AvatarSpan span = new AvatarSpan(subcontent, subcontent.getContext(), R.drawable.lilithchat_sdk_icon_blank, 0, icon_url);
            // The icon side is 1.5 times the text size, e.g. 14 px text gives a 21 px icon.
            span.setSize((int)(subcontent.getTextSize() * 1.5f));
            ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickSpan cs = new ClickSpan(bundle, new ClickSpan.OnClickListener() {
                @Override
                public void onClick(String data) {
                    NativeNotifier.notifyExtInfo(data);
                }
            });
            // The click span covers the text after the icon, so a one-character result gives it an
            // empty range.
            ss.setSpan(cs, 1, formatedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subcontent.setText(ss);
        }
    }
}
