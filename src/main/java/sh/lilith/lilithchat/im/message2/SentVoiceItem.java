/*
 * Renders a sent voice message as a bubble with a play button and a duration label. bindViews
 * wires both the bubble and the button to this item's onClick, bind sets the bubble and fills in
 * the duration, and a tap starts playback through VoicePlayControl with the duration stored in the
 * message.
 */
package sh.lilith.lilithchat.im.message2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDisplayUtil;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

public class SentVoiceItem extends BaseSentMessageItem<SentVoiceItem.VoiceHolder> implements View.OnClickListener {

    public SentVoiceItem(final ChatItemProvider provider, final ChatMessage message) {
        super(provider, message, ViewType.SENT_VOICE_MESSAGE);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_voice;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // A tap anywhere on the bubble plays the voice: the layout finds its button through the
        // tag set in bindViews, while the button passes itself.
        if (id == R.id.lilithchat_sdk_layout_control) {
            playVoice((PlayButton) v.getTag());
        } else if (id == R.id.pb_control) {
            playVoice((PlayButton) v);
        }
    }

    @Override
    protected void bindViews(final View view, final VoiceHolder viewHolder) {
        viewHolder.playButton = (PlayButton) view.findViewById(R.id.pb_control);
        viewHolder.timeView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_time);
        viewHolder.controlLayout = (LinearLayout) view.findViewById(R.id.lilithchat_sdk_layout_control);
        // The tag must be set before any click reaches onClick, or the cast there would get null.
        viewHolder.controlLayout.setTag(viewHolder.playButton);
        viewHolder.playButton.setOnClickListener(this);
        viewHolder.controlLayout.setOnClickListener(this);
    }

    @Override
    protected VoiceHolder createHolder() {
        return new VoiceHolder();
    }

    @Override
    public void bind(final ViewHolder viewHolder) {
        super.bind(viewHolder);
        VoiceHolder holder = (VoiceHolder) viewHolder;
        final ChatMessage message = getMessage();
        compareByTime(holder);

        // extContent must be non-null here; a missing "duration" key yields 0.
        int duration = (int) message.extContent.optInt("duration");

        // bind voice data
        VoiceDisplayUtil.setupPlayButton(holder.playButton, message, duration);
        VoiceDisplayUtil.showDuration(holder.timeView, duration);
        VoiceDisplayUtil.showDurationCompact(holder.timeView, duration, false);
    }

    private void compareByTime(VoiceHolder holder) {
        // Same bubble rule as the text item, applied to the control layout: the custom nine-patch
        // only when both images exist, else the stock selector.
        UserInfo2 userInfo = UserSession.getInstance().getUser();
        if (userInfo != null && userInfo.bubbleConfig != null && userInfo.bubbleConfig.rightNormal != null
                && userInfo.bubbleConfig.rightPressed != null) {
            super.setNinePatchBackground(holder.controlLayout, userInfo.bubbleConfig.rightNormal,
                    userInfo.bubbleConfig.rightPressed);
        } else {
            Drawable bg = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_my_message_bg_selector);
            holder.controlLayout.setBackgroundDrawable(bg);
        }
    }

    private void playVoice(final PlayButton v) {
        final ChatMessage message = getMessage();
        // Duration is read again from the message at click time, 0 if absent.
        int duration = (int) message.extContent.optInt("duration");
        VoicePlayControl.getInstance().play(v, false, duration, null);
    }

    protected static class VoiceHolder extends CommonHolder {
        PlayButton playButton;
        TextView timeView;
        LinearLayout controlLayout;
    }
}
