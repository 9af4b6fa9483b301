/*
 * Runnable that, when run, puts a scroll listener on the ChatPage list view. That listener fades
 * out and hides a target view once the user has scrolled ten or more rows from where scrolling
 * started. It removes itself before fading, so the fade happens at most once per run; running the
 * task again installs a fresh listener with a new baseline.
 */
package sh.lilith.lilithchat.chatinfo;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

class ScrollWatcherTask implements Runnable {
    final ChatPage chatPage;
    final View target;

    ScrollWatcherTask(ChatPage page, View target) {
        this.chatPage = page;
        this.target = target;
    }

    @Override
    public void run() {
        chatPage.listView.setOnScrollListener(new ScrollFadeListener(this));
    }

    class ScrollFadeListener implements AbsListView.OnScrollListener {
        /**
         * -1 means no baseline yet; it is set on the first scroll callback that sees chat items.
         */
        int firstVisibleIndex = -1;
        final ScrollWatcherTask task;

        ScrollFadeListener(ScrollWatcherTask task) {
            this.task = task;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With null or empty chat items nothing happens and the baseline stays unset.
            if (task.chatPage.chatItems != null && task.chatPage.chatItems.size() != 0) {
                if (firstVisibleIndex == -1) {
                    firstVisibleIndex = task.chatPage.listView.getFirstVisiblePosition();
                }

                // Distance counts in either direction: baseline 40 and first visible 30 gives 10,
                // which starts the fade; 31 gives 9, which does not.
                if (Math.abs(firstVisibleIndex - firstVisibleItem) >= 10) {
                    // Scrolled far enough: stop listening and fade the target out.
                    task.chatPage.listView.setOnScrollListener(null);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setAnimationListener(new HideOnFadeEndListener(this));
                    alphaAnimation.setDuration(1000);
                    task.target.startAnimation(alphaAnimation);
                }
            }
        }

        class HideOnFadeEndListener implements Animation.AnimationListener {
            final ScrollFadeListener fadeListener;

            HideOnFadeEndListener(ScrollFadeListener listener) {
                fadeListener = listener;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The alpha animation does not keep its end state, so without GONE the view would
                // return at full opacity; GONE also frees its space.
                task.target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }
    }
}
