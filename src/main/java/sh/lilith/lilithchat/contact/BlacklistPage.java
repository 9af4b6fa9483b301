/*
 * Shows the signed-in user's blacklist as a filterable list and lets a long press remove one
 * entry. The constructor attaches the adapter and starts loadBlacklist, whose server reply fills
 * allItems. Every change to allItems or to the search box goes through filterList, which rebuilds
 * filteredItems and refreshes the adapter. Removal updates allItems before the server answers and
 * puts the entry back if the request fails. After a successful load or removal the full list is
 * handed to ItemRepository.
 */
package sh.lilith.lilithchat.contact;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.chatinfo.NetworkCheckPage;
import sh.lilith.lilithchat.common.page.ListViewPage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.b.items.ItemRepository;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 黑名单页面
 */
public class BlacklistPage extends ListViewPage implements TextWatcher, DrawableEditText.DrawableClickListener {
    /**
     * Assigned only when onTopBarStubReady gets a non-null stub. onDrawableClick uses it to clear
     * the search box.
     */
    private DrawableEditText searchEditText;
    /**
     * The rows the adapter shows. filterList replaces the whole list on each call, and its entries
     * are the same objects held in allItems, which lets a pressed row be found again in allItems.
     */
    private ArrayList<ContactItem> filteredItems = new ArrayList<>();
    /**
     * The full blacklist. A load replaces it as a whole, while unblockContact edits it in place.
     */
    private ArrayList<ContactItem> allItems;
    private BlacklistAdapter adapter;
    // 保存当前搜索的文字
    private String searchText;

    /**
     * The adapter is attached before filterList(null) so its refresh reaches the list view. That
     * first call copies the still empty allItems, so no rows show until loadBlacklist answers.
     */
    public BlacklistPage(PageActivity activity) {
        super(activity);
        setTitle(getString(R.string.lilithchat_sdk_contact_blacklist));

        allItems = new ArrayList<>();
        adapter = new BlacklistAdapter();
        getListView().setAdapter(adapter);
        this.filterList(null);
        loadBlacklist();
    }

    /**
     * Asks the server for the current user's blacklist and rebuilds allItems from the "list" array
     * in the reply.
     */
    private void loadBlacklist() {
        showLoading();
        JSONObject reqData = new JSONObject();
        try {
            UserInfo2 user = UserSession.getInstance().getUser();
            reqData.put("uid", user.userId);
            PacketRequester.sendCommonRequest("/whmp/blacklist.list",
                    reqData.toString(),
                    new ResponseCallback() {

                        @Override
                        public void onResponse(JSONObject object, int errorCode, String errorMessage) {
                            // An error code, a missing reply or a missing "list" array all lead to
                            // showError. allItems is left as it was.
                            if (errorCode == 0 && object != null && object.optJSONArray("list") != null) {

                                JSONArray lists = object.optJSONArray("list");
                                if (lists.length() == 0) {
                                    // An empty array shows the empty-blacklist message instead of
                                    // the list, and allItems is not replaced.
                                    showErrorOnUiThread(R.string.lilithchat_sdk_info_blacklist_empty, false, 0, 0);
                                } else {
                                    showContent();
                                    ArrayList<ContactItem> items = new ArrayList<ContactItem>();
                                    for (int i = 0; i < lists.length(); ++i) {
                                        JSONObject obj = lists.optJSONObject(i);
                                        ContactItem item = new ContactItem();
                                        item.uid = obj.optLong("uid");
                                        item.nickname = obj.optString("nickname");
                                        item.avatarUrl = obj.optString("avatar_url");
                                        items.add(item);
                                    }
                                    // The new list replaces the old one. filterList(null) then
                                    // shows every entry and clears searchText, even if the search
                                    // box still holds text.
                                    allItems = items;
                                    ItemRepository.getInstance().setItems(allItems);
                                    filterList(null);
                                }
                            } else {
                                showError();
                            }
                        }
                    });
        } catch (JSONException e) {
            // Only the put call can throw here, so on failure the request is never sent.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long press opens a menu with one delete entry; the pressed row's entry in allItems is
        // passed on to unblockContact.
        final Object pressed = parent.getItemAtPosition(position);
        new OptionMenuPage(getContext()).addItem(getString(R.string.lilithchat_sdk_delete), true)
                .setOnItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int index) {
                        // The list position refers to filteredItems, so the pressed object is
                        // looked up in allItems. If it is no longer there, indexOf gives -1 and
                        // unblockContact ignores it.
                        unblockContact(allItems.indexOf(pressed));
                    }
                })
                .show(null);
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Two exact inputs open diagnostics, a version toast or the network check page, instead of
        // filtering. Any other text is treated as a search.
        if ("*#*#lilithchatconfig#*#*".equals(text)) {
            ToastUtils.showToast(String.format("IM version: %d,\nIM view version: %d,\nIs show translate: %s",
                    4006045, SdkSettings.getVersionCode(),
                    SdkSettings.getInstance().autoReconnect ? "true" : "false"));
        } else if ("*#*#lilithchatnetwork#*#*".equals(text)) {
            new NetworkCheckPage(getContext()).show();
        } else {
            // Also runs when the box is cleared, which passes a non-null string rather than null.
            filterList(s.toString());
        }
    }

    @Override
    public void onShow() {
        super.onShow();

    }

    @Override
    public boolean onDrawableClick(View view, int direction, Drawable drawable) {
        // 2 is the same direction enabled in onTopBarStubReady, so only that drawable clears the
        // box. The setText call fires afterTextChanged, which refilters the list.
        if (direction == 2) {
            searchEditText.setText("");
            return true;
        }
        return false;
    }

    /**
     * Removes the entry from the list and refilters before the server answers. An out-of-range
     * index is ignored. On failure the entry is put back at the same index, or at the end if the
     * list has since shrunk, and a toast is shown.
     * On success the shortened list is passed to ItemRepository.
     */
    private void unblockContact(int index) {
        if (index < 0 || index >= allItems.size()) {
            return;
        }
        final ContactItem removedItem = allItems.get(index);
        allItems.remove(index);
        // Refilters with the saved search text, so the row disappears while the user's filter
        // stays in place.
        filterList(searchText);
        JSONObject reqData = new JSONObject();
        try {
            UserInfo2 user = UserSession.getInstance().getUser();
            reqData.put("uid", user.userId);
            reqData.put("black_uid", removedItem.uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PacketRequester.sendCommonRequest("/whmp/blacklist.remove", reqData.toString(), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int errorCode, String errorMessage) {
                if (errorCode != 0) {
                    // For example, if index 4 was removed from five entries and the list has since
                    // dropped to three, min(4, 3) = 3 puts the entry back at the end.
                    allItems.add(Math.min(index, allItems.size()), removedItem);
                    filterList(searchText);
                    ToastUtils.showToast(getString(R.string.lilithchat_sdk_network_error));
                } else {
                    // The repository gets the same list object that this page keeps editing.
                    ItemRepository.getInstance().setItems(allItems);
                }
            }
        });
    }


    /**
     * Swaps in the search box layout and wires its clear drawable, text listener and hint to this
     * page.
     */
    @Override
    protected void onTopBarStubReady(ViewStub topBarStub) {
        if (topBarStub != null) {
            topBarStub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            topBarStub.inflate();
            searchEditText = (DrawableEditText) findViewById(R.id.lilithchat_sdk_et_search);
            searchEditText.setDirectionEnable(2);
            searchEditText.setDrawableClickListener(this);
            searchEditText.addTextChangedListener(this);
            searchEditText.setHint(R.string.lilithchat_sdk_add_to_search_with_colon);
        }
    }

    /**
     * With null text, every entry is shown. With any other text, only entries whose nickname
     * contains it are kept, with case counting. For example, "Ann" keeps "Anna" but not "anna". A
     * null nickname never matches, and nothing happens before allItems exists.
     */
    private void filterList(String text) {
        if (allItems == null) {
            return;
        }

        searchText = text;
        if (text != null) {
            ArrayList<ContactItem> followingContacts = new ArrayList<>();
            for (ContactItem item : allItems) {
                String nickname = item.nickname;
                if (nickname != null && nickname.contains(text)) {
                    followingContacts.add(item);
                }
            }
            filteredItems = followingContacts;
        } else {
            // A copy, so removals from allItems do not change the rows shown until the next
            // filterList call.
            filteredItems = new ArrayList<>(allItems);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    private class BlacklistViewHolder {
        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private Button actionButton;
    }

    /**
     * Reads the filteredItems field on each call, so replacing that list and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private class BlacklistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            ContactItem item = filteredItems.get(position);
            // The row id is the contact's uid rather than its position.
            return item.uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlacklistViewHolder vh;
            // A new row inflates the shared list item and its content stub once, then stores the
            // holder in the view's tag for reuse.
            if (convertView == null) {
                vh = new BlacklistViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);

                ViewStub vsContent = (ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content);
                vsContent.inflate();

                vh.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                vh.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                vh.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                vh.actionButton = (Button) convertView.findViewById(R.id.lilithchat_sdk_btn_action);
                // Blacklist rows have no action button, so it is hidden.
                vh.actionButton.setVisibility(View.GONE);
                convertView.setTag(vh);
            } else {
                vh = (BlacklistViewHolder) convertView.getTag();
            }

            ContactItem item = (ContactItem) getItem(position);
            if (item != null) {
                // The avatar and title are set only when their values are non-null.
                if (item.avatarUrl != null) {
                    BitmapHelper.display(vh.avatar, item.avatarUrl);
                }
                if (item.nickname != null) {
                    vh.title.setText(item.nickname);
                }
            }
            return convertView;
        }

    }
}
