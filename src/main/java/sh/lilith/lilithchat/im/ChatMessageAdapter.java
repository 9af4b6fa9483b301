/*
 * Backs a chat ListView with a list of MessageItems kept in time order. addItem finds the slot and
 * inserts a timestamp header before a message when the gap warrants one. getView reuses row views
 * by their view type and lets each item bind itself.
 */
package sh.lilith.lilithchat.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.im.message2.MessageItem;
import sh.lilith.lilithchat.im.message2.TimestampItem;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * View types are enum ordinals, so this count keeps every getItemViewType result in range.
     */
    private static final int VIEW_TYPE_COUNT = MessageItem.ViewType.values().length;
    private List<MessageItem> items = new ArrayList<>();
    private ChatItemProvider listener;

    public ChatMessageAdapter(ChatItemProvider listener) {
        this.listener = listener;
    }

    /**
     * Inserts an item, with a header if needed. With dataFetch it always appends and trusts the
     * caller's order.
     */
    public void addItem(MessageItem item, boolean notify, boolean dataFetch) {
        int insertPos;
        int size = this.items.size();
        // Appends when the list is empty or the last item does not compare as 1. Otherwise it
        // scans from the front for the first item comparing as 1 and inserts before it.
        if (dataFetch || size <= 0 || this.items.get(size - 1).compareByTime(item) != 1) {
            insertPos = size;
        } else {
            insertPos = 0;
            while (true) {
                if (insertPos >= size) {
                    break;
                }
                int result = this.items.get(insertPos).compareByTime(item);
                if (result == 1) {
                    break;
                }
                // An equal time with a non-null message counts as a duplicate and is dropped. With
                // a null message the item is inserted at this slot.
                if (result == 0) {
                    if (item.getMessage() != null) {
                        return;
                    }
                    break;
                }
                insertPos++;
            }
        }
        // A header goes in at position 0, or after a non-header item when the gap exceeds 60001.
        // Example: a previous item at 1,000 and a new one at 62,000 give 61,000, so a header is
        // added.
        if (item.getType() != MessageItem.ViewType.TIMESTAMP_MESSAGE) {
            if (insertPos == 0) {
                this.items.add(insertPos, new TimestampItem(this.listener, item.getTimestamp()));
                insertPos = insertPos + 1;
            } else {
                MessageItem lastItem = this.items.get(insertPos - 1);
                if (lastItem.getType() != MessageItem.ViewType.TIMESTAMP_MESSAGE && item.getTimestamp() - lastItem.getTimestamp() > 60001) {
                    this.items.add(insertPos, new TimestampItem(this.listener, item.getTimestamp()));
                    insertPos = insertPos + 1;
                }
            }
        }
        this.items.add(insertPos, item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem item = this.items.get(position);
        // A view from createView must carry a ViewHolder tag, because the cast below relies on it.
        if (convertView == null) {
            convertView = item.createView();
        }
        MessageItem.ViewHolder holder = (MessageItem.ViewHolder) convertView.getTag();
        item.setContentView(convertView);
        item.bindPosition(holder, position);
        item.bind(holder);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Adopts the given list itself, not a copy; null is ignored and the old list stays.
     */
    public void setItems(List<MessageItem> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list; edits through it show only after notifyDataSetChanged.
     */
    public List<MessageItem> getItems() {
        return this.items;
    }
}
