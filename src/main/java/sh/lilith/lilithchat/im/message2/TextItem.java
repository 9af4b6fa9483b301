/*
 * Renders a received text message with optional translation. bind first sets the bubble
 * background, the translation status and the translated text, reading the last two from the
 * session's JSON for this message's index. It then builds the main text as a Spannable. For
 * content type 4 that is HTML with clickable links, otherwise plain text. @-mention spans and
 * emotions are added next, then command spans when extContent lists chat_select_command entries.
 * After the text is set on the view, it is read back and passed to MessageItem.wrapUrlSpans. Each
 * step casts its result back to Spannable, so every helper in the chain must return one.
 */
package sh.lilith.lilithchat.im.message2;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.commands.ChatSelectManager;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.lib.util.HtmlUtils;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.UserSession;

public class TextItem extends ReceivedItem<TextItem.TextHolder> {

    public TextItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_TEXT_MESSAGE);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_text;
    }

    @Override
    protected void bindViews(View view, TextHolder holder) {
        holder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.dividerView = view.findViewById(R.id.lilithchat_sdk_view_message_content_divider);
        holder.translatedView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content_translated);
        holder.translateButton = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_translate);
        holder.translatingView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_translating_state);
        holder.contentContainer = (LinearLayout) view.findViewById(R.id.lilithchat_sdk_layout_message_content_container);
        holder.translateButton.setOnClickListener(getSession().getItemClickListener());
        // LinkMovementMethod lets the ClickSpans and link spans in the content receive taps.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected TextHolder createHolder() {
        return new TextHolder();
    }

    @Override
    public void bind(MessageItem.ViewHolder h) {
        super.bind(h);
        TextHolder holder = (TextHolder) h;
        ChatMessage message = getMessage();
        updateBubbleBackground(holder);
        updateTranslationState(holder);
        updateTranslation(holder);
        Spannable content;
        String text = message.content;
        // A null content shows as an empty message, so the span steps below always get a string.
        if (text == null) text = "";
        if (message.getMessageContentType() == 4) {
            content = (Spannable) HtmlUtils.toClickableSpannable(text, getSession().getLinkClickListener());
        } else {
            content = new SpannableString(text);
        }
        content = (Spannable) highlightAtMentions(content);
        content = (Spannable) EmotionManager.getInstance().applyEmotions(content);
        if (message.extContent != null && message.extContent.has("chat_select_command")) {
            JSONArray commandList = message.extContent.optJSONArray("chat_select_command");
            // A missing, non-array or empty chat_select_command leaves the content unchanged.
            if (commandList != null && commandList.length() > 0) {
                content = (Spannable) ChatSelectManager.getInstance().applyCommandSpans(holder.contentView, content, commandList);
            }
        }
        holder.contentView.setText(content);

        // The text is read back from the view so wrapUrlSpans works on what the TextView holds.
        // When wrapUrlSpans returns true, the text is set again so the change shows.
        content = (Spannable) holder.contentView.getText();
        boolean searchForUrlSpan = MessageItem.wrapUrlSpans((PageActivity) getContext(), content);
        if (searchForUrlSpan) {
            holder.contentView.setText(content);
        }
    }

    /**
     * The content must already be a Spannable. Spans are set on it in place, and the same object
     * is returned.
     */
    private CharSequence highlightAtMentions(CharSequence content) {
        if (content == null) return null;
        String text = content.toString();
        Spannable s = (Spannable) content;

        // a mention runs from '@' up to a four-per-em space (U+2005)
        int endIndex = text.lastIndexOf('\u2005');
        while (endIndex != -1) {
            int startIndex = text.lastIndexOf("@", endIndex);
            if (startIndex != -1) {
                String nickname = text.substring(startIndex + 1, endIndex);
                ChatMessage m = findMentionedMessage(getMessage());
                // The two-argument ClickSpan is used only when the current user is in
                // at_sign_notify_uid_list and the nickname matches the current user's nickname.
                // Every other mention gets the one-argument ClickSpan.
                if (m != null && nickname.equals(UserSession.getInstance().getUser().nickname)) {
                    s.setSpan(new ClickSpan(false, true), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(new ClickSpan(false), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            endIndex = text.lastIndexOf('\u2005', startIndex);
        }
        return s;
    }

    /**
     * Works as a yes/no test: it returns the message itself when the logged-in user's id appears
     * in at_sign_notify_uid_list, else null. optLong gives 0 for entries that are not numbers.
     */
    private ChatMessage findMentionedMessage(ChatMessage message) {
        JSONObject extContent = message.extContent;
        if (extContent == null) return null;
        JSONArray array = extContent.optJSONArray("at_sign_notify_uid_list");
        if (array == null) return null;
        for (int i = 0; i < array.length(); i++) {
            long uid = array.optLong(i);
            if (UserSession.getInstance().getUser().userId == uid) {
                return message;
            }
        }
        return null;
    }

    /**
     * The sender's cached bubble is used only when both leftNormal and leftPressed are set.
     * Otherwise the default selector drawable is applied, so a reused holder never keeps an
     * earlier sender's bubble.
     */
    private void updateBubbleBackground(TextHolder holder) {
        ChatMessage m = getMessage();
        UserBasicInfo userBasicInfo = UserBasicInfoCache.getInstance().getUserBasicInfo(m.uid);
        if (userBasicInfo != null) {
            BubbleConfig config = userBasicInfo.bubbleConfig;
            if (config != null && config.leftNormal != null
                    && config.leftPressed != null) {
                setNinePatchBackground(holder.contentContainer, config.leftNormal, config.leftPressed);
                return;
            }
        }
        Drawable chatPageOthersMessageBgSelector = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_others_message_bg_selector);
        holder.contentContainer.setBackgroundDrawable(chatPageOthersMessageBgSelector);
    }

    @Override
    public void bindPosition(MessageItem.ViewHolder holder, int position) {
        super.bindPosition(holder, position);
        final TextHolder h = (TextHolder) holder;
        // The position is stored on the translate button, whose click listener comes from the
        // session.
        h.translateButton.setTag(position);
    }

    /**
     * Decides whether the translate button and the status label show, from the message's
     * source_lang and the session JSON for this message.
     */
    private void updateTranslationState(TextHolder holder) {
        String sourceLang = null;
        if (getMessage().extContent != null) {
            sourceLang = getMessage().extContent.optString("source_lang");
        }
        // Both views are hidden when the system language starts with the source language. Example:
        // system "en-US" with source "en" hides them, while source "zh" goes on. optString yields
        // "" for a missing source_lang, and every string starts with "", so such messages hide
        // them too.
        if (sourceLang == null || LilithChatInternal.getSystemLanguage() == null || LilithChatInternal.getSystemLanguage().startsWith(sourceLang)) {
            holder.translateButton.setVisibility(View.GONE);
            holder.translatingView.setVisibility(View.GONE);
            return;
        }
        JSONObject json = getSession().toJson(getMessage().getMessageIndex());
        JSONObject translation = json == null ? null : json.optJSONObject("translation");
        boolean showing = translation != null && translation.optBoolean("showing");
        // The button is hidden once a translation is showing, once the button has been clicked, or
        // whenever SdkSettings.autoReconnect is false.
        if (showing
                || (json != null && json.optBoolean("translate_button_clicked"))
                || !SdkSettings.getInstance().autoReconnect) {
            holder.translateButton.setVisibility(View.GONE);
        } else {
            holder.translateButton.setVisibility(View.VISIBLE);
        }
        // translation_state 0 hides the status label and 1 shows the translating text. Any other
        // value shows the translated text only while the translation is showing.
        int translationState = translation == null ? 0 : translation.optInt("translation_state");
        if (translationState == 0) {
            holder.translatingView.setVisibility(View.GONE);
        } else {
            holder.translatingView.setVisibility(View.VISIBLE);
            if (translationState == 1) {
                holder.translatingView.setText(R.string.lilithchat_sdk_translating);
            } else {
                if (showing) {
                    holder.translatingView.setText(R.string.lilithchat_sdk_translated);
                } else {
                    holder.translatingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The translated text and divider show only when the session JSON marks the translation as
     * showing. Otherwise both are hidden and the text is cleared, so a reused holder shows no old
     * translation.
     */
    private void updateTranslation(TextHolder holder) {
        JSONObject messageJson = getSession().toJson(getMessage().getMessageIndex());
        JSONObject translation = messageJson != null ? messageJson.optJSONObject("translation") : null;
        boolean showTranslation = translation != null && translation.optBoolean("showing");
        if (showTranslation) {
            holder.translatedView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.translatedView.setText(translation.optString("text"));
        } else {
            holder.translatedView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
            holder.translatedView.setText("");
        }
    }

    protected static class TextHolder extends ReceivedItem.CommonHolder {
        TextView contentView;
        TextView translatedView;
        View dividerView;
        ImageView translateButton;
        TextView translatingView;
        LinearLayout contentContainer;
    }
}
