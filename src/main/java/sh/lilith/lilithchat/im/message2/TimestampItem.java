/*
 * Renders a centered time label between chat messages, carrying a display string plus a
 * millisecond timestamp that getTimestamp exposes for ordering. createView stores the holder in
 * the view's tag, and bind writes the stored text into it.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.util.DateUtils;

public class TimestampItem extends MessageItem {

    private String text;
    private long timestamp;

    public TimestampItem(final ChatItemProvider provider, final long timestamp) {
        // The relative text is formatted once, at construction, so a later bind still shows this
        // string.
        this(provider, DateUtils.formatRelativeTime(timestamp), timestamp);
    }

    public TimestampItem(final ChatItemProvider provider, final String text) {
        // Uses the current time as the timestamp, since only text is given.
        this(provider, text, System.currentTimeMillis());
    }

    public TimestampItem(final ChatItemProvider provider, final String text, final long timestamp) {
        super(provider, ViewType.TIMESTAMP_MESSAGE);
        this.text = text;
        this.timestamp = timestamp;
    }

    @Override
    public View createView() {
        final TimestampHolder viewHolder = new TimestampHolder();
        final View view = getInflater().inflate(R.layout.lilithchat_sdk_conversation_msg_time, null);
        viewHolder.timeView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_timestamp);
        // Keeps the holder in the tag so it can later be passed to bind.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void bind(final ViewHolder viewHolder) {
        // Rejects any other holder type rather than failing later with a ClassCastException.
        if (!(viewHolder instanceof TimestampHolder)) {
            throw new IllegalArgumentException("viewHolder is not inherited from " + TimestampHolder.class);
        }
        ((TimestampHolder) viewHolder).timeView.setText(text);
    }

    public class TimestampHolder implements ViewHolder {
        TextView timeView;
    }
}
