package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.UserAgreementServiceImpl;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.compliance.useragreement.UserAgreement;

import java.util.ArrayList;

/**
 * The user agreement to confirm: shows the terms and privacy links; "agree" records the
 * acceptance on this device (what UserAgreementServiceImpl reads) and tells the game
 * TYPE_PROTOCOL_USER_AGREE, "disagree" tells it TYPE_PROTOCOL_USER_NO_AGREE; either is also handed to
 * the SDKObservers' userDoInProtocolView (what ProtocolUI waits for) and closes the screen.
 */
public class ProtocolV2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_protocol_v2);
        UserAgreement agreement = new UserAgreementServiceImpl().getUserAgreement();
        ((TextView) findViewById(R.id.tv_lilith_sdk_protocol_links)).setText(
                agreement.getTermUrl() + "\n" + agreement.getPrivacyUrl());
        findViewById(R.id.btn_lilith_sdk_protocol_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences(Constants.SPConstants.SP_NAME_VERSION_NOTIFY, Context.MODE_PRIVATE).edit()
                        .putBoolean(Constants.SPConstants.SP_KEY_IS_SHOWED_PROTOCOL, true).apply();
                answer(Constants.BroadcastConstants.TYPE_PROTOCOL_USER_AGREE);
            }
        });
        findViewById(R.id.btn_lilith_sdk_protocol_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(Constants.BroadcastConstants.TYPE_PROTOCOL_USER_NO_AGREE);
            }
        });
    }

    private void answer(int type) {
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(this));
        intent.putExtra(Constants.BroadcastConstants.ATTR_TYPE, type);
        SDKRuntime.getInstance().sendBroadcast(intent);
        LilithSDK sdk = LilithSDK.getInstance();
        if (sdk != null) {
            // A copy: an observer (ProtocolUI's) removes itself as it hears the answer.
            for (SDKObserver observer : new ArrayList<>(sdk.sdkObservers.observers)) {
                observer.userDoInProtocolView(type == Constants.BroadcastConstants.TYPE_PROTOCOL_USER_AGREE);
            }
        }
        finish();
    }
}
