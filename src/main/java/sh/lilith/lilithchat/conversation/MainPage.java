package sh.lilith.lilithchat.conversation;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.neevek.android.lib.paginize.ContainerPage;
import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.profile.ProfilePage;

/**
 * The chat's root page: a tab bar over the tab pages, the conversation list (tab 0) and the
 * profile (tab 1). Pages opened from a tab go on top of it; ChatPage pops back down to it.
 */
@PageLayoutName("lilithchat_sdk_page_main")
@InnerPageContainerLayoutName("lilithchat_sdk_layout_main_tab_container")
public class MainPage extends ContainerPage implements View.OnClickListener, MessageListener {
    @InjectViewByName(value = "lilithchat_sdk_tab_conversation", listenerTypes = View.OnClickListener.class)
    private TextView conversationTab;
    @InjectViewByName(value = "lilithchat_sdk_tab_profile", listenerTypes = View.OnClickListener.class)
    private TextView profileTab;

    private final InnerPage[] tabPages = new InnerPage[2];
    private int currentTab = -1;

    public MainPage(PageActivity activity) {
        super(activity);
        tabPages[0] = new ConversationListPage(this);
        tabPages[1] = new ProfilePage(this, false);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.SWITCH_MAIN_PAGE_TAB, this);
    }

    /** SWITCH_MAIN_PAGE_TAB carries the tab to select. */
    @Override
    public void onReceiveMessage(Message2 msg) {
        // The message is recycled once listeners return, so its data is read here.
        final int tab = (Integer) msg.data;
        post(new Runnable() {
            @Override
            public void run() {
                selectTab(tab);
            }
        });
    }

    @Override
    public void onDestroy() {
        MessageDispatcher.getInstance().unregisterAllListeners(this);
        for (InnerPage page : tabPages) {
            if (page != null) page.onDestroy();
        }
    }

    /** What a tab started (the profile's camera and album) answers to that tab. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InnerPage tab = getCurrentInnerPage();
        if (tab != null) {
            tab.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShow() {
        if (currentTab < 0) {
            selectTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        selectTab(v == profileTab ? 1 : 0);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void selectTab(int index) {
        currentTab = index;
        conversationTab.setSelected(index == 0);
        profileTab.setSelected(index == 1);
        if (tabPages[index] != null) {
            setInnerPage(tabPages[index]);
        }
    }
}
