/*
 * Shows a received voice message and plays it through the shared VoicePlayControl, serving as that
 * controller's click, playback and download listener. bind wires the play button and control
 * layout to this item and registers it with VoicePlayControl. Last, bind stores the holder in a
 * field that onClick, onStartPlay, onComplete and startPlayback all read, so these need bind to
 * have run first. Duration comes from extContent's duration key, so extContent must be non-null
 * when binding or playing.
 */
package sh.lilith.lilithchat.im.message2;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDisplayUtil;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoiceMessageState;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

public class VoiceItem extends ReceivedItem<VoiceItem.VoiceHolder> implements View.OnClickListener, VoicePlayControl.PlayControlListener,
        VoiceDownloader.ProgressListener {

    /**
     * Holder from the most recent bind; since holders are reused, it points at whichever view this
     * item last filled.
     */
    private VoiceHolder holder;
    /**
     * Starts true and becomes false on the first manual play in startPlayback; onComplete resumes
     * playback only once it is false.
     */
    private boolean canAutoPlay = true;

    public VoiceItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_VOICE_MESSAGE);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_voice;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on the surrounding layout play through the holder's button; taps on the button
        // itself use the tapped view.
        if (id == R.id.lilithchat_sdk_layout_control) {
            startPlayback(holder.playButton);
        } else if (id == R.id.pb_control) {
            startPlayback((PlayButton) v);
        }
    }

    @Override
    public void onComplete() {
        // Completion is ignored until a manual play has happened. After one, the VoiceMessageState
        // in the button's tag is resumed with autoPlay cleared, and a missing tag stops here.
        if (canAutoPlay) {
            return;
        }
        PlayButton playButton = holder.playButton;
        VoiceMessageState message = (VoiceMessageState) playButton.getTag();
        if (message == null) {
            return;
        }
        message.autoPlay = false;
        VoicePlayControl.getInstance().resume(playButton, message);
    }

    @Override
    public void onError() {
        ChatMessage message = getMessage();
        // A playback failure sets message state 1536 on the ChatMessage.
        message.setMessageState(1536);
    }

    @Override
    public void onStartPlay(int totalDuration) {
        holder.unreadView.setVisibility(View.GONE);
        PlayButton playButton = holder.playButton;
        playButton.reset();
        // The button's tag must hold a VoiceMessageState here; it gets the message content as its
        // audio URL before play.
        VoiceMessageState message = (VoiceMessageState) playButton.getTag();
        message.audioUrl = getMessage().content;
        VoicePlayControl.getInstance().play(playButton);
    }

    @Override
    protected void bindViews(View view, VoiceHolder holder) {
        holder.playButton = (PlayButton) view.findViewById(R.id.pb_control);
        holder.timeView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_time);
        holder.unreadView = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_unread);
        holder.controlLayout = (LinearLayout) view.findViewById(R.id.lilithchat_sdk_layout_control);
    }

    @Override
    protected VoiceHolder createHolder() {
        return new VoiceHolder();
    }

    @Override
    public void bind(MessageItem.ViewHolder h) {
        super.bind(h);
        VoiceHolder holder = (VoiceHolder) h;
        ChatMessage message = getMessage();
        updateBubbleBackground(holder);
        // The unread marker shows only while the message state is 1024.
        if (message.getMessageState() == 1024) {
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
        holder.controlLayout.setOnClickListener(this);
        int duration = message.extContent.optInt("duration");
        VoiceDisplayUtil.setupPlayButton(holder.playButton, message, duration);
        holder.playButton.setOnClickListener(this);
        VoicePlayControl vpc = VoicePlayControl.getInstance();
        vpc.bindControl(holder.playButton, duration, this);

        VoiceDisplayUtil.showDuration(holder.timeView, duration);
        // Both duration formatters write to timeView, with the compact form written last.
        VoiceDisplayUtil.showDurationCompact(holder.timeView, duration, false);

        // the unread view's tag holds the item position set in bindPosition
        Object tag = holder.unreadView.getTag();
        // Only a numeric tag registers this item for its position. A null tag, as when
        // bindPosition has not yet run on this view, skips registration.
        if (tag != null && TextUtils.isDigitsOnly(tag.toString())) {
            int position = Integer.parseInt(tag.toString());
            VoicePlayControl.getInstance().attachListener(position, this);
        }
        this.holder = holder;
    }

    /**
     * The sender's bubble images are used only when both leftNormal and leftPressed exist.
     * Otherwise the default selector is set, so a reused view doesn't keep an earlier bubble.
     */
    private void updateBubbleBackground(VoiceHolder holder) {
        ChatMessage m = getMessage();
        UserBasicInfo userBasicInfo = UserBasicInfoCache.getInstance().getUserBasicInfo(m.uid);
        if (userBasicInfo != null) {
            BubbleConfig config = userBasicInfo.bubbleConfig;
            if (config != null && config.leftNormal != null
                    && config.leftPressed != null) {
                setNinePatchBackground(holder.controlLayout, config.leftNormal, config.leftPressed);
                return;
            }
        }
        Drawable chatPageOthersMessageBgSelector = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_others_message_bg_selector);
        holder.controlLayout.setBackgroundDrawable(chatPageOthersMessageBgSelector);
    }

    @Override
    public void bindPosition(MessageItem.ViewHolder h, int position) {
        super.bindPosition(h, position);
        VoiceHolder holder = (VoiceHolder) h;
        // bind reads this tag back to attach the item to VoicePlayControl under this position.
        holder.unreadView.setTag(position);
    }

    /**
     * Clears canAutoPlay, plays with the duration from extContent, marks the message played and
     * hides the unread dot. The holder field must already be set by bind.
     */
    private void startPlayback(PlayButton button) {
        canAutoPlay = false;
        int duration = getMessage().extContent.optInt("duration");
        VoicePlayControl.getInstance().play(button, false, duration, this);
        VoiceDisplayUtil.markAsPlayed(getMessage());
        holder.unreadView.setVisibility(View.GONE);
    }

    protected static class VoiceHolder extends ReceivedItem.CommonHolder {
        PlayButton playButton;
        TextView timeView;
        ImageView unreadView;
        LinearLayout controlLayout;
    }

    @Override
    public void onProgressUpdate(int progress) {
    }
}
