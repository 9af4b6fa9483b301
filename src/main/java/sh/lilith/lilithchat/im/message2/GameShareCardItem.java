/*
 * Renders a received game share card from the message's extContent JSON: a title, an HTML content
 * body, an optional image and an optional title background colour. bindViews runs once per
 * inflated view and puts a click handler on the container. bind then fills the views for the
 * current message. As its last step, bind stores the message as the container's tag, and the click
 * handler reads that tag back to send targetId, msgType and extContent to NativeNotifier.
 */
package sh.lilith.lilithchat.im.message2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class GameShareCardItem extends ReceivedItem<GameShareCardItem.GameShareCardHolder> {

    public GameShareCardItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_GAME_SHARE_CARD);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_game_share_card;
    }

    @Override
    protected void bindViews(View view, GameShareCardHolder holder) {
        holder.titleView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_share_title);
        holder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_share_content);
        holder.shareImageView = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_share_avatar);
        holder.containerView = (RelativeLayout) view.findViewById(R.id.lilithchat_sdk_layout_message_container);
        // The listener is made per view, not per message, so it finds its message through the view
        // tag set in bind. A click before any bind finds a null tag and does nothing.
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = (ChatMessage) v.getTag();
                if (message != null && message.extContent != null) {
                    NativeNotifier.notifyShareMessage(message.targetId, message.msgType, message.extContent);
                }
            }
        });
    }

    @Override
    protected GameShareCardHolder createHolder() {
        return new GameShareCardHolder();
    }

    @Override
    public void bind(MessageItem.ViewHolder h) {
        super.bind(h);
        GameShareCardHolder holder = (GameShareCardHolder) h;
        ChatMessage message = getMessage();
        JSONObject content = message.extContent;
        if (content != null) {
            // Title and content come from language_list's nested object when it has a key equal to
            // the SDK's getProtoVersion value. Otherwise, or when language_list is null, they come
            // from the top-level extContent. Example: language_list {"en": {...}} with
            // getProtoVersion returning "en" uses the "en" object.
            if (content.has("language_list")) {
                JSONObject langList = content.optJSONObject("language_list");
                String langCode = SdkSettings.getInstance().getProtoVersion();
                if (langList == null || !langList.has(langCode)) {
                    bindTitleAndContent(holder, content);
                } else {
                    bindTitleAndContent(holder, langList.optJSONObject(langCode));
                }
            } else {
                bindTitleAndContent(holder, content);
            }
            if (content.has("content_img_url")) {
                ImageLoader.loadImage(holder.shareImageView, content.optString("content_img_url"), R.drawable.lilithchat_sdk_icon_imageviewer_light);
            }
            if (content.has("title_bg_color")) {
                try {
                    // Color.parseColor throws IllegalArgumentException for strings it cannot
                    // parse. The catch below absorbs it and leaves the title background as it was.
                    int color = Color.parseColor(content.optString("title_bg_color"));
                    StateListDrawable drawable = new StateListDrawable();
                    // mutate() gives this view its own drawable state, so setColor does not
                    // recolour other views that load the same shape resource.
                    GradientDrawable gradientDrawable = (GradientDrawable) holder.titleView.getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_shape_game_share_card_title).mutate();
                    gradientDrawable.setColor(color);
                    // An empty state set matches every view state, so the coloured shape shows
                    // whether the title is pressed or not.
                    drawable.addState(new int[]{}, gradientDrawable);
                    holder.titleView.setBackgroundDrawable(drawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // This runs even when extContent is null; the click handler then gets the message but
        // skips the notification.
        holder.containerView.setTag(message);
    }

    /**
     * Each key is applied only when present, so a missing title or content leaves that TextView's
     * current text in place. Content goes through Html.fromHtml, so markup in it shows as styled
     * text.
     */
    private void bindTitleAndContent(GameShareCardHolder holder, JSONObject content) {
        String title = null;
        if (content.has("title")) {
            title = content.optString("title");
            holder.titleView.setText(title);
        }
        if (content.has("content")) {
            String result = content.optString("content");
            Spanned spanned = Html.fromHtml(result);
            holder.contentView.setText(spanned);
        }
    }

    protected static class GameShareCardHolder extends ReceivedItem.CommonHolder {
        TextView titleView;
        TextView contentView;
        ImageView shareImageView;
        RelativeLayout containerView;
    }
}
