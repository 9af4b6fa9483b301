package net.neevek.android.lib.paginize;

import android.view.View;
import android.view.ViewGroup;

import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;

/**
 * Stand-in for the paginize page framework (not served): a page that shows one inner page at a
 * time in the view named by @InnerPageContainerLayoutName.
 */
public abstract class ContainerPage extends Page {
    private ViewGroup containerView;
    private InnerPage currentInnerPage;

    public ContainerPage(PageActivity context) {
        super(context);
        for (Class<?> c = getClass(); c != null && containerView == null; c = c.getSuperclass()) {
            InnerPageContainerLayoutName name = c.getAnnotation(InnerPageContainerLayoutName.class);
            if (name != null) containerView = (ViewGroup) findViewById(resId(name.value(), "id"));
        }
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public InnerPage getCurrentInnerPage() {
        return currentInnerPage;
    }

    /** Replaces the shown inner page: the old one hides, the new one shows. */
    public void setInnerPage(InnerPage page) {
        if (page == currentInnerPage) return;
        InnerPage old = currentInnerPage;
        if (old != null) {
            old.onHide();
            containerView.removeView(old.getView());
            old.onHidden();
        }
        currentInnerPage = page;
        if (page != null) {
            page.onShow();
            containerView.addView(page.getView());
            relayout(page.getView());
            page.onShown();
        }
    }

    /**
     * A view put back keeps its old measure, so nothing in it would be laid out again; a list in it
     * takes its adapter's data (and taps on its rows) only at its next layout.
     */
    private static void relayout(View view) {
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void unsetInnerPage() {
        setInnerPage(null);
    }

    @Override
    public boolean onBackPressed() {
        return currentInnerPage != null && currentInnerPage.onBackPressed();
    }
}
