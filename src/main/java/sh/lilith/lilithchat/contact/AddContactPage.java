/*
 * Lists suggested contact categories for adding friends: a header shows the user's own uid, and
 * the rows come from the /whmp/user.availableSearch response. Tapping a row opens
 * ContactSearchPage with that row's title and type, and the top bar's search trigger opens
 * ContactSearchPage2. The constructor builds the title, header and adapter before sending the
 * request, so the adapter exists when the response arrives.
 */
package sh.lilith.lilithchat.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.common.page.ListViewPage;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.session.UserSession;

public class AddContactPage extends ListViewPage implements View.OnClickListener {
    @InjectViewByName(value = "lilithchat_sdk_tv_my_uid", lazy = true)
    private TextView myUidView;

    /**
     * Null until the first successful response; until then the adapter reports zero rows.
     */
    private JSONArray contacts;
    private ContactAdapter adapter;

    public AddContactPage(PageActivity pageActivity) {
        super(pageActivity);
        setTitleRes(R.string.lilithchat_sdk_add_contacts);
        setupHeader();
        setupAdapter();
        loadSuggestions();
    }

    private void loadSuggestions() {
        PacketRequester.sendCommonRequest(
            "/whmp/user.availableSearch",
            "{\"uid\": " + UserSession.getInstance().getUser().userId + "}",
            new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, int errorCode, String errorMessage)
                {
                    // On an error code or a null response nothing changes, so the page keeps
                    // whatever state it had.
                    if (errorCode == 0 && response != null) {
                        // optJSONArray returns null if "list" is missing or is not an array, and
                        // getCount treats that as empty.
                        contacts = response.optJSONArray("list");
                        adapter.notifyDataSetChanged();
                        showContent();
                    }
                }
            }
        );

    }

    private void setupAdapter() {
        adapter = new ContactAdapter();
        getListView().setAdapter(adapter);
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts != null ? contacts.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // This is only asked for positions below getCount, so contacts is non-null here.
            return contacts.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ContactViewHolder contactViewHolder;
            
            // The ViewStub is inflated only for a new row; a recycled row has already replaced its
            // stub, so its holder is taken from the tag instead.
            if (convertView == null) {
                contactViewHolder = new ContactViewHolder();
                view = LayoutInflater.from(getContext()).inflate(
                    R.layout.lilithchat_sdk_common_list_item,
                    parent,
                    false
                );
                ((ViewStub)view.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();
                contactViewHolder.avatar = ((ImageView)view.findViewById(R.id.lilithchat_sdk_iv_avatar));
                contactViewHolder.title = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_title);
                contactViewHolder.subtitle = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                view.setTag(contactViewHolder);
            } else {
                view = convertView;
                contactViewHolder = (ContactViewHolder) view.getTag();
            }

            JSONObject contact = (JSONObject)getItem(position);
            // optString returns "" for a missing key, so a row without avatar_url passes an empty
            // URL together with the default avatar resource.
            ImageLoader.display(
                contactViewHolder.avatar,
                contact.optString("avatar_url"),
                R.drawable.lilithchat_sdk_user_default_avatar
            );
            contactViewHolder.title.setText(contact.optString("title"));
            contactViewHolder.subtitle.setText(contact.optString("subtitle"));

            return view;
        }

        class ContactViewHolder {
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
        }
    }

    private void setupHeader() {
        getListView().setSelectionAfterHeaderView();
        // myUidView is injected lazily, so it can be used only after lazyInitializeLayout has
        // inflated this header.
        View header = lazyInitializeLayout(R.layout.lilithchat_sdk_add_contact_nav_page_header, getListView(), false);
        getListView().addHeaderView(header);
        myUidView.setText(
            getString(R.string.lilithchat_sdk_my_uid, UserSession.getInstance().getUser().userId)
        );
    }

    @Override
    public void onClick(View view) {
        // This listener is registered only on the search trigger in onTopBarStubReady, so every
        // click here opens ContactSearchPage2.
        new ContactSearchPage2(getContext()).presetUid(0l, 2).show(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header: position 0 is the header, whose item is null because it was
        // added without data, and position 1 maps to contacts[0].
        JSONObject item = (JSONObject) parent.getItemAtPosition(position);
        if (item == null) return;
        // The row's title becomes the next page's title, and its type is sent as
        // param_contact_type in that page's request.
        ContactSearchPage.newInstance(getContext(), item.optString("title"), item.optInt("type")).show(true);
    }

	@Override
    protected void onTopBarStubReady(ViewStub topBarStub) {
        // The stub's layout is swapped for this page's own top bar before inflating; the search
        // trigger exists only after inflate.
        if (topBarStub != null) {
            topBarStub.setLayoutResource(R.layout.lilithchat_sdk_add_contact_nav_page_top_bar);
            topBarStub.inflate();
            findViewById(R.id.lilithchat_sdk_tv_search_trigger).setOnClickListener(this);
        }
    }
}
