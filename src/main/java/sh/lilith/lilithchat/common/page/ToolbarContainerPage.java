/*
 * Container page with a toolbar from the shared common layout, whose title, navigation and close
 * buttons are set through the toolbar controller from AppConfig. Unlike StatefulPage it has no
 * loading or error states, and its constructor adds no buttons, so subclasses call
 * setNavigationVisible or setBackNavigation themselves. The close button closes
 * LilithChatInternal, while navigation and back presses hide this page and hiding dismisses the
 * soft keyboard.
 */
package sh.lilith.lilithchat.common.page;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import net.neevek.android.lib.paginize.ContainerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.KeyboardUtil;

@PageLayoutName("lilithchat_sdk_page_common")
public abstract class ToolbarContainerPage extends ContainerPage {
    @InjectViewByName(value = "lilithchat_sdk_toolbar")
    private Toolbar toolbar;
    @InjectViewByName(value = "lilithchat_sdk_layout_content_container")
    private View contentContainer;

    public ToolbarContainerPage(PageActivity context) {
        super(context);
    }

    protected void setTitle(CharSequence title) {
      AppConfig.getInstance().getToolbarController().setTitle(toolbar, title);
    }

    protected void setTitleRes(int stringResId) {
      AppConfig.getInstance().getToolbarController().setTitleRes(toolbar, stringResId);
    }

    // back navigation
    protected void setNavigationVisible(boolean visible) {
      // The click handler calls navigateBack, so overriding that method changes what the
      // navigation button does.
      AppConfig.getInstance().getToolbarController().setNavigationButton(toolbar, visible, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    protected void setBackNavigation(boolean setRetryListener) {
      // setRetryListener is forwarded to setCloseButton. The click closes LilithChatInternal
      // directly, without dismissing the keyboard first.
      AppConfig.getInstance().getToolbarController().setCloseButton(toolbar, setRetryListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LilithChatInternal.getInstance().close();
            }
        });
    }

    protected void navigateBack() {
        hide(true);
    }

    /**
     * Inflated items are added to the toolbar menu, and clicks are routed through
     * onMenuItemSelected.
     */
    protected void inflateMenu(int menu) {
        toolbar.inflateMenu(menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item);
            }
        });
    }

    /**
     * Return true when the item was handled; the default handles nothing.
     */
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Calls hide directly rather than navigateBack, and returns true to consume the back
        // press.
        hide(true);
        return true;
    }

    @Override
    public void onHide() {
        KeyboardUtil.hideSoftInput(getView());
    }
}
