/*
 * Base for full pages with a toolbar plus content, loading and error states, shown by toggling the
 * injected content container and two views inflated lazily from ViewStubs. Toolbar title,
 * subtitle, navigation and close buttons are delegated to the toolbar controller from AppConfig,
 * with this page supplying the click handlers. Navigation hides the page, while the close button
 * dismisses the keyboard and then closes LilithChatInternal. The show methods run their work on
 * the main thread, posting it when called from another thread. Back presses hide the page, and
 * onHide hides the soft keyboard.
 */
package sh.lilith.lilithchat.common.page;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.neevek.android.lib.paginize.Page;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.b.animation.FadeAnimations;
import sh.lilith.lilithchat.net.NetworkType;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.KeyboardUtil;

@PageLayoutName("lilithchat_sdk_page_common")
public abstract class StatefulPage extends Page {

    @InjectViewByName(value = "lilithchat_sdk_toolbar")
    private Toolbar toolbar;
    @InjectViewByName(value = "lilithchat_sdk_layout_content_container")
    private View contentContainer;

    private View loadingView;
    private View errorView;
    private ViewGroup appBarContainer;

    public StatefulPage(PageActivity context) {
        super(context);

        // When the activity already reports pages, this page gets both a navigation button and a
        // close button; otherwise this constructor adds neither.
        if (getContext().getPageCount() > 0) {
            setNavigationVisible(true);
            setBackNavigation(true);
        }
    }

    protected void setTitle(CharSequence title) {
        AppConfig.getInstance().getToolbarController().setTitle(toolbar, title);
    }

    protected void setTitleRes(int stringResId) {
        AppConfig.getInstance().getToolbarController().setTitleRes(toolbar, stringResId);
    }

    protected void setSubtitleRes(int stringResId) {
        AppConfig.getInstance().getToolbarController().setSubtitleRes(toolbar, stringResId);
    }

    /**
     * The click handler calls navigateBack, so subclasses change navigation behaviour by
     * overriding that method.
     */
    protected void setNavigationVisible(boolean visible) {
        AppConfig.getInstance().getToolbarController().setNavigationButton(toolbar, visible, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected void navigateBack() {
        hide(true);
    }

    /**
     * Closes LilithChatInternal; it is the close button's final step.
     */
    private void onRetryRequested() {
        LilithChatInternal.getInstance().close();
    }

    /**
     * Wires the toolbar's close button. Each click first tries to dismiss the keyboard, then
     * closes LilithChatInternal in a finally block, so closing still happens when the keyboard
     * handling throws.
     */
    protected void setBackNavigation(boolean setRetryListener) {
        AppConfig.getInstance().getToolbarController().setCloseButton(toolbar, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // dismiss the input method if it is shown
                    Rect r = new Rect();
                    getContext().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = getContext().getWindow().getDecorView().getHeight();
                    // The decor height minus the visible frame's bottom is the height covered at
                    // the bottom of the window. For example, 1920 - 1100 = 820 px counts as the
                    // keyboard being up, while a difference of 10 px or less counts as no
                    // keyboard.
                    int heightDiff = screenHeight - (r.bottom);
                    if (heightDiff > 10) {
                        InputMethodManager imm = (InputMethodManager) LilithChatInternal.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getCurrentFocus returns null when no view has focus; the resulting
                        // exception is caught and ignored below.
                        imm.hideSoftInputFromWindow(getContext().getWindow().getCurrentFocus().getApplicationWindowToken(), 0);
                    }
                } catch (Exception e) {
                    // ignored
                } finally {
                    onRetryRequested();
                }
            }
        });
    }

    /**
     * Inflated items are added to the toolbar menu, and the item click listener is reset to route
     * clicks through onMenuItemSelected.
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

    /**
     * Invoked by the error screen's retry button; the return value is not read there.
     */
    protected boolean onRetry() {
        return false;
    }

    /**
     * Resolves the view once and caches it. The id is looked up by name at runtime, and
     * getIdentifier returns 0 when the package has no such id. If the id is missing, the view is
     * not found under the toolbar or the view is not a ViewGroup, the toolbar itself is used.
     */
    protected ViewGroup getAppBarContainer() {
        if (appBarContainer == null) {
            int resId = getContext().getResources().getIdentifier(
                    "lilithchat_app_bar_container", "id", getContext().getPackageName());

            View appBarContainer = null;

            if (resId > 0) {
                appBarContainer = toolbar.findViewById(resId);
            }

            if (appBarContainer == null || !(appBarContainer instanceof ViewGroup)) {
                appBarContainer = toolbar;
            }

            this.appBarContainer = (ViewGroup) appBarContainer;
        }

        return this.appBarContainer;
    }

    /**
     * Unlike in InnerStatePage, the loading and content transitions here always animate.
     */
    private void doShowLoading(int resId) {
        if (loadingView == null) {
            loadingView = ((ViewStub) findViewById(R.id.lilithchat_sdk_stub_loading)).inflate();
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            errorView.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        // A zero resId keeps the text already shown in the loading view.
        if (resId != 0) {
            ((TextView) loadingView.findViewById(R.id.lilithchat_sdk_tv_loading_text)).setText(resId);
        }

        // The content is hidden and faded out even if it is already gone.
        contentContainer.setVisibility(View.GONE);
        contentContainer.startAnimation(FadeAnimations.getFadeOutAnimation());

        loadingView.setVisibility(View.VISIBLE);
    }

    private void doShowContent() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            errorView.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        contentContainer.setVisibility(View.VISIBLE);
        contentContainer.startAnimation(FadeAnimations.getFadeInAnimation());
    }


    private void doShowError(final int resId, final boolean showRetryButton, final int buttonTextResId, final int iconRes) {
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(R.id.lilithchat_sdk_layout_stub_error)).inflate();
        }

        if (showRetryButton) {
            Button retryButton = ((Button) errorView.findViewById(R.id.lilithchat_sdk_btn_retry));
            retryButton.setVisibility(View.VISIBLE);
            if (buttonTextResId != 0) {
                retryButton.setText(buttonTextResId);
            }

            // Each call replaces the previous listener, so repeated error displays do not stack
            // retry handlers.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        } else {
            errorView.findViewById(R.id.lilithchat_sdk_btn_retry).setVisibility(View.GONE);
        }

        if (iconRes != 0) {
            ((ImageView) errorView.findViewById(R.id.lilithchat_sdk_iv_error)).setImageResource(iconRes);
        }

        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.startAnimation(FadeAnimations.getFadeOutAnimation());
        }


        // With no network, the fixed unavailable message replaces the caller's resId.
        if (NetworkUtils.getNetworkType(getContext()) == NetworkType.UNAVAILABLE) {
            ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(R.string.lilithchat_sdk_network_unavailable);
        } else {
            if (resId != 0) {
                ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(resId);
            }
        }

        if (contentContainer.getVisibility() != View.GONE) {
            contentContainer.setVisibility(View.GONE);

            contentContainer.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        errorView.setVisibility(View.VISIBLE);
        errorView.startAnimation(FadeAnimations.getFadeInAnimation());
    }

    protected boolean isContentVisible() {
        return (contentContainer.getVisibility() == View.VISIBLE);
    }

    protected void showLoadingWithMessage(final int resId) {
        // An already visible loading screen returns early, so a later call with a different resId
        // does not change its text. This check runs on the calling thread before any posting.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (getContext().getMainLooper() == Looper.myLooper()) {
            doShowLoading(resId);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doShowLoading(resId);
                }
            });
        }
    }

    protected void showContent() {
        // Already visible content skips the transition and its fade-in.
        if(isContentVisible()) {
            return;
        }

        if (getContext().getMainLooper() == Looper.myLooper()) {
            doShowContent();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doShowContent();
                }
            });
        }
    }

    /**
     * Shows the retry button and keeps the previous text, label and icon, because each 0 argument
     * skips its setter.
     */
    protected void showError() {
        showErrorOnUiThread(0, true, 0, 0);
    }

    /**
     * Passing 0 keeps the loading text already shown.
     */
    protected void showLoading() {
        showLoadingWithMessage(0);
    }

    protected void showErrorOnUiThread(final int resId, final boolean showRetryButton, final int buttonTextResId, final int iconRes) {
        if (getContext().getMainLooper() == Looper.myLooper()) {
            doShowError(resId, showRetryButton, buttonTextResId, iconRes);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doShowError(resId, showRetryButton, buttonTextResId, iconRes);
                }
            });
        }
    }

    /**
     * Calls hide directly, so an override of navigateBack does not change what the back key does;
     * returning true consumes the press.
     */
    @Override
    public boolean onBackPressed() {
        hide(true);
        return true;
    }

    /**
     * Hides the soft keyboard from this page's view whenever the page is hidden.
     */
    @Override
    public void onHide() {
        KeyboardUtil.hideSoftInput(getView());
    }
}
