/*
 * Supplies chat list items with their context, their click and long-click handlers for the item,
 * avatar, links, resend and retry, and a JSON form of a stored message index.
 */
package sh.lilith.lilithchat.im;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.lib.ui.ClickSpan;

public interface ChatItemProvider {
    View.OnClickListener getAvatarClickListener();

    JSONObject toJson(IChatMessageIndex item);

    View.OnClickListener getItemClickListener();

    View.OnClickListener getResendClickListener();

    View.OnLongClickListener getItemLongClickListener();

    ClickSpan.OnClickListener getLinkClickListener();

    View.OnLongClickListener getAvatarLongClickListener();

    Context getContext2();

    View.OnClickListener getRetryClickListener();
}
