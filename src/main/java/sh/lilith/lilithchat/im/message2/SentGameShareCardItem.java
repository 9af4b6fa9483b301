/*
 * Shows a sent share card with a title, an HTML body, an image and an optional title background
 * color, all read from the message's JSON extension. bind picks the text source by language. When
 * language_list has an entry keyed by the SDK's proto version, that nested object supplies the
 * title and content; otherwise the top-level extension does. The image and color always come from
 * the top level. A click on the container sends the message's target id, type and extension to
 * NativeNotifier, using the message bind stored in the tag.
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

public class SentGameShareCardItem extends BaseSentMessageItem<SentGameShareCardItem.GameShareCardHolder> {

    protected static class GameShareCardHolder extends BaseSentMessageItem.CommonHolder {
        TextView title;
        TextView content;
        ImageView shareImage;
        RelativeLayout container;
    }

    public SentGameShareCardItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_GAME_SHARE_CARD);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_game_share_card;
    }

    @Override
    protected void bindViews(View view, GameShareCardHolder holder) {
        holder.title = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_share_title);
        holder.content = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_share_content);
        holder.shareImage = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_share_avatar);
        holder.container = (RelativeLayout)view.findViewById(R.id.lilithchat_sdk_layout_message_container);

        // The listener is created per view but reads the message from the tag, so it stays correct
        // after the view is rebound.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatMessage message = (ChatMessage)v.getTag();
                if (message == null) {
                    return;
                }

                if (message.extContent != null) {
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
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        GameShareCardHolder holder = (GameShareCardHolder)viewHolder;
        ChatMessage message = getMessage();
        if (message.extContent != null) {
            JSONObject extContent = message.extContent;
            JSONObject langList;
            // Each path without a usable localized entry falls back to the top-level extension,
            // e.g. language_list {"en": {...}} with proto version "fr" binds the top-level title.
            if(extContent.has("language_list")){
                langList = extContent.optJSONObject("language_list");
                String lang;
                // The value from getProtoVersion serves as the key into language_list.
                lang = SdkSettings.getInstance().getProtoVersion();
                if(langList != null) {
                    if(langList.has(lang)) {
                        JSONObject langContent = langList.optJSONObject(lang);
                        bindExtContent(holder, langContent);
                    } else {
                        bindExtContent(holder, extContent);
                    }
                }else{
                    bindExtContent(holder, extContent);
                }
            }else{
                bindExtContent(holder, extContent);
            }
            // The image is loaded only when the key is present.
            if(extContent.has("content_img_url")){
                ImageLoader.loadImage(holder.shareImage, extContent.optString("content_img_url"), R.drawable.lilithchat_sdk_icon_imageviewer_light);
            }

            //title bg color
            if(extContent.has("title_bg_color")){
                try{
                    // Color.parseColor accepts forms such as "#FF8800" and throws
                    // IllegalArgumentException for text it can't read, such as an empty value; the
                    // catch then leaves the title background as it was.
                    int titleBGColor = Color.parseColor(extContent.optString("title_bg_color"));
                    StateListDrawable drawable = new StateListDrawable();

                    // mutate gives this drawable its own state, so setColor tints only this title
                    // and not other users of the same resource.
                    GradientDrawable gradientDrawable = (GradientDrawable)holder.title.getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_shape_game_share_card_title).mutate();
                    gradientDrawable.setColor(titleBGColor);
                    // An empty state set matches every view state, so the tinted shape shows
                    // whether the title is pressed or not.
                    drawable.addState(new int[]{}, gradientDrawable);
                    holder.title.setBackgroundDrawable(drawable);
                }catch(IllegalArgumentException e){
                    e.printStackTrace();
                }
            }

        }

        // Set on every bind, even without extension data, so the click listener reads the current
        // message.
        holder.container.setTag(message);
    }

    /**
     * Keys missing from the chosen object leave the view's text unchanged; content is parsed as
     * HTML before display.
     */
    private void bindExtContent(GameShareCardHolder holder, JSONObject extContent){
        if(extContent.has("title")) {
            holder.title.setText(extContent.optString("title"));
        }

        if(extContent.has("content")) {
            Spanned fromHtml = Html.fromHtml(extContent.optString("content"));
            holder.content.setText(fromHtml);
        }
    }

}
