/*
 * Shows an AlertDialog for picking one account from a list of LoginRecords, starting from
 * AccountManager's current account. The constructor inflates the abroad or domestic layout
 * depending on isForeign, shows the current account, and makes the selector toggle a PopupWindow
 * list. Picking a row updates selectedUser and selectedIndex, closes the list and redraws the
 * selector. The chainable setters fill in the title and buttons. setCancelable only affects the
 * builder, so it must be called before the first show, which creates the dialog. Confirm and
 * cancel both pass the current selectedUser to their callback and do not dismiss the dialog
 * themselves.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotra.sdk.base.listener.SingleClickListener;

import java.util.ArrayList;

public class SelectedAccountDialog {

    public static final String TAG = "ParkSpinnerDialog";
    /**
     * Created once here; settings applied to it reach only a dialog created afterwards by show.
     */
    public final AlertDialog.Builder builder;
    public final Button cancelButton;
    public final Button confirmButton;
    public final ImageView closeButton;
    public final LinearLayout doubleButtonLayout;
    public final TextView titleView;
    /**
     * 当前被选择玩家
     */
    public LoginRecord selectedUser;
    /**
     * 当前被选择玩家索引
     */
    public int selectedIndex = 0;
    /**
     * Null until the first show, which is why isShowing and dismiss check it.
     */
    public AlertDialog dialog;

    public SelectedAccountDialog(@NonNull Activity context, ArrayList<LoginRecord> users) {
        builder = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
        // 引入布局
        View dialogView = LilithSDK.getInstance().isForeign() ?
                LayoutInflater.from(context).inflate(R.layout.lilith_park_sdk_selected_dialog_abroad, null)
                :
                LayoutInflater.from(context).inflate(R.layout.lilith_park_sdk_selected_dialog, null);

        // Both layout variants must contain these ids, because the setters use the final fields
        // without null checks.
        titleView = dialogView.findViewById(R.id.tv_common_dialog_title);//标题文本内容
        doubleButtonLayout = dialogView.findViewById(R.id.ll_common_dialog_btn_double);//双按钮布局
        cancelButton = dialogView.findViewById(R.id.btn_common_dialog_btn_double_cancel);//取消按钮
        confirmButton = dialogView.findViewById(R.id.btn_common_dialog_btn_double_confirm);//确定按钮
        closeButton = dialogView.findViewById(R.id.iv_selected_close);// 右上角关闭按钮

        RelativeLayout selectorLayout = dialogView.findViewById(R.id.rl_select_auto_users);
        TextView selectorName = dialogView.findViewById(R.id.tv_selected_name);
        ImageView selectorIcon = dialogView.findViewById(R.id.iv_selected_icon);
        ImageView selectorArrow = dialogView.findViewById(R.id.iv_selected_arrow);

        // selectedIndex stays 0 here, so until the user picks a row the popup highlights the first
        // row, whichever account is shown.
        restoreSelection(context, selectorName, selectorIcon);//恢复本来选择项目

        //选择玩家点击事件
        selectorLayout.setOnClickListener(new SingleClickListener((c) -> {
            onSelectorClicked(context, users, selectorLayout, selectorName, selectorIcon, selectorArrow, c);
        }));

        // Only the view is attached here. The AlertDialog is created later, in show.
        builder.setView(dialogView);
    }

    /**
     * 恢复本来选择项目
     *
     * @param context      上下文
     * @param selectorName 选择玩家名称显示控件
     * @param selectorIcon 选择玩家头像显示控件
     */
    private void restoreSelection(@NonNull Activity context, TextView selectorName, ImageView selectorIcon) {
        //默认选择当前账号
        LoginRecord userInfo = AccountManager.INSTANCE.getCurrentAccount();
        //显示选择的玩家名称和图标
        selectedUser = userInfo;
        // Fills the icon and name views from the given record.
        AccountManager.INSTANCE.bindAccountInfo(context, selectorIcon, selectorName, userInfo);
    }

    /**
     * Set while the list is open. A toggle close sets it to null, but closing after a row pick
     * leaves the dismissed window assigned.
     */
    public PopupWindow popupWindow;

    /**
     * 显示切换玩家的下拉视图，已显示时则关闭
     */
    private void showUserPopup(Activity context, ArrayList<LoginRecord> users, RelativeLayout selectorLayout, TextView selectorName, ImageView selectorIcon, ImageView selectorArrow) {
        try {
            // A second click on the selector closes the open list instead of opening another.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
                return;
            }

            popupWindow = new PopupWindow(context);

            View popupView = LayoutInflater.from(context).inflate(R.layout.lilith_park_sdk_selected_list, null);
            RecyclerView selectedGridView = popupView.findViewById(R.id.rv_selected_auto_users);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            selectedGridView.setLayoutManager(layoutManager);

            LocalAccountAdapter adapter = new LocalAccountAdapter(context, users, false);
            // Highlights the row chosen last time, or 0 before any pick.
            adapter.setSelectedPosition(selectedIndex);
            adapter.setItemClickListener((view, position) -> {
                onUserSelected(users, context, selectorIcon, selectorName, view, position);
            });
            selectedGridView.setAdapter(adapter);


            // Makes the list as wide as the selector it drops down from.
            popupWindow.setWidth(selectorLayout.getWidth());
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(popupView);//下拉列表内容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(4f);//显示视图的海拔高度
            }
            popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.lilith_sdk_auto_login_border, null));//设置背景
            popupWindow.setOutsideTouchable(false);//点击外部不关闭

            // Restores the collapsed border and the expand arrow however the list is dismissed,
            // whether by toggle or by row pick.
            popupWindow.setOnDismissListener(() -> {
                selectorLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_auto_login_border));
                selectorArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_auto_login_expand));
            });

            popupWindow.showAsDropDown(selectorLayout);

            // Switches the selector to its open look only after the popup is shown.
            selectorLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_auto_login_selected_border));
            selectorArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lilith_sdk_auto_login_fold));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择玩家点击事件
     *
     * @param context      上下文
     * @param users        玩家列表
     * @param selectorName 选择玩家名称显示控件
     * @param selectorIcon 选择玩家头像显示控件
     */
    private void onSelectorClicked(Activity context, ArrayList users, RelativeLayout selectorLayout, TextView selectorName, ImageView selectorIcon, ImageView selectorArrow, View c) {
        showUserPopup(context, users, selectorLayout, selectorName, selectorIcon, selectorArrow);
    }

    /**
     * 点击右上角关闭按钮
     *
     * @param v 被点击的视图
     */
    private void onCloseClicked(View v) {
        //关闭弹窗
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 点击取消按钮
     *
     * @param callback 结果回调
     */
    private void onCancelClicked(ResultCallback3 callback, View v) {
        // callback must be non-null. It receives the current selection, as on confirm.
        callback.onResult(selectedUser);//执行点击取消按钮的回调
    }

    /**
     * 用户选择之后操作
     *
     * @param users        玩家列表
     * @param context      上下文
     * @param selectorIcon 选择玩家头像显示控件
     * @param selectorName 选择玩家名称显示控件
     * @param view         选择玩家视图
     * @param position     选择玩家位置索引
     */
    private void onUserSelected(ArrayList users, Activity context, ImageView selectorIcon, TextView selectorName, View view, int position) {
        //更新本地存储的选择玩家信息
        selectedUser = (LoginRecord) users.get(position);
        //将索引提出来
        selectedIndex = position;
        //关闭下拉视图
        popupWindow.dismiss();
        //将选择结果设置到显示控件中
        AccountManager.INSTANCE.bindAccountInfo(context, selectorIcon, selectorName, selectedUser);
    }

    /**
     * 点击确定按钮
     *
     * @param callback 结果回调
     */
    private void onConfirmClicked(ResultCallback3 callback, View v) {
        // Closing the dialog after confirming is left to the callback or to dismiss.
        callback.onResult(selectedUser);//执行点击确定按钮回调
    }

    /**
     * 设置标题（内容从资源文件获取）
     */
    public SelectedAccountDialog setTitle(@StringRes int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
        return this;
    }

    /**
     * 设置标题（内容从字符串获取）
     */
    public SelectedAccountDialog setTitleText(String text) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(text);
        return this;
    }


    /**
     * 设置取消按钮和点击事件
     *
     * @param text     取消按钮文本内容
     * @param callback 回调
     */
    public SelectedAccountDialog setCancelButton(String text, ResultCallback3 callback) {
        // Showing either button reveals the whole two-button row.
        doubleButtonLayout.setVisibility(View.VISIBLE);//显示双按钮布局
        cancelButton.setText(text);//设置取消按钮文本内容
        //设置点击事件
        cancelButton.setOnClickListener(new SingleClickListener((c) -> {
            onCancelClicked(callback, c);
        }));
        return this;
    }

    /**
     * 设置弹窗是否可以取消
     *
     * @param cancelable 是否可以点击弹窗边缘实现弹窗的关闭
     */
    public SelectedAccountDialog setCancelable(boolean cancelable) {
        // Affects only a dialog that show has not created yet.
        builder.setCancelable(cancelable);
        return this;
    }


    /**
     * 关闭弹窗
     */
    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置确定按钮和点击事件
     *
     * @param text     确定按钮文本内容
     * @param callback 回调
     */
    public SelectedAccountDialog setConfirmButton(String text, ResultCallback3 callback) {
        doubleButtonLayout.setVisibility(View.VISIBLE);//显示双按钮布局
        confirmButton.setText(text);//设置确定按钮文本内容
        //设置点击事件
        confirmButton.setOnClickListener(new SingleClickListener((c) -> {
            onConfirmClicked(callback, c);
        }));
        return this;
    }

    /**
     * 设置关闭按钮和点击事件
     */
    public SelectedAccountDialog setCloseVisible(boolean display) {
        if (display) {
            closeButton.setVisibility(View.VISIBLE);
            // The listener is set only when shown. Hiding keeps any earlier listener, but the view
            // is gone.
            closeButton.setOnClickListener(this::onCloseClicked);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        return this;
    }


    /**
     * 返回弹窗的显示状态
     *
     * @return true：显示中 false：未显示或弹窗未创建
     */
    public boolean isShowing() {
        // False before the first show as well as after a dismiss.
        return dialog != null ? dialog.isShowing() : false;
    }

    /**
     * 展示弹窗
     */
    public SelectedAccountDialog show() {
        try {
            // The first call creates the AlertDialog from the builder. Later calls show that same
            // dialog again, since its content view can belong to only one dialog.
            if (dialog == null) {
                dialog = builder.create();
                // Background is set once, when the dialog is first created.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.lilith_sdk_dialog_border);//设置弹窗边框背景
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
