/*
 * Shows messages the current user sent, inside a shared frame of avatar, avatar frame, sending
 * spinner and resend button, with a content area that each subclass supplies. createView inflates
 * the outer layout and wires the session's click listeners. It then inflates the subclass's inner
 * layout into a ViewStub, lets the subclass bind its own views, and stores the holder as the
 * view's tag. bind loads the user's avatar and keeps the holder, which refreshSendState needs
 * before it can show or hide the spinner and resend button for the message state.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.session.UserSession;

/**
 * T is the subclass's holder type, created by createHolder and filled in by bindViews.
 */
public abstract class BaseSentMessageItem<T extends BaseSentMessageItem.CommonHolder> extends MessageItem {

    private ChatMessage message;
    /**
     * Assigned only in bind; until then refreshSendState returns without touching any view.
     */
    private CommonHolder holder;

    /**
     * Views that every sent message shares; subclass holders extend it so the type check in bind
     * accepts them.
     */
    protected static class CommonHolder implements ViewHolder {
        ImageView avatar;
        ImageView avatarFrame;
        ProgressBar sendingProgress;
        ImageButton resendButton;
    }

    public BaseSentMessageItem(ChatItemProvider provider, ChatMessage message, ViewType viewType) {
        super(provider, viewType);
        this.message = message;
    }

    @Override
    public ChatMessage getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }

    protected abstract int getInnerLayoutRes();

    protected abstract T createHolder();

    protected abstract void bindViews(View view, T holder);

    /**
     * A subclass may override this to replace the frame, but the new layout must still hold every
     * id looked up in createView, or the casts and listener calls there fail on null.
     */
    protected int getOuterLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_outer_common;
    }

    @Override
    public View createView() {
        T holder = createHolder();
        View view = getInflater().inflate(getOuterLayoutRes(), null);
        holder.avatar = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar);
        holder.avatarFrame = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar_frame);
        holder.sendingProgress = (ProgressBar)view.findViewById(R.id.lilithchat_sdk_pb_sending);
        holder.resendButton = (ImageButton)view.findViewById(R.id.lilithchat_sdk_ib_trigger_resend_options);

        // These listeners come from the session and are shared across rows; bindPosition puts the
        // row position in these views' tags.
        holder.resendButton.setOnClickListener(getSession().getResendClickListener());
        holder.avatar.setOnClickListener(getSession().getRetryClickListener());

        // The inner layout must be set before inflate, and bindViews runs after it so findViewById
        // can reach the subclass's content views.
        ViewStub stub = (ViewStub)view.findViewById(R.id.lilithchat_sdk_vs_content);
        stub.setLayoutResource(getInnerLayoutRes());
        stub.inflate();

        bindViews(view, holder);
        // Stored as the tag so the same holder can be read back from the view with getTag.
        view.setTag(holder);

        return view;
    }

    public void refreshSendState() {

        if (holder == null) {
            return;
        }

        // message states: 256 = sending, 512 = sent, 768 = failed
        final int state = message.getMessageState();
        // A sending message becomes failed once its age passes the limit, e.g. content type 2 with
        // timestamp 50000 is still sending at time 59000 but becomes 768 at 60001, because 50000 +
        // 10000 < 60001.
        if (state == 256) {
            // content types 3 and 2 time out after 10 seconds, all others after 2 minutes
            if (message.getMessageContentType() == 3
                    || message.getMessageContentType() == 2) {
                if (message.timestamp + 10000l < System.currentTimeMillis()) {
                    message.setMessageState(768);
                }
            } else {
                if (message.timestamp + 1000l * 120 < System.currentTimeMillis()) {
                    message.setMessageState(768);
                }
            }
        }
        // The state is read again instead of reusing the local value, so a timeout just applied
        // shows the resend button at once; any other state leaves both views as they were.
        switch (message.getMessageState()) {
            case 512:
                holder.sendingProgress.setVisibility(View.GONE);
                holder.resendButton.setVisibility(View.GONE);
                break;
            case 256:
                holder.sendingProgress.setVisibility(View.VISIBLE);
                holder.resendButton.setVisibility(View.GONE);
                break;
            case 768:
                holder.sendingProgress.setVisibility(View.GONE);
                holder.resendButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        // Rejects holders that were not built by a sent item's createView.
        if (!(viewHolder instanceof CommonHolder)) {
            throw new IllegalArgumentException("viewHolder is not inherited from " + CommonHolder.class);
        }

        this.holder = (CommonHolder)viewHolder;

        // Avatar and frame come from the session's current user rather than from the message.
        String url = UserSession.getInstance().getUser().avatarUrl;

        ImageLoader.loadImage(holder.avatar, url, R.drawable.lilithchat_sdk_user_default_avatar);
        final String avatarFrameUrl = UserSession.getInstance().getUser().avatarFrameUrl;
        // The frame is displayed only when the user has a frame URL.
        if (avatarFrameUrl != null) {
            BitmapHelper.display(holder.avatarFrame, avatarFrameUrl);
        }

        // Runs last, after holder is assigned, since refreshSendState does nothing while holder is
        // null.
        refreshSendState();
    }

    @Override
    public void bindPosition(ViewHolder viewHolder, int position) {
        CommonHolder holder = (CommonHolder)viewHolder;
        holder.resendButton.setTag(position);
        holder.avatar.setTag(position);
    }
}
