package sh.lilith.lilithchat.common.page;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu shown over the current page: one row per item added, in order; a tap on a row closes the
 * menu and hands the row's index to the listener, a tap outside (or back) just closes it.
 */
@PageLayoutName("lilithchat_sdk_page_option_menu")
public class OptionMenuPage extends Page implements View.OnClickListener {
    /**
     * Receives the index of the clicked menu item.
     */
    public interface OnOptionMenuItemClickListener {
        void onOptionMenuItemClicked(int index);
    }

    @InjectViewByName(value = "lilithchat_sdk_layout_option_menu_items")
    private LinearLayout itemContainer;
    @InjectViewByName(value = "lilithchat_sdk_view_option_menu_mask", listenerTypes = View.OnClickListener.class)
    private View mask;

    private final List<TextView> items = new ArrayList<>();
    private OnOptionMenuItemClickListener listener;

    public OptionMenuPage(PageActivity context) {
        super(context);
    }

    /** Adds a row; a highlighted row (delete, report...) is drawn in the warning colour. */
    public OptionMenuPage addItem(String text, boolean highlight) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(16);
        item.setTextColor(highlight ? Color.RED : Color.BLACK);
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(this);
        itemContainer.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        items.add(item);
        return this;
    }

    public OptionMenuPage addOption(String text, boolean highlight) {
        return addItem(text, highlight);
    }

    public OptionMenuPage addMenuItem(String text, boolean highlight) {
        return addItem(text, highlight);
    }

    public OptionMenuPage setOnOptionMenuItemClickListener(OnOptionMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public OptionMenuPage setOnItemClickListener(OnOptionMenuItemClickListener listener) {
        return setOnOptionMenuItemClickListener(listener);
    }

    public void show(Object arg) {
        show(false);
    }

    public void showMenu(Object arg) {
        show(arg);
    }

    @Override
    public void onClick(View v) {
        hide(false);
        int index = items.indexOf(v);
        if (index >= 0 && listener != null) {
            listener.onOptionMenuItemClicked(index);
        }
    }
}
