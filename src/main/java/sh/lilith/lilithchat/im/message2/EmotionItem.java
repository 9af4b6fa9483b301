/*
 * Shows a received built-in emotion as an image. bind looks the emotion up in EmotionManager from
 * the extContent "id" and the message's text content, then draws its bitmap, or a placeholder icon
 * when there is no extContent or no match is found.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.widget.ImageView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class EmotionItem extends ReceivedItem<EmotionItem.EmotionHolder> {
  public EmotionItem(ChatItemProvider session, ChatMessage message) {
    super(session, message, ViewType.RECEIVED_EMOTION_MESSAGE);
  }

  @Override
  protected int getInnerLayoutId() {
    return R.layout.lilithchat_sdk_conversation_msg_common_inner_emotion;
  }

  @Override
  protected void bindViews(View view, EmotionHolder holder) {
    holder.image = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_content_image);
  }

  @Override
  protected EmotionHolder createHolder() {
    return new EmotionHolder();
  }

  @Override
  public void bind(ViewHolder viewHolder) {
    super.bind(viewHolder);
    EmotionHolder holder = (EmotionHolder) viewHolder;
    ChatMessage message = getMessage();

    sh.lilith.lilithchat.lib.emotion.EmotionItem emotionItem = null;

    if (message.hasExtContent()) {
      // A missing "id" defaults to 1; that id and the message content are passed together to
      // select the emotion.
      int id = message.extContent.optInt("id", 1);
      emotionItem = EmotionManager.getInstance().findItemByTag(id, message.content);
    }

    if (emotionItem != null) {
      holder.image.setImageBitmap(emotionItem.loadBitmap(getContext(), 240));
    } else {
      holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
    }
  }

  protected static class EmotionHolder extends CommonHolder {
    ImageView image;
  }
}
