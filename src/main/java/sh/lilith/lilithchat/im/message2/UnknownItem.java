/*
 * Row for received messages of an unknown kind. It inflates the unknown-message layout and finds
 * its content TextView. Having no bind override, it sets no text on that view itself, leaving the
 * display to the layout and ReceivedItem.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class UnknownItem extends ReceivedItem<UnknownItem.UnknownHolder> {

    public UnknownItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_UNKNOWN);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_unknown;
    }

    @Override
    protected void bindViews(View view, UnknownHolder holder) {
        holder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_content);
    }

    @Override
    protected UnknownHolder createHolder() {
        return new UnknownHolder();
    }

    /**
     * Holds the single TextView looked up in bindViews.
     */
    protected static class UnknownHolder extends ReceivedItem.CommonHolder {
        TextView contentView;
    }
}
