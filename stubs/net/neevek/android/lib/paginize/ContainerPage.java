package net.neevek.android.lib.paginize;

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
            page.onShown();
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
