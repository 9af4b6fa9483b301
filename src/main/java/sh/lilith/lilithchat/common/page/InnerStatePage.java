/*
 * Switches an inner page's body among three states (content, loading and error) by toggling the
 * visibility of the injected content container and of two views inflated lazily from ViewStubs in
 * the page layout. Callers use the protected show methods. Each one checks whether it runs on the
 * main looper and either calls its private do method directly or posts it, so view changes happen
 * on the UI thread. The loading and error fields stay null until their first show call inflates
 * them, which is why every other step null-checks them. Subclasses override onRetry to react to
 * the error screen's retry button.
 */
package sh.lilith.lilithchat.common.page;

import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.animation.FadeAnimations;
import sh.lilith.lilithchat.net.NetworkType;
import sh.lilith.lilithchat.net.NetworkUtils;

@PageLayoutName("lilithchat_sdk_inner_page_common")
public abstract class InnerStatePage extends InnerPage {
    @InjectViewByName(value = "lilithchat_sdk_layout_content_container")
    private View contentContainer;

    /**
     * Both stay null until the first doShowLoading or doShowError inflates the matching stub. The
     * stub is replaced by its layout when inflated, so the inflated view is kept here and reused
     * on later calls.
     */
    private View loadingView;
    private View errorView;

    public InnerStatePage(ViewWrapper containerWrapper) {
        super(containerWrapper);
    }

    /**
     * Called with no arguments when the error screen's retry button is clicked. The default does
     * nothing and returns false, and the click handler does not read the returned value.
     */
    protected boolean onRetry() {
        return false;
    }

    private void doShowLoading(int resId, boolean animation) {
        if (loadingView == null) {
            loadingView = ((ViewStub) findViewById(R.id.lilithchat_sdk_stub_loading)).inflate();
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            if(animation) {
                errorView.startAnimation(FadeAnimations.getFadeOutAnimation());
            }
        }

        // A zero resId leaves whatever text the loading view already shows, such as text set by an
        // earlier call or the layout's default.
        if (resId != 0) {
            ((TextView) loadingView.findViewById(R.id.lilithchat_sdk_tv_loading_text)).setText(resId);
        }

        // The content is hidden even if it is already gone; only the fade-out depends on the
        // animation flag.
        contentContainer.setVisibility(View.GONE);
        if(animation) {
            contentContainer.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        loadingView.setVisibility(View.VISIBLE);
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

            // Each call sets a fresh listener that replaces the previous one, so repeated error
            // displays do not stack retry handlers.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        } else {
            errorView.findViewById(R.id.lilithchat_sdk_btn_retry).setVisibility(View.GONE);
        }

        // A zero iconRes keeps the icon already shown.
        if (iconRes != 0) {
            ((ImageView) errorView.findViewById(R.id.lilithchat_sdk_iv_error)).setImageResource(iconRes);
        }

        // Unlike the other two transitions, the error transition always animates, because this
        // method takes no animation flag.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.startAnimation(FadeAnimations.getFadeOutAnimation());
        }


        // With no network, the fixed unavailable message replaces the caller's resId, so the
        // caller's text only appears while some connection exists.
        if (NetworkUtils.getNetworkType(getContext()) == NetworkType.UNAVAILABLE) {
            ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(R.string.lilithchat_sdk_network_unavailable);
        } else {
            if (resId != 0) {
                ((TextView) errorView.findViewById(R.id.lilithchat_sdk_tv_error_text)).setText(resId);
            }
        }

        // The content fades out only if it was still showing, so an error shown straight after
        // loading does not replay a fade on hidden content.
        if (contentContainer.getVisibility() != View.GONE) {
            contentContainer.setVisibility(View.GONE);

            contentContainer.startAnimation(FadeAnimations.getFadeOutAnimation());
        }

        errorView.setVisibility(View.VISIBLE);
        errorView.startAnimation(FadeAnimations.getFadeInAnimation());
    }

    private void doShowContent(boolean animation) {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);

            if(animation) {
                loadingView.startAnimation(FadeAnimations.getFadeOutAnimation());
            }
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
            if(animation) {
                errorView.startAnimation(FadeAnimations.getFadeOutAnimation());
            }
        }

        contentContainer.setVisibility(View.VISIBLE);
        if(animation) {
            contentContainer.startAnimation(FadeAnimations.getFadeInAnimation());
        }
    }

    protected boolean isContentVisible() {
        return (contentContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Passing 0 keeps the current loading text, since doShowLoading skips setText for a zero id.
     */
    protected void showLoading(boolean animation) {
        showLoadingOnUiThread(0, animation);

    }

    /**
     * Default error screen: the retry button is shown, and the text, button label and icon stay as
     * they were, because each 0 argument skips its setter.
     */
    protected void showError() {
        showErrorOnUiThread(0, true, 0, 0);
    }

    /**
     * Compares the context's main looper with the current thread's looper. Off the main thread the
     * work is posted, so the change has not happened yet when this method returns.
     */
    protected void showLoadingOnUiThread(final int resId, final boolean animation) {
        if (getContext().getMainLooper() == Looper.myLooper()) {
            doShowLoading(resId, animation);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doShowLoading(resId, animation);
                }
            });
        }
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

    protected void showContentOnUiThread(final boolean animation) {
        // This check runs on the calling thread before any posting. If the content is already
        // visible, the method returns at once and no fade-in is replayed.
        if(isContentVisible()) {
            return;
        }

        if (getContext().getMainLooper() == Looper.myLooper()) {
            doShowContent(animation);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doShowContent(animation);
                }
            });
        }
    }

}
