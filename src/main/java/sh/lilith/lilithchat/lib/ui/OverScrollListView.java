/*
 * Pull-to-refresh works by moving the header's top padding: -headerHeight hides it, 0 shows it
 * whole, and values in between reveal part of it while pulling. onTouchEvent tracks the drag only
 * while a header is set and neither refreshing nor noMore holds. It always passes the event on to
 * ListView, so normal scrolling continues. The refreshing flag guards startRefresh and
 * finishRefresh, so each listener callback fires once per refresh cycle.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh at its top: pulling the first row down further than the header
 * view's height and letting go (or startRefresh) shows the header and asks the listener to
 * refresh; finishRefresh hides it again. After showNoMore a pull no longer refreshes.
 */
public class OverScrollListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh(Object data);

        void onRefreshAnimationEnd();
    }

    private OnRefreshListener refreshListener;
    private View headerView;
    private int headerHeight;
    private boolean refreshing;
    private boolean noMore;
    /**
     * -1 means no ACTION_DOWN was recorded, in which case a move starts its measurement from its
     * own position.
     */
    private float downY = -1;
    /**
     * The last damped downward distance seen at the top of the list, compared with headerHeight on
     * release.
     */
    private int pulled;

    public OverScrollListView(Context context) {
        super(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setPullToRefreshHeaderView(View view) {
        if (headerView != null) removeHeaderView(headerView);
        headerView = view;
        // The header is measured unconstrained before it is attached, so headerHeight is its
        // natural height.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = view.getMeasuredHeight();
        // Added as not selectable and with no data, then collapsed by negative top padding.
        addHeaderView(view, null, false);
        setHeaderPadding(-headerHeight);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void startRefresh(Object data) {
        if (refreshing) return;
        refreshing = true;
        setHeaderPadding(0);
        if (refreshListener != null) refreshListener.onRefresh(data);
    }

    public void finishRefresh() {
        if (!refreshing) return;
        refreshing = false;
        setHeaderPadding(-headerHeight);
        if (refreshListener != null) refreshListener.onRefreshAnimationEnd();
    }

    /** No older rows to load: hides the header for good. */
    public void showNoMore() {
        noMore = true;
        finishRefresh();
        // finishRefresh does nothing when no refresh is running, so the header is also hidden here
        // directly.
        if (headerView != null) setHeaderPadding(-headerHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerView != null && !refreshing && !noMore) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    pulled = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean atTop = getFirstVisiblePosition() == 0
                            && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop() - headerHeight);
                    if (downY < 0) downY = ev.getY();
                    // Finger movement is halved: a 200 px drag gives dy 100, and with a 60 px
                    // header the padding becomes min(0, 40) = 0, so releasing would refresh.
                    int dy = (int) ((ev.getY() - downY) / 2);
                    if (atTop && dy > 0) {
                        pulled = dy;
                        setHeaderPadding(Math.min(0, dy - headerHeight));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_CANCEL never refreshes, even after a full pull; the header just
                    // collapses.
                    boolean release = pulled >= headerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP;
                    downY = -1;
                    pulled = 0;
                    if (release) {
                        startRefresh(null);
                    } else {
                        setHeaderPadding(-headerHeight);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderPadding(int top) {
        if (headerView != null) {
            // Only the top padding changes; the other three sides are kept as they were.
            headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(), headerView.getPaddingBottom());
        }
    }
}
