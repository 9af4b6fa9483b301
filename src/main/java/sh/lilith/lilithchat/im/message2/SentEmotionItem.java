/*
 * Shows a sent built-in emotion. The sticker is looked up in EmotionManager by a package id from
 * the message's JSON extension and a tag held in the message's content, and its bitmap is drawn. A
 * placeholder image is shown when the lookup can't run or finds nothing.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.widget.ImageView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentEmotionItem extends BaseSentMessageItem<SentEmotionItem.EmotionHolder> {

    protected static class EmotionHolder extends BaseSentMessageItem.CommonHolder {
        ImageView emotionImage;
    }

    public SentEmotionItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_EMOTION_MESSAGE);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_emotion;
    }

    @Override
    protected void bindViews(View view, EmotionHolder holder) {
        holder.emotionImage = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    protected EmotionHolder createHolder() {
        return new EmotionHolder();
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        EmotionHolder holder = (EmotionHolder)viewHolder;
        ChatMessage message = getMessage();

        EmotionItem item = null;
        if (message.hasExtContent()) {
            // The package id falls back to 1 when the extension has no id key; the message content
            // is the tag searched for in that package.
            int packageId = message.extContent.optInt("id", 1);
            item = EmotionManager.getInstance().findItemByTag(packageId, message.content);
        }
        // The placeholder branch covers both a message without extension data and a tag with no
        // match.
        if (item != null) {
            holder.emotionImage.setImageBitmap(item.loadBitmap(getContext(), 240));
        } else {
            holder.emotionImage.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
        }
    }


}
