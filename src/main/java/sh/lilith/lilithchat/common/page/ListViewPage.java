/*
 * Builds a list-based page. It inserts a list layout into StatefulPage's content container,
 * exposes the list to subclasses and carries its scroll state across save and restore. A double
 * tap on the toolbar scrolls the list back to the top. Subclasses supply item click handling and
 * may fill the optional top bar stub.
 */
package sh.lilith.lilithchat.common.page;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.OverScrollListViewWrapper;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_common_listview")
public abstract class ListViewPage extends StatefulPage
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @InjectViewByName(value = "lilithchat_sdk_vs_top_bar")
    private ViewStub topBarStub;

    /**
     * The listenerTypes make the injection register this page as the list's item click and item
     * long-click listener, so subclasses only override the callbacks.
     */
    @InjectViewByName(value = "lilithchat_sdk_lv_general_list",
            listenerTypes = {AdapterView.OnItemClickListener.class, AdapterView.OnItemLongClickListener.class})
    private OverScrollListViewWrapper listView;
    private Parcelable listViewState;

    public ListViewPage(PageActivity context) {
        super(context);

        // Runs inside this constructor, so a subclass override executes before that subclass's own
        // field initializers and constructor body.
        onTopBarStubReady(topBarStub);

        findViewById(R.id.lilithchat_sdk_toolbar).setOnTouchListener(new View.OnTouchListener() {
            private long lastTapTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as the second tap when it comes within 300 ms of the
                    // previous one. For example, releases at 1000 and 1250 ms scroll up, while
                    // releases at 1000 and 1400 ms just record 1400 as a new first tap.
                    if (lastTapTime != 0 && (System.currentTimeMillis() - lastTapTime) <= 300) {
                        // handle double tap
                        if (listView.getFirstVisiblePosition() > 10) {
                            // Jumping to item 10 first keeps the smooth scroll short when the list
                            // is far down.
                            listView.setSelection(10);
                        }
                        listView.smoothScrollToPositionFromTop(0, 0, 5);
                        // Cleared so that a third quick tap starts a new pair instead of firing
                        // again.
                        lastTapTime = 0;
                    } else {
                        lastTapTime = System.currentTimeMillis();
                    }
                }
                // Returns true to consume every event this listener receives.
                return true;
            }
        });
    }

    protected OverScrollListViewWrapper getListView() {
        return listView;
    }

    /**
     * The saved state is applied only when a subclass calls this. The post defers it to a later UI
     * pass, and the inner null check turns a second pending post into a no-op once the first has
     * cleared the field.
     */
    protected void restoreListViewState() {
        if (listViewState != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listViewState != null) {
                        listView.onRestoreInstanceState(listViewState);
                        listViewState = null;
                    }
                }
            });
        }
    }

    protected void onTopBarStubReady(final ViewStub topBarStub) {
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Only stored here; restoreListViewState applies it later.
        listViewState = state.getParcelable("listview_state");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putParcelable("listview_state", listView.onSaveInstanceState());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false reports the long click as not handled; subclasses override to handle it.
        return false;
    }
}
