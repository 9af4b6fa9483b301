/*
 * Runnable that, when run, installs a scroll listener on the ChatPage list that fades a TextView
 * to transparent over one second and then hides it. The fade starts once the first visible row is
 * ten or more rows from its position at the first counted scroll. Callbacks are ignored while chat
 * items are null or empty, and the listener unregisters itself before fading.
 */
package sh.lilith.lilithchat.chatinfo;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.TextView;

class ScrollWatcherTask2 implements Runnable {
    final ChatPage chatPage;
    final TextView target;

    ScrollWatcherTask2(ChatPage chatPage, TextView target) {
        this.chatPage = chatPage;
        this.target = target;
    }

    @Override
    public void run() {
        chatPage.listView.setOnScrollListener(new ScrollFadeListener(this));
    }

    class ScrollFadeListener implements AbsListView.OnScrollListener {
        /**
         * Baseline row, -1 until the first scroll callback that has chat items.
         */
        int firstVisibleIndex = -1;
        final ScrollWatcherTask2 task;

        ScrollFadeListener(ScrollWatcherTask2 task) {
            this.task = task;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (task.chatPage.chatItems == null || task.chatPage.chatItems.size() == 0) {
                return;
            }

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = task.chatPage.listView.getFirstVisiblePosition();
            }

            // Example: baseline 0 and first visible 12 gives a distance of 12, so the fade starts;
            // clearing the listener first stops later scroll events from starting a second
            // animation.
            if (Math.abs(firstVisibleIndex - firstVisibleItem) >= 10) {
                // Scrolled far enough: stop listening and fade the target out.
                task.chatPage.listView.setOnScrollListener(null);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setAnimationListener(new HideOnFadeEndListener(this));
                alphaAnimation.setDuration(1000);
                task.target.startAnimation(alphaAnimation);
            }
        }

        class HideOnFadeEndListener implements Animation.AnimationListener {
            final ScrollFadeListener fadeListener;

            HideOnFadeEndListener(ScrollFadeListener fadeListener) {
                this.fadeListener = fadeListener;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end keeps the text from reappearing at full opacity once the
                // animation finishes.
                task.target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }
    }
}
