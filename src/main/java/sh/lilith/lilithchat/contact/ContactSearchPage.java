/*
 * Shows the users of one contact type, marks those who are already friends, filters them by
 * nickname as the user types, and sends friend requests from each row's button. loadContacts runs
 * the friend-list and game.users requests side by side through Task2.zip and applies both results
 * together on the UI thread. After a successful fetch the friend set is reused on later reloads.
 * Title and type travel in the page bundle, written by newInstance; onShow reads the title and
 * onShown starts the load. Rows read visibleContacts, a filtered copy of allContacts.
 */
package sh.lilith.lilithchat.contact;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.common.page.ListViewPage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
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

public class ContactSearchPage extends ListViewPage implements View.OnClickListener,
        TextWatcher, DrawableEditText.DrawableClickListener
{
    private DrawableEditText searchBox;
    private ResultAdapter resultAdapter;
    /**
     * Null until a friend-list fetch succeeds, after which loadContacts reuses it instead of
     * asking again; a failed fetch stores null, so the next load fetches again.
     */
    private Set<Long> existingFriends;
    /**
     * Time of the latest edit, used in afterTextChanged to drop stale delayed filter runs.
     */
    private long lastInputTime;
    /**
     * Every user from the last successful load; visibleContacts is rebuilt from it on each filter
     * pass.
     */
    private List<JSONObject> allContacts = new ArrayList<>();
    private List<JSONObject> visibleContacts = new ArrayList<>();
    /**
     * Uids whose Add button was tapped on this page; getView reads it so a recycled row keeps its
     * requested state, and this class only adds to it.
     */
    private Set<Long> pendingRequests = new HashSet<>();
    /**
     * Captured when the page is constructed; it supplies the uid for every request and for the
     * self check in getView.
     */
    private UserInfo2 currentUser = UserSession.getInstance().getUser();

    private ContactSearchPage(PageActivity pageActivity) {
        super(pageActivity);
        setupAdapter();
        // The loading state is shown at once; the first real load starts in onShown.
        showLoading();
    }

    private void loadContacts() {
        // Also reached from onRetry, so the error screen is replaced by the loading state before
        // the requests go out.
        showLoading();
        Task2
            .zip(
                existingFriends != null
                    ? Task2.ofValue(existingFriends)
                    : Task2.ofLoader(new Loader<Set<Long>>() {
                        @Override
                        public void load(final ValueCallback2<Set<Long>> callback) {
                            ChatApi.getFriendList(currentUser.userId, false, false,
                                    new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {

                                @Override
                                public void onResult(JSONObject obj, boolean fromCache, int statusCode, int errorCode, String errorMsg) {
                                    // A failed fetch passes null rather than an empty set, which
                                    // keeps it distinct from having no friends.
                                    if (errorCode == 0) {
                                        JSONArray list = obj.optJSONArray("list");
                                        Set<Long> friendIds = new HashSet<Long>();
                                        for (int i=0; i<list.length(); ++i) {
                                            // Only each entry's uid is kept; optLong gives 0 for a
                                            // missing uid.
                                            friendIds.add(list.optJSONObject(i).optLong("uid"));
                                        }
                                        callback.accept(friendIds);
                                    } else {
                                        callback.accept(null);
                                    }
                                }
                            });
                        }
                    }),
                Task2.ofLoader(new Loader<JSONArray>() {
                    @Override
                    public void load(final ValueCallback2<JSONArray> callback) {
                        PacketRequester.sendCommonRequest(
                            "/whmp/game.users",
                            "{\"type\": " + getBundle().getInt("param_contact_type") + ", \"uid\": " + currentUser.userId
                                + "}",
                            new ResponseCallback() {
                                @Override
                                public void onResponse(JSONObject response, int errorCode, String errorMessage) {
                                    if (errorCode == 0) {
                                        JSONArray list = response.optJSONArray("list");
                                        // A success without "list" becomes an empty array, so the
                                        // page shows an empty list rather than the error screen.
                                        list = list == null ? new JSONArray() : list;
                                        callback.accept(list);
                                    } else {
                                        // Passing null here is what makes the merge step show the
                                        // network error.
                                        callback.accept(null);
                                    }
                                }
                            }
                        );
                        
                    }
                })
            )
            /**
             * 处理合并结果
             */
            .then(new ResultMapper<Object[]>() {
                @Override
                public Object[] apply(final Object[] values) {
                    // The merge changes fields, the adapter and the page state, so it runs on the
                    // UI thread; apply itself just returns null.
                    BackgroundExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // values keeps the order passed to zip: index 0 is the friend set and
                            // index 1 the user list. A null friend set does not stop the list from
                            // showing; rows then fall through to the pending or Add state.
                            existingFriends = (Set<Long>)values[0];
                            JSONArray list = (JSONArray) values[1];

                            // Only a failed user list shows the error screen.
                            if (list == null) {
                                showErrorOnUiThread(R.string.lilithchat_sdk_network_error, true, 0, 0);
                                return;
                            }

                            allContacts.clear();
                            for (int i=0, l=list.length(); i<l; ++i) {
                                allContacts.add(list.optJSONObject(i));
                            }
                            // The filter is reset to the full list here, even if the search box
                            // still holds text.
                            visibleContacts.clear();
                            visibleContacts.addAll(allContacts);
                            resultAdapter.notifyDataSetChanged();
                            showContent();
                        }
                    });

                    return null;
                }
            });
    }

    private void setupAdapter() {
        resultAdapter = new ResultAdapter();
        getListView().setAdapter(resultAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Debounce: each edit stamps the time and posts a check 220 ms later, and a run that finds
        // less than 200 ms since the latest edit skips itself. For example, edits at 0 and 100 ms
        // post runs at 220 and 320 ms; the first sees 120 ms and skips, the second sees 220 ms and
        // filters.
        lastInputTime = System.currentTimeMillis();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastInputTime < 200) {
                    return;
                }

                visibleContacts.clear();
                // An empty box restores the full list, which also covers the clear action in
                // onDrawableClick.
                if (editable.length() == 0) {
                    visibleContacts.addAll(allContacts);
                } else {
                    // Case-insensitive substring match on the nickname only; optString gives ""
                    // for a missing nickname, so such entries never match a non-empty query.
                    String contains = editable.toString().toLowerCase();
                    for (JSONObject j : allContacts) {
                        if (j.optString("nickname").toLowerCase().contains(contains)) {
                            visibleContacts.add(j);
                        }
                    }
                }
                resultAdapter.notifyDataSetChanged();
            }
        }, 220);
    }

    @Override
    public void onClick(final View v) {
        // Only the row buttons carry a Long tag (the uid set in getView), so other clicks do
        // nothing.
        if (v.getTag() instanceof Long) {
            final long friendId = (Long)v.getTag();
            // The button is disabled and relabeled before any response arrives, and the uid joins
            // pendingRequests so redraws keep that state; an error response only shows a toast.
            v.setEnabled(false);
            ((Button)v).setText(R.string.lilithchat_sdk_requested);
            pendingRequests.add(friendId);

            PacketRequester.sendCommonRequest(
                "/whmp/friend.sendRequest",
                "{\"uid\": " + currentUser.userId + ", \"request_source\": 3, \"target_uid\": " + friendId + "}",
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response, int errorCode, String errorMessage) {
                        if (errorCode != 0) {
                            ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                        }
                    }
                }
            );
        }
    }

    @Override
    public boolean onDrawableClick(View view, int drawablePosition, Drawable drawable) {
        // Index 2 is the drawable position enabled through setDirectionEnable; clearing the text
        // runs afterTextChanged, which restores the full list.
        if (drawablePosition == 2) {
            searchBox.setText("");
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Row taps only hide the keyboard; adding a friend goes through the row button.
        KeyboardUtil.hide(searchBox);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The title is read on each show from the bundle written by newInstance.
        setTitle(getBundle().getString("param_title"));
    }

    @Override
    public void onShown() {
        super.onShown();
        loadContacts();
    }

    @Override
    protected boolean onRetry() {
        loadContacts();
        return true;
    }

    /**
     * This is the only way to build the page, since the constructor is private; it writes
     * param_title and param_contact_type, which onShow and loadContacts read.
     */
    public static ContactSearchPage newInstance(PageActivity pageActivity, String title, int type) {
        ContactSearchPage page = new ContactSearchPage(pageActivity);
        Bundle bundle = page.getBundle();
        bundle.putString("param_title", title);
        bundle.putInt("param_contact_type", type);
        return page;
    }

    @Override
    protected void onTopBarStubReady(ViewStub topBarStub) {
        if (topBarStub != null) {
            topBarStub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            topBarStub.inflate();
            // searchBox is set only when the stub is present; onDrawableClick and onItemClick both
            // use it.
            searchBox = (DrawableEditText)findViewById(R.id.lilithchat_sdk_et_search);
            searchBox.setDirectionEnable(2);
            searchBox.setDrawableClickListener(this);
            searchBox.addTextChangedListener(this);
        }
    }

    private class ResultAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return visibleContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder resultViewHolder;
            View view;
            
            if (convertView == null) {
                resultViewHolder = new ResultViewHolder();
                view = LayoutInflater.from(getContext()).inflate(
                    R.layout.lilithchat_sdk_common_list_item,
                    parent,
                    false
                );
                ((ViewStub)view.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();
                resultViewHolder.avatar = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_avatar);
                resultViewHolder.title = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_title);
                resultViewHolder.subtitle = (TextView)view.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                resultViewHolder.actionButton = (Button)view.findViewById(R.id.lilithchat_sdk_btn_action);
                // The button and its click listener are set up once per new row; the per-user
                // state below is set on every bind.
                resultViewHolder.actionButton.setVisibility(View.VISIBLE);
                resultViewHolder.actionButton.setOnClickListener(ContactSearchPage.this);
                view.setTag(resultViewHolder);
            } else {
                view = convertView;
                resultViewHolder = (ResultViewHolder) view.getTag();
            }

            JSONObject user = (JSONObject)getItem(position);
            // optLong gives 0 when uid is missing.
            long uid = user.optLong("uid");

            ImageLoader.display(
                resultViewHolder.avatar,
                user.optString("avatar_url"),
                R.drawable.lilithchat_sdk_user_default_avatar
            );

            resultViewHolder.title.setText(user.optString("nickname"));
            resultViewHolder.subtitle.setText(
                getString(R.string.lilithchat_sdk_uid, uid)
            );

            // 设置 ActionButton，并决定是否可被点击
            resultViewHolder.actionButton.setTag(uid);
            // Order matters: the self check comes before the friend check and friends come before
            // pending, so a uid found in several sets shows the first matching state. Each visible
            // branch sets visibility, enabled and text because the row may be recycled from
            // another user.
            if (currentUser.userId == uid) {
                // 自己，不可添加自己为好友，隐藏按钮
                resultViewHolder.actionButton.setVisibility(View.GONE);
            } else if (existingFriends != null && existingFriends.contains(uid)) {
                // 已经是好友，不可点击
				resultViewHolder.actionButton.setVisibility(View.VISIBLE);
                resultViewHolder.actionButton.setEnabled(false);
                resultViewHolder.actionButton.setText(R.string.lilithchat_sdk_added);
            } else if (pendingRequests.contains(uid)) {
                // 已经/正在发起过请求，不可点击
				resultViewHolder.actionButton.setVisibility(View.VISIBLE);
                resultViewHolder.actionButton.setEnabled(false);
                resultViewHolder.actionButton.setText(R.string.lilithchat_sdk_requested);
            } else {
                // 尚未发起过好友请求，可以点击
				resultViewHolder.actionButton.setVisibility(View.VISIBLE);
                resultViewHolder.actionButton.setEnabled(true);
                resultViewHolder.actionButton.setText(R.string.lilithchat_sdk_add);
            }

            return view;
        }

        class ResultViewHolder {
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
            private Button actionButton;
        }
    }
}
