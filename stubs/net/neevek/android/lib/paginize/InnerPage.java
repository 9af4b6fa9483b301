package net.neevek.android.lib.paginize;

/**
 * Stand-in for the paginize page framework (not served): a page shown inside another page's
 * view (a tab, a panel), built in the container's Activity.
 */
public abstract class InnerPage extends ViewWrapper {
    private final ViewWrapper innerPageContainer;

    public InnerPage(ViewWrapper innerPageContainer) {
        super(innerPageContainer.getContext());
        this.innerPageContainer = innerPageContainer;
    }

    public ViewWrapper getInnerPageContainer() {
        return innerPageContainer;
    }
}
