package sh.lilith.lilithchat.commands;

import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sh.lilith.lilithchat.lib.ui.ClickSpan;

/**
 * Select commands of the chat input: typing a command keyword opens a picker of its definitions;
 * the picked definition's text is inserted and sent as a span in the message's
 * "chat_select_command" list, which the text rows draw highlighted.
 */
public class ChatSelectManager {

    /** A keyword the input watches for, with the text appended after an insert. */
    public static class CommandEntry {
        public String keyword;
        public String suffix;
        public List<CommandDefinition> definitions = new ArrayList<>();
    }

    /** One choice of a keyword's picker. */
    public static class CommandDefinition {
        public String id;
        public String name;
        public String insertText;
    }

    /** An inserted command in the input, start and end inclusive. */
    public static class CommandSpan {
        public CommandEntry entry;
        public CommandDefinition definition;
        public int start;
        public int end;

        public JSONObject toJson() {
            if (entry == null || definition == null) {
                return null;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("keyword", entry.keyword);
                json.put("id", definition.id);
                json.put("start", start);
                json.put("end", end);
                return json;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static class SingletonHolder {
        private static final ChatSelectManager instance = new ChatSelectManager();
    }

    public static ChatSelectManager getInstance() {
        return SingletonHolder.instance;
    }

    private volatile List<CommandEntry> entries = Collections.emptyList();

    public void setCommandEntries(List<CommandEntry> entries) {
        this.entries = entries == null ? Collections.<CommandEntry>emptyList() : new ArrayList<>(entries);
    }

    public CommandEntry getCommandEntry(String keyword) {
        for (CommandEntry entry : entries) {
            if (entry.keyword != null && entry.keyword.equals(keyword)) {
                return entry;
            }
        }
        return null;
    }

    public List<String> getCommandNames() {
        List<String> names = new ArrayList<>();
        for (CommandEntry entry : entries) {
            if (entry.keyword != null && entry.keyword.length() > 0) {
                names.add(entry.keyword);
            }
        }
        return names;
    }

    /** The longest keyword's length: how far back the input looks for one. */
    public int getMaxLength() {
        int max = 0;
        for (String name : getCommandNames()) {
            max = Math.max(max, name.length());
        }
        return max;
    }

    /** Marks each span of a message's "chat_select_command" list; spans outside the text are skipped. */
    public CharSequence applyCommandSpans(TextView view, Spannable text, JSONArray list) {
        if (text == null || list == null) {
            return text;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int start = json.optInt("start", -1);
            int end = json.optInt("end", -1) + 1;
            if (start < 0 || end <= start || end > text.length()) {
                continue;
            }
            text.setSpan(new ClickSpan(false, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
