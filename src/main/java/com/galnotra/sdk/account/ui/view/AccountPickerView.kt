/*
 * Builds an account selection widget: a header shows the selected saved login user, and clicking
 * it opens a dropdown list of all users. The header view is inflated lazily. Its click toggles a
 * single PopupWindow that is created on first use and cached in popupWindow. Picking a row updates
 * selectedUser and rebinds the header. The popup's dismiss listener restores the header's selected
 * state and arrow, whether the popup closes by a second click, a row pick or dismissPopupWindow.
 */
package com.galnotra.sdk.account.ui.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.ui.view.DividerItemDecoration
import com.galnotra.sdk.base.ui.view.SimpleRecyclerListAdapter
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.util.DateFormatter

class AccountPickerView(
    val context: Context,
    val users: List<AutoLoginUser>
) {
    /**
     * Starts as the first user, or null when users is empty; afterwards only a row click in the
     * dropdown changes it.
     */
    var selectedUser: AutoLoginUser? = users.firstOrNull()
        private set

    private var popupWindow: PopupWindow? = null

    fun dismissPopupWindow() = popupWindow?.dismiss()

    /**
     * Inflated on first access; AccountPicker reads it in its constructor, so the header is bound
     * to the initial selection at that point.
     */
    val view: View by lazy {
        val selectView = View.inflate(context, R.layout.lilith_sdk_account_picker, null)
        val rlSelectAutoUsers: RelativeLayout = selectView.findViewById(R.id.rl_select_auto_users)
        val tvSelectedName: TextView = selectView.findViewById(R.id.tv_selected_name)
        val ivSelectedIcon: ImageView = selectView.findViewById(R.id.iv_selected_icon)
        val ivSelectedArrow: ImageView = selectView.findViewById(R.id.iv_selected_arrow)

        AutoLoginUserDisplay.bindView(selectedUser, ivSelectedIcon, tvSelectedName)

        rlSelectAutoUsers.doOnClick {
            toggleDropdown(users, rlSelectAutoUsers, tvSelectedName, ivSelectedIcon, ivSelectedArrow)
        }
        selectView
    }

    private fun toggleDropdown(
        autoLoginUsers: List<AutoLoginUser>,
        selectedView: View,
        selectedName: TextView,
        selectedIcon: ImageView,
        selectedArrow: ImageView
    ) {
        try {
            // Reuses the cached popup, so these arguments matter only on the first click, when the
            // popup, its width and its initially highlighted row are fixed.
            val pw = popupWindow ?: createPopupWindow(
                anchorView = selectedView,
                arrowView = selectedArrow,
                users = autoLoginUsers,
                selectedUser = selectedUser,
                onUserSelected = { user ->
                    selectedUser = user
                    bind(user, selectedIcon, selectedName)
                },
            ).also {
                popupWindow = it
            }
            // A second click closes the popup, and its dismiss listener resets the header, so only
            // the open branch sets the selected state and the fold arrow here.
            if (pw.isShowing) {
                pw.dismiss()
            } else {
                pw.showAsDropDown(selectedView)
                selectedView.isSelected = true
                selectedArrow.setImageResource(R.drawable.lilith_sdk_dropdown_fold)
            }
        } catch (e: Exception) {
            // Failures while creating or showing the popup are printed and swallowed, so the click
            // then has no further effect.
            e.printStackTrace()
        }

    }

    private fun createPopupWindow(
        anchorView: View,
        arrowView: ImageView,
        users: List<AutoLoginUser>,
        selectedUser: AutoLoginUser?,
        onUserSelected: (AutoLoginUser) -> Unit
    ): PopupWindow {

        val context = anchorView.context
        val dropdownWindow = PopupWindow(context)
        val dropdownContentView =
            View.inflate(context, R.layout.lilith_sdk_account_picker_dropdown, null)

        dropdownContentView.clipToOutline = true
        val recyclerView =
            dropdownContentView.findViewById<RecyclerView>(R.id.rv_selected_auto_users)
        val layoutMangager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val itemDecoration = DividerItemDecoration(
            context,
            layoutMangager.orientation,
            R.drawable.lilith_sdk_account_picker_item_divider
        )
        val adapter = SimpleRecyclerListAdapter(
            R.layout.lilith_sdk_account_picker_item,
            users,
            { viewHolder, item ->

                viewHolder.itemView.isSelected = item.appUid == selectedItemId
                // The row highlight compares against the adapter's selectedItemId, which a click
                // updates before closing, so reopening the cached popup marks the newly chosen
                // user.
                viewHolder.itemView.doOnClick {
                    this@SimpleRecyclerListAdapter.selectedItemId = item.appUid
                    dropdownWindow.dismiss()
                    onUserSelected(item)
                }
                val icon = viewHolder.itemView.findViewById<ImageView>(R.id.loginIcon)
                val title = viewHolder.itemView.findViewById<TextView>(R.id.loginTitle)
                val desc = viewHolder.itemView.findViewById<TextView>(R.id.loginDesc)
                val time = viewHolder.itemView.findViewById<TextView>(R.id.loginTime)
                AutoLoginUserDisplay.bindView(item, icon, title, desc)
                // lastLoginTime is multiplied by 1000, so it is taken as seconds and passed on as
                // milliseconds; for example, 60 becomes 60000.
                time.text = DateFormatter.formatRelative(1000L * item.lastLoginTime)
            }
        )
        // With no selected user this is -1L, so no row is highlighted unless some appUid equals
        // -1.
        adapter.selectedItemId = selectedUser?.appUid ?: -1L
        recyclerView.layoutManager = layoutMangager
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter

        dropdownWindow.contentView = dropdownContentView
        // The width copies the anchor's width at creation time; because the popup is cached, later
        // resizes of the header are not picked up.
        dropdownWindow.width = anchorView.width
        dropdownWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dropdownWindow.setBackgroundDrawable(null)
        dropdownWindow.elevation = 4F
        dropdownWindow.isOutsideTouchable = false
        dropdownWindow.setOnDismissListener {
            anchorView.isSelected = false
            arrowView.setImageResource(R.drawable.lilith_sdk_dropdown_expand)
        }

        return dropdownWindow
    }

    private fun bind(
        autoLoginUser: AutoLoginUser,
        iconView: ImageView,
        nameView: TextView
    ) {
        AutoLoginUserDisplay.bindView(autoLoginUser, iconView, nameView)
    }
}
