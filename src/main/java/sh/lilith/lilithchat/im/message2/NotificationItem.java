/*
 * Renders a system notification row as a single text view. It keeps its own ChatMessage for the
 * timestamp and content and has no sender row.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.util.HtmlUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class NotificationItem extends MessageItem {
  private ChatMessage message;

  public NotificationItem(ChatItemProvider session, ChatMessage message) {
    super(session, ViewType.NOTIFICATION_MESSAGE);
    this.message = message;
  }

  @Override
  public View createView() {
    View view = getInflater().inflate(R.layout.lilithchat_sdk_conversation_msg_notification, null);
    NotificationHolder holder = new NotificationHolder();
    holder.contentText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content);
    // Without LinkMovementMethod, the clickable spans built in bind would not respond to taps.
    holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

    view.setTag(holder);

    return view;
  }

  @Override
  public long getTimestamp() {
    return message.timestamp;
  }

  @Override
  public void bind(ViewHolder holder) {
    NotificationHolder h = (NotificationHolder) holder;
    if (message.content != null && message.content.contains("wh://")) {
      Spannable span = HtmlUtils.toClickableSpannable(message.content, this.getSession().getLinkClickListener());
      h.contentText.setText(span);
    } else {
      h.contentText.setText(message.content);
    }
  }

  public class NotificationHolder implements ViewHolder {
    public TextView contentText;
  }
}
