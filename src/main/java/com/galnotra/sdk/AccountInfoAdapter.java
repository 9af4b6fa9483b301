/*
 * Binds a list of AccountItem entries to rows showing a provider name, an icon found by drawable
 * name, and the current user's link status for that login type. getView reads each item and asks
 * getLoginStatusText for the status, which comes from the SDK user session. Rows with no status
 * text show a blue bind prompt and stay enabled. Rows with status text show it in the row's
 * original text color and are disabled. The original nickname color is saved on the view when it
 * is first inflated, so recycled rows can restore it.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.ArrayList;

/**
 * items is a raw list. Each entry is cast to AccountItem in getView, so any other element type
 * throws there.
 */
public class AccountInfoAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList items;

    /**
     * Keeps the caller's list itself, not a copy; a null list makes the adapter report zero rows.
     */
    public AccountInfoAdapter(Activity activity, ArrayList items){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.lilith_sdk_account_info_item, null);
            TextView inflatedNickname = (TextView) convertView.findViewById(R.id.lilith_sdk_account_item_nickname);
            // Saves the layout's default nickname colors under an id-keyed tag. This happens only
            // on inflation, so a recycled row that was turned blue still holds the untouched
            // original.
            inflatedNickname.setTag(R.id.lilith_sdk_account_item_nickname, inflatedNickname.getTextColors());
        }

        ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) convertView.findViewById(R.id.lilith_sdk_account_item_icon);
        holder.nameView = (TextView) convertView.findViewById(R.id.lilith_sdk_account_item_name);
        holder.nicknameView = (TextView) convertView.findViewById(R.id.lilith_sdk_account_item_nickname);

        AccountItem item = (AccountItem) getItem(position);
        if(item != null) {
            holder.nameView.setText(item.getProvider());

            // getIdentifier returns 0 when no drawable has the spKey name, and setImageResource(0)
            // then shows no image.
            int iconId = activity.getResources().getIdentifier(item.getSpKey(),"drawable", activity.getPackageName());
            holder.iconView.setImageResource(iconId);

            String loginStatusText = getLoginStatusText(item.getLoginType());

            if (loginStatusText.isEmpty()) {
                holder.nicknameView.setText(R.string.lilith_park_sdk_uiless_bind_context);
                holder.nicknameView.setTextColor(activity.getResources().getColor(R.color.lilith_sdk_font_content_blue));
                convertView.setEnabled(true);
            } else {
                holder.nicknameView.setText(loginStatusText);
                holder.nicknameView.setTextColor((ColorStateList) holder.nicknameView.getTag(R.id.lilith_sdk_account_item_nickname));
                convertView.setEnabled(false);
            }
            // Play Games rows always show the status text. With no status, this replaces the bind
            // prompt with empty text while the row stays blue and enabled.
            if(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN.getLoginType() == item.getLoginType()) {
                holder.nicknameView.setText(loginStatusText);
            }

            // The row's plain tag holds the login type as an Integer; the nickname's saved colors
            // live under the separate id-keyed tag.
            convertView.setTag(item.getLoginType());
        }
        return convertView;
    }


    /**
     * Returns "" when the session has no user or the type is not bound, and the linked label when
     * it is bound. For a bound Play Games type with a non-empty stored name, it returns that name
     * instead.
     */
    private String getLoginStatusText(int loginType) {
        String loginStatusText = "";

        UserSession session = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = session.getUser();
        if (user == null) {
            return loginStatusText;
        }
        UserInfo userInfo = user.userInfo;
        LoginType type = LoginType.parseValue(loginType, -1);
        if (userInfo.getBoundLoginTypes().contains(type)) {
            loginStatusText = activity.getResources().getString(R.string.lilith_sdk_sp_uiless_swith_or_link_linked_label);
        }

        // Google Play Game Service 账号获取游戏内昵称
        if (type == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN
                && userInfo.getBoundLoginTypes().contains(type)
                && !TextUtils.isEmpty(userInfo.getBindPGSName())) {
            loginStatusText = userInfo.getBindPGSName();
        }

        return loginStatusText;
    }

    public static class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView nicknameView;
    }
}
