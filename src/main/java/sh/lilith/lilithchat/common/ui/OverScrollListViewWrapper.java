package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import sh.lilith.lilithchat.lib.ui.OverScrollListView;

/**
 * The list pages' ListView: the pull-to-refresh list under the name the common pages use.
 */
public class OverScrollListViewWrapper extends OverScrollListView {
    public OverScrollListViewWrapper(Context context) {
        super(context);
    }

    public OverScrollListViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
