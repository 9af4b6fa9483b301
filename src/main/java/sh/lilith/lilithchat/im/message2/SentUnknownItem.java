/*
 * Shows a sent message of unrecognized type inside the shared sent-message frame from
 * BaseSentMessageItem, with an inner layout holding one text view.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentUnknownItem extends BaseSentMessageItem<SentUnknownItem.UnknownHolder> {

    public SentUnknownItem(final ChatItemProvider provider, final ChatMessage message) {
        super(provider, message, ViewType.SENT_UNKNOWN);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_unknown;
    }

    @Override
    protected void bindViews(final View view, final UnknownHolder viewHolder) {
        // Only the view is looked up; this class sets no text on it.
        viewHolder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_content);
    }

    @Override
    protected UnknownHolder createHolder() {
        return new UnknownHolder();
    }

    protected static class UnknownHolder extends CommonHolder {
        TextView contentView;
    }
}
