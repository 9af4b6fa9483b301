/*
 * Renders a text message sent by the current user: the bubble, the text with clickable mentions,
 * emotions, select-command spans and URL spans, and an optional translation below it. bind lets
 * the base class fill shared parts first, then sets translation state, the bubble and the text.
 * The spanned text is built once and cached in message.tag, so later binds of the same message
 * skip mention and emotion parsing and only re-run URL wrapping.
 */
package sh.lilith.lilithchat.im.message2;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.commands.ChatSelectManager;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 文字消息的显示的viewHolder和presenter类
 */
public class SentTextItem extends BaseSentMessageItem<SentTextItem.TextHolder> {

    public SentTextItem(final ChatItemProvider provider, final ChatMessage message) {
        super(provider, message, ViewType.SENT_TEXT_MESSAGE);
    }

    /**
     * Uses the custom nine-patch only when the config and both the normal and pressed images
     * exist; if any is missing, the stock selector is used instead.
     */
    private void applyBubbleBackground(TextHolder viewHolder) {
        UserInfo2 userInfo = UserSession.getInstance().getUser();
        if (userInfo != null && userInfo.bubbleConfig != null && userInfo.bubbleConfig.rightNormal != null
                && userInfo.bubbleConfig.rightPressed != null) {
            super.setNinePatchBackground(viewHolder.containerLayout, userInfo.bubbleConfig.rightNormal,
                    userInfo.bubbleConfig.rightPressed);
        } else {
            Drawable bg = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_my_message_bg_selector);
            viewHolder.containerLayout.setBackgroundDrawable(bg);
        }

    }

    @Override
    protected int getOuterLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_outer_text;
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_text;
    }

    @Override
    protected void bindViews(final View view, final TextHolder viewHolder) {
        viewHolder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        viewHolder.dividerView = view.findViewById(R.id.lilithchat_sdk_view_message_content_divider);
        viewHolder.translatedView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content_translated);
        viewHolder.translatingStateView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_translating_state);
        // Without a LinkMovementMethod, the ClickSpan and URL spans added in bind would be drawn
        // but would ignore taps.
        viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.containerLayout = (LinearLayout) view.findViewById(R.id.lilithchat_sdk_layout_message_content_container);
    }

    @Override
    protected TextHolder createHolder() {
        return new TextHolder();
    }

    @Override
    public void bind(final ViewHolder viewHolder) {
        super.bind(viewHolder);
        TextHolder holder = (TextHolder) viewHolder;
        final ChatMessage message = getMessage();
        String content = message.content;
        if (content == null) {
            content = "";
        }

        compareByTime(holder);

        applyBubbleBackground(holder);

        if (message.tag == null) {
            // no tag? it's time to generate one
            Spannable text = (Spannable) addMentionSpans(new SpannableString(content));
            text = (Spannable) EmotionManager.getInstance().applyEmotions(text);

            JSONObject ext = message.extContent;
            // Command spans are added only for a non-empty "chat_select_command" array; a missing
            // key, a non-array value or an empty array leaves only mention and emotion spans.
            if(ext!=null && ext.has("chat_select_command") ){
                JSONArray list = message.extContent.optJSONArray("chat_select_command");
                if (list!=null && list.length()>0) {
                    text = (Spannable) ChatSelectManager.getInstance().applyCommandSpans(holder.contentView, text, list);
                }
            }
            // Once tag is set, later changes to content are not shown unless tag is reset to null.
            message.tag = text;
        }

        // now apply the text
        if (message.tag != null) {
            holder.contentView.setText((Spannable) message.tag);
            // This cast relies on the movement method set in bindViews, which makes the TextView
            // keep its text as a Spannable.
            Spannable builder = (Spannable) holder.contentView.getText();
            // getContext() must be a PageActivity here; the text is set again only when
            // wrapUrlSpans returns true.
            if (wrapUrlSpans((PageActivity) getContext(), builder)) {
                holder.contentView.setText(builder);
            }
        }
    }

    /**
     * Marks every "@name" that is terminated by a four-per-em space as clickable.
     */
    private CharSequence addMentionSpans(CharSequence sequence) {
        // Scans right to left, pairing each four-per-em space with the nearest @ before it; the
        // span ends before the space. With S as the space, "hi @AnnS and @BobS" first spans 13..17
        // ("@Bob"), then searches from 13, finds the space at 7 and spans 3..7 ("@Ann").
        if (sequence != null) {
            int atIndex = -1;
            int spaceIndex = -1;
            String text = sequence.toString();
            Spannable spannable = (Spannable) sequence;
            spaceIndex = text.lastIndexOf('\u2005');
            while (spaceIndex != -1) {
                atIndex = text.lastIndexOf("@", spaceIndex);
                if (atIndex != -1) {
                    spannable.setSpan(new ClickSpan(false), atIndex, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Index atIndex holds '@', so only earlier spaces are found and each pass moves
                // left; if no @ was found, atIndex is -1 and this returns -1, ending the loop.
                spaceIndex = text.lastIndexOf('\u2005', atIndex);
            }
            return spannable;
        }
        return null;
    }

    private void compareByTime(TextHolder holder) {
        // A null JSON result or a missing "translation" object counts as not showing and as state
        // 0.
        JSONObject json = getSession().toJson(getMessage().getMessageIndex());
        JSONObject translationObj = (json != null) ? json.optJSONObject("translation") : null;
        boolean isShowing = translationObj!=null&&translationObj.optBoolean("showing");
        // 0: no translation, 1: translating
        int translationState = translationObj!=null? translationObj.optInt("translation_state") : 0;
        if (isShowing) {
            holder.translatedView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.translatedView.setText(translationObj.optString("text"));
        } else {
            holder.translatedView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
            holder.translatedView.setText("");
        }
        // A nonzero state other than 1, such as 2, shows the translated label only while showing
        // is true; otherwise the label stays hidden.
        if (translationState == 0) {
            holder.translatingStateView.setVisibility(View.GONE);
        } else {
            holder.translatingStateView.setVisibility(View.VISIBLE);
            if (translationState == 1) {
                holder.translatingStateView.setText(R.string.lilithchat_sdk_translating);
            } else if (isShowing) {
                holder.translatingStateView.setText(R.string.lilithchat_sdk_translated);
            } else {
                holder.translatingStateView.setVisibility(View.GONE);
            }
        }
    }

    protected static class TextHolder extends CommonHolder {
        TextView contentView;
        View dividerView;
        TextView translatedView;
        TextView translatingStateView;
        LinearLayout containerLayout;
    }
}
