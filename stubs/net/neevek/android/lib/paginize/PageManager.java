package net.neevek.android.lib.paginize;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the paginize page framework (not served): the host Activity's page stack. The top
 * page's view is shown in the Activity's container; the pages below are kept, hidden.
 */
public class PageManager {
    private final ViewGroup container;
    private final List<Page> pages = new ArrayList<Page>();

    public PageManager(ViewGroup container) {
        this.container = container;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public Page getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public void pushPage(Page page, boolean animated) {
        if (pages.contains(page)) return;
        Page covered = getTopPage();
        if (covered != null) covered.onCover();
        page.onShow();
        pages.add(page);
        container.addView(page.getView());
        if (covered != null) {
            covered.getView().setVisibility(View.GONE);
            covered.onCovered();
        }
        page.onShown();
    }

    /** Pops the top page and shows the one below. */
    public void popPage(boolean animated) {
        Page top = getTopPage();
        if (top != null) removePage(top, animated);
    }

    public void popTopNPages(int n, boolean animated) {
        for (int i = 0; i < n && !pages.isEmpty(); i++) {
            popPage(animated);
        }
    }

    /** Removes a page below the top without showing anything. */
    public void deletePage(int index) {
        Page page = pages.remove(index);
        container.removeView(page.getView());
        page.onDestroy();
    }

    void removePage(Page page, boolean animated) {
        int index = pages.indexOf(page);
        if (index < 0) return;
        if (index != pages.size() - 1) {
            deletePage(index);
            return;
        }
        page.onHide();
        pages.remove(index);
        container.removeView(page.getView());
        page.onHidden();
        page.onDestroy();
        Page uncovered = getTopPage();
        if (uncovered != null) {
            uncovered.getView().setVisibility(View.VISIBLE);
            uncovered.onUncover(null);
            uncovered.onUncovered(null);
        }
    }

    /** The top page handles back first; otherwise it is popped. False when no page is left. */
    boolean onBackPressed() {
        Page top = getTopPage();
        if (top == null) return false;
        if (top.onBackPressed()) return true;
        if (pages.size() == 1) return false;
        popPage(true);
        return true;
    }

    List<Page> pages() {
        return pages;
    }
}
