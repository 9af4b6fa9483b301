/*
 * Builds the panel in code as a vertical LinearLayout: an auto-fit grid of 48dp cells above a 40dp
 * tab strip that scrolls horizontally. setEmotionPackList rebuilds one tab per pack and selects
 * the first. selectPack sets currentPack, which ItemAdapter reads for both its count and its
 * cells, and marks the matching tab. A cell click either edits the bound EditText, by inserting a
 * tag or deleting backwards, or goes to the listener, depending on the current pack's kind and
 * flags.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.lib.util.ImageLoader;

/**
 * The emotion panel: a grid of the chosen pack's items over a row of pack tabs. An emoji pack
 * (or one that may append to the input box) types its item into the bound EditText; a big
 * emoticon is handed to the listener with its pack id and tag; a game sticker is handed over as
 * the item itself.
 */
public class EmotionSelector extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Called with the id of the pack and the tag of the chosen item, or with a game sticker.
     */
    public interface OnEmotionSelectedListener {
        void onEmotionSelected(int packId, String emotionTag);

        void onExtEmotionSelected(EmotionItem item);
    }

    private final GridView grid;
    private final LinearLayout tabs;
    private final ItemAdapter adapter = new ItemAdapter();
    private List<EmotionPack> packs = new ArrayList<>();
    /**
     * Null only when the pack list is empty; the adapter then reports no cells, so no click can
     * reach onItemClick.
     */
    private EmotionPack currentPack;
    private EditText editText;
    private OnEmotionSelectedListener listener;

    public EmotionSelector(Context context) {
        this(context, null);
    }

    public EmotionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(48));
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // A height of 0 with weight 1 lets the grid take whatever height the tab strip leaves.
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabs = new LinearLayout(context);
        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabScroll.addView(tabs);
        addView(tabScroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
    }

    public void setEmotionPackList(List<EmotionPack> packList) {
        // A null list is treated as empty. The given list is stored as is, and tabs are matched to
        // it by position in selectPack.
        packs = packList != null ? packList : new ArrayList<EmotionPack>();
        tabs.removeAllViews();
        for (final EmotionPack pack : packs) {
            TextView tab = new TextView(getContext());
            // The label is shown when it is set, otherwise the pack name.
            tab.setText(pack.label != null ? pack.label : pack.name);
            // the pack's cover (its thumbnail) marks the tab; built-in packs have no name
            Bitmap cover = pack.loadCoverBitmap(getContext());
            if (cover != null) {
                BitmapDrawable icon = new BitmapDrawable(getResources(), cover);
                icon.setBounds(0, 0, dp(24), dp(24));
                tab.setCompoundDrawables(icon, null, null, null);
            }
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(12), 0, dp(12), 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPack(pack);
                }
            });
            tabs.addView(tab, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A pack is always selected again after a rebuild so the grid matches the new list; with
        // no packs, currentPack becomes null.
        selectPack(packs.isEmpty() ? null : packs.get(0));
    }

    public void bindEditText(EditText editText) {
        this.editText = editText;
    }

    public void setOnEmotionSelectedListener(OnEmotionSelectedListener listener) {
        this.listener = listener;
    }

    private void selectPack(EmotionPack pack) {
        currentPack = pack;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tabs were added in the same order as packs, so child i belongs to pack i; the
            // identity comparison marks the chosen pack's tab as selected.
            tabs.getChildAt(i).setSelected(packs.get(i) == pack);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the pack's items return null, which marks the delete cell.
        EmotionItem item = (EmotionItem) adapter.getItem(position);
        EmotionPack pack = currentPack;
        if (item == null) {
            // the delete cell of an emoji pack
            if (editText != null) {
                Editable text = editText.getText();
                int end = editText.getSelectionEnd();
                if (end > 0) {
                    // For example, with "a" followed by a two-char surrogate pair and the caret at
                    // 3, charAt(2) is a low surrogate, so from is 1 and both halves are deleted.
                    int from = Character.isLowSurrogate(text.charAt(end - 1)) && end > 1 ? end - 2 : end - 1;
                    // an emoji shown as its image goes as a whole
                    for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
                        // An ImageSpan that ends at the caret widens the deletion back to the
                        // span's start, so a tag shown as an image is removed whole.
                        if (text.getSpanEnd(span) == end) from = Math.min(from, text.getSpanStart(span));
                    }
                    text.delete(from, end);
                }
            }
        } else if (pack.getCoverItem() == EmotionPack.PackKind.EMOJI || pack.canAppendToInputBox) {
            if (editText != null && item.getTag() != null) {
                // getSelectionStart and getSelectionEnd return -1 without a selection, and a
                // selection may run either way, so both ends are clamped to 0 and ordered before
                // the tag replaces the selected text.
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                editText.getText().replace(Math.min(start, end), Math.max(start, end), item.getTag());
            }
        } else if (listener != null) {
            // Game stickers go out as the whole item; every other pack sends its id and the item's
            // tag.
            if (pack.getCoverItem() == EmotionPack.PackKind.GAME) {
                listener.onExtEmotionSelected(item);
            } else {
                listener.onEmotionSelected(pack.id, item.getTag());
            }
        }
    }

    private int dp(int v) {
        // The result is truncated: 48dp at density 2.625 gives 126 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (currentPack == null) return 0;
            // When the pack asks for it, the delete cell adds one to the count, after the items.
            return currentPack.getItems().size() + (currentPack.hasDeleteButton ? 1 : 0);
        }

        /** The item, or null for the delete cell after the last one. */
        @Override
        public Object getItem(int position) {
            List<EmotionItem> items = currentPack.getItems();
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView is reused, and its image is always replaced below, so a former
            // delete cell can show an item.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            view.setLayoutParams(new GridView.LayoutParams(dp(48), dp(48)));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            EmotionItem item = (EmotionItem) getItem(position);
            if (item == null) {
                view.setImageResource(android.R.drawable.ic_input_delete);
            } else {
                Bitmap bitmap = item.loadBitmap(getContext());
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    // When the item has no local bitmap, the image is loaded from its URL instead.
                    ImageLoader.display(view, item.getUrl(), 0);
                }
            }
            return view;
        }
    }
}
