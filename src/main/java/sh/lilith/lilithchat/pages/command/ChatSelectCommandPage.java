/*
 * Looks up the command entry for a keyword, lists the names of its definitions in order, and keeps
 * the entry and the input end position for the tap. The names are added in the same order as
 * entry.definitions, so a row's position indexes the definition directly. A keyword with no entry
 * gives an empty list, so no row can be tapped.
 */
package sh.lilith.lilithchat.pages.command;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.commands.ChatSelectManager;
import sh.lilith.lilithchat.common.page.StatefulPage;

/**
 * Lists the definitions of a command keyword just typed; a tap closes the page and hands the
 * listener the keyword's entry, the picked definition and where the keyword ends in the input.
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_select_list")
public class ChatSelectCommandPage extends StatefulPage implements AdapterView.OnItemClickListener {
    public interface ItemSelectListener {
        void onSelect(ChatSelectManager.CommandEntry commandEntry,
                      ChatSelectManager.CommandDefinition definition,
                      int endPosition);
    }

    @InjectViewByName(value = "lilithchat_sdk_lv_select_list", listenerTypes = AdapterView.OnItemClickListener.class)
    private ListView listView;

    private ChatSelectManager.CommandEntry entry;
    /**
     * Where the keyword ends in the input text; it is passed back unchanged with the pick.
     */
    private int endPosition;
    private ItemSelectListener listener;

    private ChatSelectCommandPage(PageActivity activity) {
        super(activity);
    }

    public static ChatSelectCommandPage create(PageActivity activity, String keyword, int endPosition) {
        ChatSelectCommandPage page = new ChatSelectCommandPage(activity);
        page.entry = ChatSelectManager.getInstance().getCommandEntry(keyword);
        page.endPosition = endPosition;
        List<String> names = new ArrayList<>();
        // A keyword with no entry leaves the list empty.
        if (page.entry != null) {
            for (ChatSelectManager.CommandDefinition definition : page.entry.definitions) {
                names.add(definition.name);
            }
        }
        // listView is read straight after construction, so it must already be bound by then.
        page.listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        return page;
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the page before reporting, whether or not a listener is set.
        hide(true);
        if (listener != null) {
            listener.onSelect(entry, entry.definitions.get(position), endPosition);
        }
    }
}
