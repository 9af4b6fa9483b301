/*
 * Shows a sent message that carries a two-sided card, reading subtitles, names and image URLs for
 * a left and a right side from the message's JSON extension. bindViews attaches one static click
 * listener to the card container and the play button. bind stores the message in both views' tags,
 * and the listener reads it back to pass the message's ext_content string to NativeNotifier.
 * Avatar and send-state handling run first through the base bind.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class SentBattleVideoItem  extends BaseSentMessageItem<SentBattleVideoItem.BattleVideoHolder> {

    /**
     * Fields are found once in bindViews and reused on each bind of a recycled view.
     */
    protected static class BattleVideoHolder extends BaseSentMessageItem.CommonHolder {
        View container;
        TextView title;

        ImageView leftImage;
        ImageView rightImage;
        TextView leftTitle;
        TextView rightTitle;
        TextView leftText;
        TextView rightText;

        Button playButton;
    }

    public SentBattleVideoItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_BATTLE_VIDEO);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_battle_video;
    }

    @Override
    protected void bindViews(View view, BattleVideoHolder holder) {
        holder.container = view.findViewById(R.id.lilithchat_sdk_layout_message_container);
        holder.title = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_title);

        holder.leftImage = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_message_left_image);
        holder.rightImage = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_message_right_image);

        holder.leftTitle = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_left_title);
        holder.rightTitle = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_right_title);

        holder.leftText= (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_left_text);
        holder.rightText = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_message_right_text);

        holder.playButton = (Button)view.findViewById(R.id.lilithchat_sdk_battle_play_btn);

        // Both views share the static listener, which needs no item reference because bind puts
        // the message in each view's tag.
        holder.container.setOnClickListener(extContentClickListener);
        holder.playButton.setOnClickListener(extContentClickListener);
    }

    @Override
    protected BattleVideoHolder createHolder() {
        return new BattleVideoHolder();
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        BattleVideoHolder holder = (BattleVideoHolder)viewHolder;
        ChatMessage message = getMessage();
        // Tags are set before the early returns, so a click always reads the message bound last,
        // even when the card content is skipped.
        holder.container.setTag(message);
        holder.playButton.setTag(message);
        // If either check fails, nothing below runs: texts and images stay as the view last had them.
        if (!message.hasExtContent()) {
            return;
        }

        if (message.extContent == null) {
            return;
        }
        // optString gives an empty string for a missing key, so an absent field clears the text
        // instead of keeping an earlier row's value.
        holder.leftTitle.setText(message.extContent.optString("left_subtitle"));
        holder.rightTitle.setText(message.extContent.optString("right_subtitle"));
        holder.leftText.setText(message.extContent.optString("left_name"));
        holder.rightText.setText(message.extContent.optString("right_name"));

        String leftImageUrl = message.extContent.optString("left_img_url");
        // optString gives "" for a missing key, so an absent URL skips loading and the view is
        // cleared.
        if(!TextUtils.isEmpty(leftImageUrl)){
            BitmapHelper.display(holder.leftImage, leftImageUrl);
        } else {
            holder.leftImage.setImageDrawable(null);
        }
        String rightImageUrl = message.extContent.optString("right_img_url");
        if(!TextUtils.isEmpty(rightImageUrl)){
            BitmapHelper.display(holder.rightImage, rightImageUrl);
        } else {
            holder.rightImage.setImageDrawable(null);
        }

    }

    /**
     * Static and shared by every battle video item; it keeps no state of its own and takes the
     * message from the clicked view.
     */
    private static View.OnClickListener extContentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatMessage message = (ChatMessage) view.getTag();
            if (message == null) {
                return;
            }

            // A missing ext_content key sends an empty string, from the explicit default.
            if (message.extContent != null) {
                NativeNotifier.notifyExtContent(message.extContent.optString("ext_content", ""));
            }
        }
    };

}
