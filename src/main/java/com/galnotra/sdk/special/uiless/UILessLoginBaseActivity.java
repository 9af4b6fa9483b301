/*
 * Base for the dialog-style login pages: it inflates the orientation-specific login layout, binds
 * the shared views and routes their clicks to empty hook methods that subclasses override. The
 * session id from the intent is kept and passed on when the page jumps to the user-info screen.
 * Any change in the account field resets the page to its first step through updateNextButtonState
 * and then calls onInputChanged. The third-party list is filled from LoginMethodProvider and sized
 * to show every row; its divider is hidden when there are no methods or showThirdPartyList returns
 * false.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.listener.SingleItemClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.LoginTypeAdapter;
import com.galnotra.sdk.LoginMethodProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as click, item-click and text listener for its own views; clicks arrive through
 * SingleClickListener and SingleItemClickListener wrappers.
 */
@NotifyLifeCycle
public class UILessLoginBaseActivity extends BaseDialogActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    public static final String logTag = "UILessLoginBaseActivity";

    /**
     * 标题
     */
    public TextView tvTitle;
    /**
     * 中间显示的标题，有些界面有，有些界面不显示
     */
    public TextView tvContext;
    /**
     * 标题左右两边的图标，根据不同的界面，显示不同的图标以及执行不同的动作
     */
    public ImageView ivLeft, ivRight;
    /**
     * 账号输入框
     */
    public EditText etAccount;
    /**
     * 密码输入框
     */
    public EditText etPwd;
    /**
     * 密码栏，用于控制显示
     */
    public LinearLayout llPwd;
    /**
     * 密码显示隐藏
     */
    public RelativeLayout rlPwdSee;
    /**
     * 密码可见
     */
    public TextView tvSee;
    /**
     * 下一步按钮，根据不同的界面动态修改
     */
    public Button btnNext;
    /**
     * 切换账号
     */
    public Button btnSwitch;
    /**
     * 验证码登录和忘记密码栏
     */
    public RelativeLayout rlCodeForget;
    /**
     * 邮箱验证码登录
     */
    public TextView tvCode;
    /**
     * 忘记密码
     */
    public TextView tvForget;
    /**
     * 清除按钮
     */
    public ImageView ivClear;
    /**
     * 第三方分割界面
     */
    public LinearLayout llDivide;

    /**
     * Read from the "session_id" extra, -1 when absent, and forwarded unchanged to
     * UILessUserInfoActivity.
     */
    public int sessionId;
    public BaseLoginStrategy loginStrategy;
    /**
     * Adapter over LoginMethodProvider's methods, built once in onCreate.
     */
    public LoginTypeAdapter thirdPartyAdapter;
    public boolean passwordVisible = false;
    public Map<String, String> extraParams = new HashMap<String, String>();

    /**
     * Writes to the title view bound in onCreate, so it must not run before onCreate has.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            sessionId = intent.getIntExtra("session_id", -1);
        }

        // Layout and locked orientation follow the orientation at creation; both layouts must hold
        // the ids bound below, although llDivide alone is null-checked.
        if(this.isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_login_landscape);
            this.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_login_portrait);
            this.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        tvTitle = this.findViewById(R.id.tv_common_title_context);
        tvContext = this.findViewById(R.id.tv_lilith_park_abroad_login_context);

        ivLeft = this.findViewById(R.id.iv_common_title_left_btn);
        ivRight = this.findViewById(R.id.iv_common_title_right_btn);
        etAccount = this.findViewById(R.id.et_lilith_park_abroad_common_login_email);

        llPwd = this.findViewById(R.id.ll_lilith_park_abroad_common_login_pwd);
        etPwd = this.findViewById(R.id.et_lilith_park_abroad_common_login_pwd);
        rlPwdSee = this.findViewById(R.id.rl_lilith_park_abroad_common_login_see);
        tvSee = this.findViewById(R.id.icon_see);

        btnNext = this.findViewById(R.id.btn_lilith_park_abroad_login_next);
        btnSwitch = this.findViewById(R.id.btn_lilith_park_abroad_login_switch);
        rlCodeForget = this.findViewById(R.id.ll_lilith_park_abroad_login_code_forget);
        tvCode = this.findViewById(R.id.tv_lilith_park_abroad_login_code);
        tvForget = this.findViewById(R.id.tv_lilith_park_abroad_login_forget);
        ivClear = this.findViewById(R.id.iv_lilith_park_abroad_account_clear);
        llDivide = findViewById(R.id.ll_lilith_park_abroad_login_divide);

        // The divider hides when there are no login methods or the subclass opts out of the list;
        // the list itself is still populated below.
        if (LoginMethodProvider.getLoginMethods(this).size() == 0 || !showThirdPartyList()) {
            if (llDivide != null) {
                llDivide.setVisibility(View.GONE);
            }
        }

        ListView listView = findViewById(R.id.list_lilith_park_abroad_login_third);
        thirdPartyAdapter = new LoginTypeAdapter(this, LoginMethodProvider.getLoginMethods(this));
        listView.setAdapter(thirdPartyAdapter);
        // Runs after setAdapter because the height is computed from the adapter's rows.
        setListViewHeightToContent(listView);
        listView.setOnItemClickListener(new SingleItemClickListener(this));

        ivLeft.setOnClickListener(new SingleClickListener(this));
        ivRight.setOnClickListener(new SingleClickListener(this));
        btnNext.setOnClickListener(new SingleClickListener(this));
        btnSwitch.setOnClickListener(new SingleClickListener(this));
        rlPwdSee.setOnClickListener(new SingleClickListener(this));
        tvCode.setOnClickListener(new SingleClickListener(this));
        tvForget.setOnClickListener(new SingleClickListener(this));
        ivClear.setOnClickListener(new SingleClickListener(this));

        // Only the account field is watched; password edits never reach afterTextChanged.
        etAccount.addTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses any loading indicator still showing when the page returns to the front, for
        // example after another activity closes.
        hideLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isCancelableOnBackPress() {
        return true;
    }

    /**
     * Measures each row with measure(0, 0), which is UNSPECIFIED for both sides, and sets the
     * ListView height to the rows plus the gaps between them, so the list is exactly as tall as
     * its content. Three 48 px rows with a 2 px divider give 144 + 2 × 2 = 148 px. An empty
     * adapter gives 0, and Math.max keeps the divider count from going negative.
     */
    private void setListViewHeightToContent(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the layout height is left unchanged.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;

        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each id forwards to an overridable hook, except the eye toggle and clear button, which
        // are handled here.
        if (id == R.id.btn_lilith_park_abroad_login_next) {
            onNextClick();
        } else if (id == R.id.iv_common_title_right_btn) {
            onRightButtonClick();
        } else if (id == R.id.iv_common_title_left_btn) {
            onBackClick();
        } else if (id == R.id.btn_lilith_park_abroad_login_switch) {
            onSwitchClick();
        } else if (id == R.id.rl_lilith_park_abroad_common_login_see) {
            setPasswordVisible(!this.passwordVisible);
        } else if (id == R.id.tv_lilith_park_abroad_login_code) {
            onCodeLoginClick();
        } else if (id == R.id.tv_lilith_park_abroad_login_forget) {
            onForgetClick();
        } else if (id == R.id.iv_lilith_park_abroad_account_clear) {
            // Clearing the text also fires afterTextChanged, which makes the same two calls.
            etAccount.setText("");
            updateNextButtonState();
            onInputChanged();
        }
    }

    /**
     * 重置下一步按钮和清除按钮，并隐藏密码栏
     */
    public void updateNextButtonState() {
        // Tag and label return the button to its "next" state. The button is enabled, and the
        // clear icon shown, only for a non-empty account.
        btnNext.setTag("next");
        btnNext.setText(getString(R.string.lilith_sdk_new_next));
        btnNext.setEnabled(!TextUtils.isEmpty(etAccount.getText().toString()));
        ivClear.setVisibility(TextUtils.isEmpty(etAccount.getText().toString())?View.GONE:View.VISIBLE);

        // Any account change also wipes the typed password and hides the password and code/forget
        // rows, so a step that revealed them must show them again. This is skipped when either row
        // is missing from the layout.
        if (llPwd != null && rlCodeForget != null) {
            etPwd.setText("");
            llPwd.setVisibility(View.GONE);
            rlCodeForget.setVisibility(View.GONE);
        }
    }

    /**
     * These hooks are empty by default; subclasses supply the actions.
     */
    public void onRightButtonClick() {

    }

    public void onBackClick() {

    }

    public void onSwitchClick() {

    }

    /**
     * 输入框密码控件，切换显示
     *
     * @param isVisible
     */
    private void setPasswordVisible(boolean isVisible) {
        // Read before the input type changes so the text can be restored.
        String password = etPwd.getText().toString();

        if(isVisible) {
            tvSee.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            tvSee.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        this.passwordVisible = isVisible;

        // Re-setting the text and moving the selection to its end keeps the caret after the last
        // character once the input type switches.
        if(!password.isEmpty()) {
            etPwd.setText(password);
            etPwd.setSelection(password.length());
        }
    }

    /**
     * 验证码登录
     */
    public void onCodeLoginClick() {

    }

    /**
     * 忘记密码
     */
    public void onForgetClick() {

    }

    /**
     * 下一步
     */
    /**
     * Whether this page binds a login to the current user instead of logging in.
     */
    public boolean isBindPage() {
        return false;
    }

    /**
     * Whether this page lists the third-party logins.
     */
    public boolean showThirdPartyList() {
        return true;
    }

    public void onNextClick() {

    }

    /**
     * Action types 3, 10 and 1 leave the page as it is. For any other value, a current user whose
     * info reports a binding is sent to the user-info page and this page closes.
     */
    public void initViewForAction(int mActionType) {
        Log.d(logTag, "initView: mActionType = " + mActionType);

        if (mActionType == 3 || mActionType == 10 || mActionType == 1) {
            // 不处理
        }else{
            // Manager 0 is cast to UserSession to read the current user; a null user keeps the
            // page open.
            User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
            if (user != null && user.userInfo.aboradHasBindAnyOne()) {
                // 进入用户中心
                navigateToUserInfo();
            }
        }
    }

    private void navigateToUserInfo() {
        Intent intent = new Intent(this, UILessUserInfoActivity.class);
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
        // Finishing removes this page from the back stack, so going back from user info does not
        // return here.
        finish();
    }

    /**
     * 输入框改变，回调
     */
    public void onInputChanged(){

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Resets first, so onInputChanged overrides see the page in its next-step state.
        this.updateNextButtonState();
        this.onInputChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
