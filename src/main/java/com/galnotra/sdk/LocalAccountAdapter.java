/*
 * Shows stored login records in a RecyclerView in one of two modes fixed at construction. With
 * showDeleteButton, each row gets a delete control, disabled on the first row, and a plain border;
 * otherwise the delete control is hidden and the row at selectedPosition gets the selected
 * background. Every row shows how long ago the record's timestamp was and hands icon and name
 * binding to AccountManager. Row clicks go to itemClickListener and update selectedPosition, but
 * the adapter never notifies itself, so the highlight moves only when the caller refreshes it.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class LocalAccountAdapter extends RecyclerView.Adapter<LocalAccountAdapter.AccountViewHolder> {

    public OnItemClickListener itemClickListener;
    /**
     * Kept as passed, not copied, so the caller's changes appear after the caller notifies the
     * adapter.
     */
    public final List<LoginRecord> accounts;
    public final Context context;
    public OnDeleteListener deleteListener;
    public final boolean showDeleteButton;
    /**
     * -1 means no row is highlighted; only read in selection mode.
     */
    public int selectedPosition =-1;

    public LocalAccountAdapter(Context context, List<LoginRecord> accounts, boolean showDeleteButton) {
        this.accounts = accounts;
        this.context = context;
        this.showDeleteButton = showDeleteButton;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // One row layout for every view type; the viewType argument is ignored.
        View view = View.inflate(context, R.layout.lilith_park_sdk_selected_item, null);
        AccountViewHolder holder = new AccountViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AccountViewHolder accountViewHolder, int position) {
        if (showDeleteButton) {
            bindDeleteButton(accountViewHolder, position);
        } else {
            accountViewHolder.deleteView.setVisibility(View.GONE);
            if (position == selectedPosition) {
                accountViewHolder.contentView.setBackground(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_auto_login_item_selected_status));
            } else {
                accountViewHolder.contentView.setBackground(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_common_border));
            }
        }
        bindAccount(accountViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Ids equal positions, so a row's id shifts when rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private void bindAccount(AccountViewHolder accountViewHolder, int position) {
        try {
            LoginRecord item = accounts.get(position);
            // Timestamps are in seconds; integer division floors to whole minutes and abs counts a
            // future time like a past one. Example: 5400 s gives 90 min, shown as 1 hour; 59 s
            // gives 0, shown as just now.
            long min = Math.abs((System.currentTimeMillis() / 1000 - item.getTimestamp()) / 60);
            if (min == 0) {
                accountViewHolder.timeView.setText(R.string.lilith_sdk_auto_login_just_now);
            } else {
                if (min < 60) {
                    accountViewHolder.timeView.setText(String.format(Locale.getDefault(), context.getString(R.string.lilith_sdk_auto_login_min_ago), min));
                } else if (min < 60 * 24) {
                    // Hours and days are floored too: 1439 min shows 23 hours, 2880 min shows 2
                    // days.
                    accountViewHolder.timeView.setText(String.format(Locale.getDefault(), context.getString(R.string.lilith_sdk_auto_login_hour_ago), min / 60));
                } else {
                    accountViewHolder.timeView.setText(String.format(Locale.getDefault(), context.getString(R.string.lilith_sdk_auto_login_day_ago), min / 60 / 24));
                }
            }
            // Position is captured at bind time; the listener is read at click time, and
            // selectedPosition changes only when one is set.
            accountViewHolder.contentView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                    selectedPosition = position;
                }
            });

            AccountManager.INSTANCE.bindAccountInfo(context, accountViewHolder.iconView, accountViewHolder.nameView, item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindDeleteButton(AccountViewHolder accountViewHolder, final int position) {
        accountViewHolder.deleteView.setVisibility(View.VISIBLE);
        // Row 0 keeps a visible but disabled delete control, so the first record cannot be deleted
        // here.
        if (position != 0) {
            accountViewHolder.deleteView.setText(context.getString(R.string.lilith_sdk_local_account_delete));
            accountViewHolder.deleteView.setTextColor(Color.parseColor("#D32F2F"));
            accountViewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up on each click, so one set after binding still
                    // receives it.
                    if (getOnDeleteListener(LocalAccountAdapter.this) != null) {
                        getOnDeleteListener(LocalAccountAdapter.this).onDelete(v, position);
                    }
                }
            });
            accountViewHolder.deleteView.setEnabled(true);
        } else {
            accountViewHolder.deleteView.setEnabled(false);
        }
        // Delete mode always resets the border and dark name color, ignoring selectedPosition.
        accountViewHolder.contentView.setBackground(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_common_border));
        accountViewHolder.nameView.setTextColor(Color.parseColor("#333333"));
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static OnDeleteListener getOnDeleteListener(LocalAccountAdapter adapter) {
        return adapter.deleteListener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDeleteListener {
        void onDelete(View view, int position);
    }

    /**
     * Finds the row's child views once so rebinding reuses them.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public ImageView iconView;
        public LinearLayout contentView;
        public TextView deleteView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_selected_name);                // 名称
            timeView = itemView.findViewById(R.id.spinner_time);            // 时间
            iconView = itemView.findViewById(R.id.iv_selected_icon);                // 头像
            contentView = itemView.findViewById(R.id.ll_content);
            deleteView = itemView.findViewById(R.id.tv_delete_account);
        }
    }
}
