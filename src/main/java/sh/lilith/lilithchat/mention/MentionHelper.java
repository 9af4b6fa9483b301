/*
 * Builds mention strings, either "@" plus a nickname or a localized all-members label, each ended
 * with the U+2005 space; onKey handles no keys.
 */
package sh.lilith.lilithchat.mention;

import android.view.KeyEvent;
import android.view.View;

import sh.lilith.lilithchat.sdk.StringResources;

/**
 * Builds the text used to mention a member or all members.
 */
public class MentionHelper implements View.OnKeyListener {

    public static String mention(String nickname) {
        return "@" + nickname+ "\u2005";
    }

    

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // Returning false leaves every key event to the view's normal handling.
        return false;
    }



	public static String mentionAll() {
		return StringResources.getString("mention_all_members") + "\u2005";
	}

	

}
