package sh.lilith.lilithchat.config;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

/**
 * The chat's UI configuration: how the pages' toolbars show titles and their back and close
 * buttons.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private final ToolbarController toolbarController = new ToolbarController();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    /** Sets a page toolbar's title, subtitle, back button (navigation) and close button (at the end). */
    public static class ToolbarController {
        private static final String CLOSE_TAG = "lilithchat_close";

        public void setTitle(Toolbar toolbar, CharSequence title) {
            toolbar.setTitle(title);
        }

        public void setTitleRes(Toolbar toolbar, int stringResId) {
            toolbar.setTitle(stringResId);
        }

        public void setSubtitleRes(Toolbar toolbar, int stringResId) {
            toolbar.setSubtitle(stringResId);
        }

        public void setNavigationButton(Toolbar toolbar, boolean visible, View.OnClickListener listener) {
            if (visible) {
                toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert);
                toolbar.setNavigationOnClickListener(listener);
            } else {
                toolbar.setNavigationIcon(null);
                toolbar.setNavigationOnClickListener(null);
            }
        }

        public void setCloseButton(Toolbar toolbar, boolean visible, View.OnClickListener listener) {
            View close = toolbar.findViewWithTag(CLOSE_TAG);
            if (close == null && visible) {
                ImageButton button = new ImageButton(toolbar.getContext());
                button.setTag(CLOSE_TAG);
                button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                button.setBackground(null);
                toolbar.addView(button, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
                close = button;
            }
            if (close != null) {
                close.setVisibility(visible ? View.VISIBLE : View.GONE);
                close.setOnClickListener(listener);
            }
        }
    }
}
