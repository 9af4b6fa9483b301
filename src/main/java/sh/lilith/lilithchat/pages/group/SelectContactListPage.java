/*
 * Shows a multiple-choice list of contacts, either the candidates passed in or the user's friend
 * list fetched through ChatApi, and reports the ticked ones through a listener. The constructor
 * chooses the source; showContacts fills the shared contacts list and the adapter so that row i is
 * contacts.get(i), then ticks the fixed rows. onItemClick and onMenuItemSelected read contacts by
 * row position, so they rely on that order. The listener must be set before confirm is tapped, or
 * the page closes without reporting anything.
 */
package sh.lilith.lilithchat.pages.group;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.Contact;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Picks friends (from the given contacts, else the friend list): the fixed uids stay ticked and
 * can't be unticked; they are handed back with the picks only when asked to. Confirm hands back
 * the selection once at least minCount new friends are ticked.
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_select_list")
public class SelectContactListPage extends StatefulPage implements AdapterView.OnItemClickListener {
    /**
     * Receives the chosen contacts in list order; ticked fixed contacts are in it only when
     * returnFixed is set.
     */
    public interface OnSelectContactConfirmClickedListener {
        void onConfirmClicked(List<Contact> selectedContacts);
    }

    /**
     * listenerTypes registers this page as the list's item click listener, which is how
     * onItemClick is reached.
     */
    @InjectViewByName(value = "lilithchat_sdk_lv_select_list", listenerTypes = AdapterView.OnItemClickListener.class)
    private ListView listView;

    private final boolean returnFixed;
    /**
     * Counts only ticks on non-fixed rows; for example, minCount 2 with one new friend ticked
     * keeps the page open.
     */
    private final int minCount;
    private final List<Long> fixedUids;
    /**
     * Row model: index i matches list row i, which maps checked positions straight to contacts.
     */
    private final List<Contact> contacts = new ArrayList<>();
    private OnSelectContactConfirmClickedListener listener;

    public SelectContactListPage(PageActivity activity, boolean returnFixed, int minCount, List<Long> fixedUids) {
        // Null candidates make the constructor fetch the friend list.
        this(activity, returnFixed, minCount, null, fixedUids);
    }

    public SelectContactListPage(PageActivity activity, boolean returnFixed, int minCount, List<Contact> candidates,
                                 List<Long> fixedUids) {
        super(activity);
        this.returnFixed = returnFixed;
        this.minCount = minCount;
        // A null argument becomes an empty list, so later contains checks need no null guard.
        this.fixedUids = fixedUids != null ? fixedUids : new ArrayList<Long>();
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        // Any non-null candidates list, even an empty one, skips the network fetch.
        if (candidates != null) {
            showContacts(candidates);
        } else {
            loadFriends();
        }
    }

    public void setOnConfirmClickedListener(OnSelectContactConfirmClickedListener listener) {
        this.listener = listener;
    }

    private void loadFriends() {
        // The loading state stays until the posted Runnable calls showContent, or the error view
        // replaces it.
        showLoading();
        ChatApi.getFriendList(UserSession.getInstance().getUser().userId, false, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean fromCache, int expiresAt, int code, String message) {
                // A nonzero code or a missing body shows the network error and leaves the list
                // empty.
                if (code != 0 || data == null) {
                    showErrorOnUiThread(R.string.lilithchat_sdk_network_error, false, 0, 0);
                    return;
                }
                JSONArray list = data.optJSONArray("list");
                final List<Contact> friends = new ArrayList<>();
                // A response without "list" gives an empty friend list instead of an error.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject f = list.optJSONObject(i);
                    Contact c = new Contact();
                    c.uid = f.optLong("uid");
                    c.name = f.optString("nickname");
                    c.avatarUrl = f.optString("avatar_url");
                    friends.add(c);
                }
                // Views are touched only inside post, like the error path's showErrorOnUiThread;
                // friends is final so the Runnable can capture it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showContacts(friends);
                        showContent();
                    }
                });
            }
        });
    }

    private void showContacts(List<Contact> list) {
        // Clearing first makes a second call replace the rows instead of appending to them.
        contacts.clear();
        contacts.addAll(list);
        List<String> names = new ArrayList<>();
        // The names are built in contacts order, so row i shows contacts.get(i).name.
        for (Contact c : contacts) names.add(c.name);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < contacts.size(); i++) {
            // Every row gets an explicit state, so non-fixed rows start unticked and fixed rows
            // start ticked.
            listView.setItemChecked(i, fixedUids.contains(contacts.get(i).uid));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView has already toggled the row's check state when this runs; setting it back
        // to true undoes an untick of a fixed row, while other rows keep the toggle.
        if (fixedUids.contains(contacts.get(position).uid)) {
            listView.setItemChecked(position, true);
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        List<Contact> selected = new ArrayList<>();
        int picked = 0;
        // Example: fixed uids {7}, rows 7, 8, 9 with 7 and 8 ticked give picked 1 and selected
        // [8], or [7, 8] when returnFixed is set.
        for (int i = 0; i < contacts.size(); i++) {
            if (!listView.isItemChecked(i)) continue;
            boolean fixed = fixedUids.contains(contacts.get(i).uid);
            if (!fixed) picked++;
            if (!fixed || returnFixed) selected.add(contacts.get(i));
        }
        // Returning true consumes the tap but keeps the page open, without showing any message.
        if (picked < minCount) {
            return true;
        }
        // The page hides before the listener runs, so the listener sees it already closing.
        hide(true);
        if (listener != null) listener.onConfirmClicked(selected);
        return true;
    }
}
