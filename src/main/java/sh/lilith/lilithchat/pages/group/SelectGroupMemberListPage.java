/*
 * Lists a channel's members, except the signed-in user, for multiple choice and hands the ticked
 * uids back on confirm. The constructor builds the uids list and the adapter's names in step, so
 * row i stands for uids.get(i). There is no minimum, so an empty selection is reported too.
 */
package sh.lilith.lilithchat.pages.group;

import android.view.MenuItem;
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
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Picks members of a channel (everyone but me) to remove; confirm hands back the ticked uids.
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_select_list")
public class SelectGroupMemberListPage extends StatefulPage {
    public interface OnSelectGroupMemberConfirmClickedListener {
        /**
         * Receives the ticked uids in list order; the list may be empty.
         */
        void onSelectGroupMembers(List<Long> selectUids);
    }

    @InjectViewByName("lilithchat_sdk_lv_select_list")
    private ListView listView;

    /**
     * Parallel to the adapter's names: same length and order.
     */
    private final List<Long> uids = new ArrayList<>();
    private OnSelectGroupMemberConfirmClickedListener listener;

    public SelectGroupMemberListPage(PageActivity activity, JSONArray members) {
        super(activity);
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        long me = UserSession.getInstance().getUser().userId;
        List<String> names = new ArrayList<>();
        // A null members array gives an empty list.
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            // Null entries and the user's own entry are skipped in both lists together, which
            // keeps them aligned; a member without "uid" reads as 0.
            if (m == null || m.optLong("uid") == me) continue;
            uids.add(m.optLong("uid"));
            names.add(m.optString("nickname"));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    public void setOnConfirmClickedListener(OnSelectGroupMemberConfirmClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        List<Long> selected = new ArrayList<>();
        for (int i = 0; i < uids.size(); i++) {
            if (listView.isItemChecked(i)) selected.add(uids.get(i));
        }
        // The page hides whether or not anything is ticked.
        hide(true);
        if (listener != null) listener.onSelectGroupMembers(selected);
        return true;
    }
}
