/*
 * Shows a "more" menu with rows for resetting login, opening customer service to close the
 * account, changing or setting a password, and listing locally stored accounts. onCreate picks a
 * layout for the current orientation and wires the rows. It then reads the session user and hides
 * rows based on the bound email, the password state and a feature flag. onClick sends each tap, by
 * view id, either to a new activity or to the customer service page. The user captured in onCreate
 * is the only state shared between setup and the click handler.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkFlagType;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.activity.LocalAccountsActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;

import org.json.JSONObject;

@NotifyLifeCycle
public class UILessMoreFunctionActivity extends BaseDialogActivity implements View.OnClickListener {
    /**
     * Captured at the end of onCreate from session manager 0; the change-password branch of
     * onClick dereferences its userInfo, so that branch depends on the null guard at the top of
     * onClick.
     */
    public User user;

    @Override
    public boolean isNeedNavigationBar() {
        return true;
    }

    @Override
    public boolean isNeedStatusBar() {
        return true;
    }

    /**
     * Closes the screen, the same effect as the title back arrow and onDialogBackPressed.
     */
    public void onBackAction(View view) {
        finish();
    }


    @Override
    public void onClick(View v) {
        // user is set only in onCreate from the session. While it is null, every tap here is
        // ignored except the title back arrow and the local accounts row.
        int id = v.getId();
        if (user == null && id != R.id.iv_common_title_left_btn
                && id != R.id.tv_lilith_park_local_accounts) {
            return;
        }
        if (id == R.id.tv_lilith_park_more_reset) {
            navigateToResetLogin();
        } else if (id == R.id.tv_lilith_park_more_unregister) {
            // Payload sent to the customer service page is {"source":2,"action":"close_account"}.
            // Any exception from building it or from the SDK call is printed and swallowed, so the
            // tap then does nothing else.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("source", 2);
                jsonObject.put("action", "close_account");
                LilithSDK.getInstance().showCustomerServicePage(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.tv_lilith_park_more_change_pwd) {
            Intent intent;
            // The target screen follows the same hasPass check that chose this row's label in
            // onCreate. The row is visible only when the bound email is non-empty, so the
            // "account" extra carries that email.
            if (user.userInfo.isHasPass()) {
                intent = new Intent(this, UILessChangePassActivity.class);
            } else {
                intent = new Intent(this, UILessSetPasswordsActivity.class);
            }
            intent.putExtra("account", user.userInfo.getBindEmail());
            startActivity(intent);
        } else if (id == R.id.iv_common_title_left_btn) {
            finish();
        } else if (id == R.id.tv_lilith_park_local_accounts) {
            Intent intent = new Intent(this, LocalAccountsActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int orientation;
        // The layout is chosen from the current orientation, and setScreenOrientation then holds
        // the screen in that orientation.
        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_more_landscape);
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_more_portrait);
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        setScreenOrientation(orientation);
        TextView tvTitle = findViewById(R.id.tv_common_title_context);
        ImageView ivLeft = findViewById(R.id.iv_common_title_left_btn);
        tvTitle.setText(getString(R.string.lilith_sdk_new_more));
        ivLeft.setVisibility(View.VISIBLE);

        ivLeft.setOnClickListener(this);
        TextView resetBtn = findViewById(R.id.tv_lilith_park_more_reset);
        TextView unregisterBtn = findViewById(R.id.tv_lilith_park_more_unregister);

        TextView changePassword = findViewById(R.id.tv_lilith_park_more_change_pwd);
        TextView localAccountsBtn = findViewById(R.id.tv_lilith_park_local_accounts);

        // Each row's click goes through a SingleClickListener built around this activity rather
        // than the activity itself.
        resetBtn.setOnClickListener(new SingleClickListener(this));
        unregisterBtn.setOnClickListener(new SingleClickListener(this));
        changePassword.setOnClickListener(new SingleClickListener(this));
        // The local accounts row appears only when AccountManager holds at least one account;
        // otherwise it is GONE and gets no listener here.
        if (AccountManager.INSTANCE.getAccounts().size() == 0) {
            localAccountsBtn.setVisibility(View.GONE);
        } else {
            localAccountsBtn.setVisibility(View.VISIBLE);
            localAccountsBtn.setOnClickListener(new SingleClickListener(this));
        }

        // Returning early leaves the reset and change-password rows at their layout-default
        // visibility and skips the cancel-account feature flag check.
        user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user == null) {
            return;
        }
        // With no bound email, both the reset and the password rows are hidden. With one, the
        // password row reads "change" when a password exists and "set" otherwise.
        if (TextUtils.isEmpty(user.userInfo.getBindEmail())) {
            resetBtn.setVisibility(View.GONE);
            changePassword.setVisibility(View.GONE);
        } else {
            changePassword.setVisibility(View.VISIBLE);
            if (user.userInfo.isHasPass()) {
                changePassword.setText(getString(R.string.lilith_sdk_new_change_pass));
            } else {
                changePassword.setText(getString(R.string.lilith_sdk_new_set_pass));
            }
        }

        // This feature flag hides the unregister row; when it is off, the row keeps its layout
        // visibility.
        if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_HIDE_CANCEL_ACCOUNT)) {
            unregisterBtn.setVisibility(View.GONE);
        }

        // Reached only with a non-null user; gives the local accounts row a new
        // SingleClickListener whether or not the row is visible.
        localAccountsBtn.setOnClickListener(new SingleClickListener(this));
    }

    /**
     * The system back press inside the dialog closes the screen like the back arrow.
     */
    @Override
    public void onDialogBackPressed() {
        finish();
    }

    private void navigateToResetLogin() {
        Intent intent = new Intent(UILessMoreFunctionActivity.this, UILessResetLoginActivity.class);
        startActivity(intent);
    }
}
