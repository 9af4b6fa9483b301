/*
 * Searches for a user by numeric uid and lets the current user send friend requests to the
 * results. startSearch checks the input, then runs the friend-list load and the search request
 * together with Task2.zip. It posts both results to the UI thread, where they are stored in
 * existingFriendUids and searchResults. The adapter draws each result's button from three sources:
 * currentUser, existingFriendUids and the requestedUids set, which the add button's click updates.
 * The search text and requestSource are saved and restored with the page state, and onShow reruns
 * the search whenever the box holds text.
 */
package sh.lilith.lilithchat.contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.lib.util.KeyboardUtil;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

@InsertPageLayoutByName(
        parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_add_contact_search")
public class ContactSearchPage2 extends StatefulPage
        implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    /**
     * Loaded lazily, and the page itself is registered as its editor-action and text listener.
     */
    @InjectViewByName(listenerTypes = {TextView.OnEditorActionListener.class, TextWatcher.class},
            value = "lilithchat_sdk_et_search",
            lazy = true)
    private EditText searchEditText;

    @InjectViewByName(listenerTypes = View.OnClickListener.class,
            value = "lilithchat_sdk_layout_add_contact_search_header")
    private View searchHeader;

    @InjectViewByName("lilithchat_sdk_tv_search_text_highlighter")
    private TextView searchTextHighlighter;

    @InjectViewByName("lilithchat_sdk_lv_search_result")
    private ListView searchResultList;

    private SearchResultAdapter adapter;
    /**
     * Null means no results are shown, and the adapter then reports zero rows.
     */
    private JSONArray searchResults;
    /**
     * Uids that were sent a request while this page exists. It is kept across searches, so those
     * rows stay marked as requested.
     */
    private Set<Long> requestedUids = new HashSet<>();
    /**
     * Null until a friend-list load succeeds. After that it is reused by later searches instead of
     * loading again.
     */
    private Set<Long> existingFriendUids;
    /**
     * Sent with each friend request. presetUid sets it, and it is saved and restored with the page
     * state.
     */
    private int requestSource;

    /**
     * Read once when the page is built. Its userId is used in every request and to find the user's
     * own row.
     */
    private UserInfo2 currentUser = UserSession.getInstance().getUser();

    public ContactSearchPage2(PageActivity activity) {
        super(activity);

        setupLayout();
        setupAdapter();
    }

    /**
     * readValidUidInput has already shown a toast when it returns null, so an invalid or empty input
     * just stops here.
     */
    private void startSearch() {
        final String input = readValidUidInput();
        if (TextUtils.isEmpty(input)) {
            return;
        }

        KeyboardUtil.hideKeyboard((View) searchEditText);
        showLoadingWithMessage(R.string.lilithchat_sdk_searching);

        // loads the friend list (unless cached) and the search results, then shows both together
        Task2.zip(
                existingFriendUids != null
                        ? Task2.of(existingFriendUids)
                        : Task2.fromLoader(new Loader<Set<Long>>() {
                            @Override
                            public void load(final ValueCallback2<Set<Long>> callback) {
                                ChatApi.getFriendList(
                                        currentUser.userId,
                                        false,
                                        false,
                                        new sh.lilith.lilithchat.net.cache.ResponseCallback
                                                <JSONObject>() {
                                            @Override
                                            public void onResult(
                                                    JSONObject object,
                                                    boolean isCache,
                                                    int seqid,
                                                    int errorCode,
                                                    String errorMessage) {
                                                // Collects the friends' uids into a set. On an error
                                                // the callback gets null, so the next search tries
                                                // the load again.
                                                if (errorCode == 0) {
                                                    JSONArray list = object.optJSONArray("list");
                                                    Set<Long> existingFriendUids = new HashSet<>();
                                                    for (int i = 0; i < list.length(); ++i) {
                                                        JSONObject user = list.optJSONObject(i);
                                                        existingFriendUids.add(user.optLong("uid"));
                                                    }
                                                    callback.accept(existingFriendUids);
                                                } else {
                                                    callback.accept(null);
                                                }
                                            }
                                        });
                            }
                        }),
                Task2.fromLoader(new Loader<JSONArray>() {
                    @Override
                    public void load(final ValueCallback2<JSONArray> callback) {
                        PacketRequester.sendCommonRequest("/whmp/user.search",
                                "{\"type\": 1, \"keyword\": \"" + input + "\"}",
                                new ResponseCallback() {
                                    @Override
                                    public void onResponse(
                                            JSONObject response, int errorCode, String errorMessage) {
                                        if (errorCode == 0) {
                                            JSONArray users = response.optJSONArray("list");
                                            // A reply without a "list" becomes an empty array, so
                                            // it shows "player not found" rather than a network
                                            // error.
                                            users = users == null ? new JSONArray() : users;
                                            callback.accept(users);
                                        } else {
                                            callback.accept(null);
                                        }
                                    }
                                });
                    }
                })).map(new ResultMapper<Object[]>() {
            @Override
            public Object[] apply(final Object[] results) {
                // The mapper may run off the main thread, so all view and field updates are posted
                // to the UI thread.
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchHeader.setVisibility(View.GONE);
                        // The result order follows the zip arguments: index 0 holds the friend
                        // uids, and index 1 holds the search results.
                        existingFriendUids = (Set<Long>) results[0];
                        searchResults = (JSONArray) results[1];
                        if (searchResults == null) {
                            showErrorOnUiThread(R.string.lilithchat_sdk_network_error, false, 0, 0);
                        } else if (searchResults.length() == 0) {
                            showErrorOnUiThread(R.string.lilithchat_sdk_player_not_found, false, 0, 0);
                        } else {
                            adapter.notifyDataSetChanged();
                            showContent();
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Returns the trimmed text only if it parses as a non-zero long, and otherwise shows a toast
     * and returns null. For example, "abc" fails to parse, leaves uid at 0 and is rejected like
     * "0". "42" is returned as is.
     */
    private String readValidUidInput() {
        String input = searchEditText.getText().toString().trim();
        if (input.length() == 0) {
            ToastUtils.showToast(getString(R.string.lilithchat_sdk_uid_non_empty_required));
            return null;
        }

        long uid = 0;
        try {
            uid = Long.parseLong(input);
        } catch (Exception ignored) {
        }

        if (uid == 0) {
            ToastUtils.showToast(getString(R.string.lilithchat_sdk_input_is_invalid));
            return null;
        }
        return input;
    }

    private void setupAdapter() {
        adapter = new SearchResultAdapter();
        searchResultList.setAdapter(adapter);
    }

    private void setupLayout() {
        boolean animated = true;
        lazyInitializeLayout(R.layout.lilithchat_sdk_contact_search_box_simple, getAppBarContainer(), animated);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Drops the results of the previous query as soon as the text changes, so rows for a
        // different uid are not shown beside the new text.
        if (searchResults != null) {
            searchResults = null;
            adapter.notifyDataSetChanged();
        }
        showContent();
        // Copies the typed text into the search header's label.
        searchTextHighlighter.setText(s.toString());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lilithchat_sdk_layout_add_contact_search_header) {
            startSearch();
        } else if (id == R.id.lilithchat_sdk_btn_action && v.getTag() instanceof Long) {
            final long uid = (Long) v.getTag();
            // The button is disabled and the uid recorded before the request is sent, so a second
            // tap cannot send a duplicate request.
            v.setEnabled(false);
            ((Button) v).setText(R.string.lilithchat_sdk_requested);
            requestedUids.add(uid);

            PacketRequester.sendCommonRequest("/whmp/friend.sendRequest",
                    "{\"uid\": " + currentUser.userId + ", "
                    + "\"request_source\": " + requestSource + ", "
                    + "\"target_uid\": " + uid + "}",
                    new ResponseCallback() {
                        @Override
                        public void onResponse(
                                JSONObject response, int errorCode, String errorMessage) {
                            // On failure only a toast is shown. The button stays disabled, and the
                            // uid stays in requestedUids.
                            if (errorCode != 0) {
                                ToastUtils.showToast(getString(R.string.lilithchat_sdk_network_error));
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            startSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restoring the text fires afterTextChanged. onShow then repeats the search.
        searchEditText.setText(savedState.getString("current_search_text", ""));
        requestSource = savedState.getInt("request_source");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_search_text", searchEditText.getText().toString());
        outState.putInt("request_source", requestSource);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Repeats the search when the page comes back with text, for example after presetUid or a
        // state restore.
        if (searchEditText.getText().length() > 0) {
            startSearch();
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        // An empty box opens the keyboard so the user can start typing.
        if (searchEditText.length() == 0) {
            KeyboardUtil.toggleKeyboard(searchEditText);
        }
    }

    /**
     * A uid above zero fills the search box with the cursor at the end, which lets onShow search
     * for it. requestSource is stored either way, and the page is returned for chaining.
     */
    public ContactSearchPage2 presetUid(long uid, int requestSource) {
        if (uid > 0) {
            searchEditText.setText(String.valueOf(uid));
            searchEditText.setSelection(searchEditText.length());
        }
        this.requestSource = requestSource;
        return this;
    }


    private class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchResults != null ? searchResults.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the raw JSON object of the result at that position.
            return searchResults.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, because the rows are drawn straight from the JSON
            // array.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);

                ViewStub vsContent = (ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content);
                vsContent.inflate();

                vh.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                vh.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                vh.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                vh.actionButton = (Button) convertView.findViewById(R.id.lilithchat_sdk_btn_action);
                vh.actionButton.setVisibility(View.VISIBLE);
                vh.actionButton.setOnClickListener(ContactSearchPage2.this);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            JSONObject contact = (JSONObject) getItem(position);
            long uid = contact.optLong("uid");
            ImageLoader.displayWithDefault(vh.avatar,
                    contact.optString("avatar_url"),
                    R.drawable.lilithchat_sdk_user_default_avatar);
            vh.title.setText(contact.optString("nickname"));
            vh.subtitle.setText(getString(R.string.lilithchat_sdk_uid, uid));

            // The uid tag is what onClick reads when the user taps add.
            vh.actionButton.setTag(uid);
            // Branches are checked in order: own row (hidden), existing friend (added), already
            // requested (requested), then add. Each branch sets visibility, enabled state and text
            // explicitly because rows are recycled from other positions.
            if (currentUser.userId == uid) {
                vh.actionButton.setVisibility(View.GONE);
            } else if (existingFriendUids != null && existingFriendUids.contains(uid)) {
                vh.actionButton.setVisibility(View.VISIBLE);
                vh.actionButton.setEnabled(false);
                vh.actionButton.setText(R.string.lilithchat_sdk_added);
            } else if (requestedUids.contains(uid)) {
                vh.actionButton.setVisibility(View.VISIBLE);
                vh.actionButton.setEnabled(false);
                vh.actionButton.setText(R.string.lilithchat_sdk_requested);
            } else {
                vh.actionButton.setVisibility(View.VISIBLE);
                vh.actionButton.setEnabled(true);
                vh.actionButton.setText(R.string.lilithchat_sdk_add);
            }

            return convertView;
        }

        class ViewHolder {
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
            private Button actionButton;
        }
    }
}
