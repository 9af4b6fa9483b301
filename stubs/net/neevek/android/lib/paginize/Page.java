package net.neevek.android.lib.paginize;

import android.os.Bundle;

/**
 * Stand-in for the paginize page framework (not served): a full-screen page on the host
 * Activity's page stack.
 */
public abstract class Page extends ViewWrapper {
    private Bundle bundle;

    public Page(PageActivity context) {
        super(context);
    }

    public PageManager getPageManager() {
        return getContext().getPageManager();
    }

    public Bundle getBundle() {
        if (bundle == null) bundle = new Bundle();
        return bundle;
    }

    public void show() {
        show(true);
    }

    public void show(boolean animated) {
        getPageManager().pushPage(this, animated);
    }

    public void hide(boolean animated) {
        getPageManager().removePage(this, animated);
    }
}
