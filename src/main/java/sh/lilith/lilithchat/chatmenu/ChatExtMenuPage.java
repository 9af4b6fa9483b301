/*
 * Shows a grid of chat extension actions (album and camera) and turns a tap into a runtime
 * permission request through a PermissionHost.PermissionRequester that calls back into this page.
 * If storage is granted, ImagePickerActivity is launched; if the camera is granted, the containing
 * ChatPage opens the camera. A denial shows an indefinite Snackbar whose action sends the user to
 * the app settings. The requester is registered in onShow and unregistered in onUncover, so
 * permission results reach this page only while it is shown.
 */
package sh.lilith.lilithchat.chatmenu;

import android.Manifest;
import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.ContainerPage;
import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.lib.util.AppUtils2;

@PageLayoutName("lilithchat_sdk_page_chat_ex_menu")
public class ChatExtMenuPage extends InnerPage implements AdapterView.OnItemClickListener, PermissionHost {

    /**
     * The view is injected with this page as its item-click listener, so taps arrive in
     * onItemClick.
     */
    @InjectViewByName(value = "lilithchat_sdk_gridView", listenerTypes = AdapterView.OnItemClickListener.class)
    private GridView gridView;

    /**
     * Wraps this page as its PermissionHost; every permission request and every settings jump in
     * this class goes through it.
     */
    private PermissionHost.PermissionRequester chatActions;

    public ChatExtMenuPage(ViewWrapper viewWrapper) {
        super(viewWrapper);
        // setupItems uses gridView, so it relies on the injected view being in place once super
        // returns; chatActions is created next and is first used only after a tap.
        setupItems();
        chatActions=new PermissionHost.PermissionRequester(this);
    }


    @Override
    public Activity getOwnerActivity() {
        // The page context is the hosting Activity itself, and it is handed out as the owner.
        return getContext();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are matched by their localized label rather than by position, so each label
        // compared here must come from the same string resource used in setupItems.
        String label = ((MenuItem2)parent.getAdapter().getItem(position)).label;

        if (label.equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera))) {
            // Code 1002 is the camera code; onRequestPermissionsResult and onShowRationalDialog
            // branch on the same value.
            chatActions.requestPermissions(1002, new String[]{Manifest.permission.CAMERA});

        } else if (label.equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_album))) {
            // Code 1001 pairs storage access with the album item; the permission name comes from
            // AppUtils2.getStoragePermission().
            chatActions.requestPermissions(1001, new String[]{AppUtils2.getStoragePermission()});

        } else if (label.equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_business_card))) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean shouldShowRationale, boolean enableOnNeverAskAgain) {
        // Only the first grant result is checked, since each request here asks for one permission;
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        if(requestCode == 1001){
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
                ImagePickerActivity.start(getContext(), 1,  ImagePickerActivity.Mode.IMAGE_PICKER);
            } else if (grantResults.length > 0 && grantResults[0] == -1) {
                // For the album, a denial with shouldShowRationale false ends silently; the camera
                // branch below shows its Snackbar in either case.
                if(!shouldShowRationale){
                    return;
                }
                // The rationale text comes from onShowRationalDialog with the same request code,
                // so 1001 yields the storage explanation.
                String rationalRes= onShowRationalDialog(requestCode,null);
                // LENGTH_INDEFINITE keeps the bar up until the user acts or it is dismissed; its
                // action opens settings with code 1003.
                Snackbar snackbar=Snackbar.make(
                        getView(),
                        rationalRes,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                            public void onClick(View v) {
                                chatActions.openSettings(1003);
                            }
                        }).setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                snackbar.show();

            }
        }else if(requestCode == 1002){
            // The camera is opened by the container, so this page must be hosted inside a ChatPage
            // or the cast below fails.
            if (grantResults.length > 0 && grantResults[0] == 0){
                ((ChatPage)getInnerPageContainer()).openCamera();
            } else if(grantResults.length > 0 && grantResults[0] == -1){
                String rationalRes= onShowRationalDialog(requestCode,null);
                Snackbar snackbar = Snackbar.make(
                        getView(),
                        rationalRes,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                            public void onClick(View v) {
                                // The camera's settings jump uses 1004, distinct from the album's
                                // 1003.
                                chatActions.openSettings(1004);
                            }
                        }).setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                snackbar.show();
            }
        }

    }

    @Override
    public void onShow() {
        super.onShow();
        // This runs on every show, matching the unregister in onUncover.
        this.chatActions.register();
    }

    @Override
    public String onShowRationalDialog(int i, String[] strings) {
        // Returns the explanation for 1001 or 1002; any other code gives null.
        if(i==1001){
            return AppUtils2.getPermissionExplainText();
        }else if(i==1002){
            return getContext().getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
        }
        return null;
    }

    @Override
    public void onUncover(Object arg) {
        super.onUncover(arg);
        // With a non-null argument the container also drops this inner page; the requester is
        // unregistered in both cases.
        if (arg != null) {
            ((ContainerPage) getInnerPageContainer()).unsetInnerPage();
        }
        this.chatActions.unregister();
    }

    private void setupItems() {
        List<MenuItem2> items = new ArrayList<>();

        items.add(new MenuItem2(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_album), R.drawable.lilithchat_sdk_btn_chat_page_ext_menu_photo_selector));
        items.add(new MenuItem2(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera), R.drawable.lilithchat_sdk_btn_chat_page_ext_menu_camera_selector));

        // Gravity changes only when the grid holds more than four entries.
        if (items.size() > 4) {
            gridView.setGravity(Gravity.CENTER);
        }

        MenuAdapter adapter = new MenuAdapter(items);
        gridView.setAdapter(adapter);
    }

    /**
     * Backs the grid with the list passed in; the initial empty list is replaced in the
     * constructor.
     */
    class MenuAdapter extends BaseAdapter {
        List<MenuItem2> items = new ArrayList<>(4);

        MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuItem2 getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // All ids are 0; the click handler identifies items by label, not by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MenuItem2 item = getItem(i);
            // Styling is applied only when a new TextView is created and recycled views keep it,
            // while text and icon are rebound on every call so a reused view shows its new item.
            if (view == null) {
                view = new TextView(getContext());
                TextView textView = ((TextView) view);
                textView.setTextColor(getContext().getResources().getColor(R.color.lilithchat_sdk_color_66));
                // The size is read as a pixel dimension and set in px units, so dp scaling happens
                // once, in the resource lookup.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                        .getDimensionPixelSize(R.dimen.lilithchat_sdk_text_size_14dp));
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                // These padding values are raw pixels, not dp.
                textView.setCompoundDrawablePadding(8);
                view.setPadding(10, 18, 10, 18);
            }

            TextView textView = ((TextView) view);
            textView.setText(item.label);
            // The icon is placed above the label as the top compound drawable, at its intrinsic
            // size.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(item.iconRes), null, null);

            return view;
        }
    }

    /**
     * The label doubles as the item's identity in onItemClick; iconRes is a drawable resource id.
     */
    class MenuItem2 {
        String label;
        int iconRes;
        MenuItem2(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }
    }
}
