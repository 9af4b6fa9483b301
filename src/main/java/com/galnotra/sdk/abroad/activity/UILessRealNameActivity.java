/*
 * Builds the identity request for this screen from eight text fields and sends it to
 * IdentifyManager.identifyAbroad. Each field's text is read in a fixed order and trimmed, and the
 * values are passed by position into AbroadIdentifyParams. On success the screen sets RESULT_OK
 * and closes. On failure it shows a toast and stays open, so the user can edit the fields and
 * submit again.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnotra.sdk.IdentifyManager;
import com.galnotra.sdk.R;
import com.galnotra.sdk.compliance.identify.bean.AbroadIdentifyParams;
import com.galnotra.sdk.compliance.identify.interfaces.IdentifyCallback;

/**
 * Real-name screen of the account info page (Vietnam): the entered details go to
 * IdentifyManager.identifyAbroad; on success the screen closes with RESULT_OK.
 */
public class UILessRealNameActivity extends Activity {

    /**
     * Order matters: submit passes the values by position to AbroadIdentifyParams, so each id's
     * index is the constructor argument it fills. Adding or reordering ids must match that
     * constructor.
     */
    private static final int[] FIELDS = {R.id.et_lilith_sdk_rn_name, R.id.et_lilith_sdk_rn_birth,
            R.id.et_lilith_sdk_rn_id_number, R.id.et_lilith_sdk_rn_sex, R.id.et_lilith_sdk_rn_id_place,
            R.id.et_lilith_sdk_rn_id_date, R.id.et_lilith_sdk_rn_email, R.id.et_lilith_sdk_rn_phone};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_uiless_real_name);
        findViewById(R.id.btn_lilith_sdk_rn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Trimming turns a blank or whitespace-only field into an empty string. Nothing is checked
        // before the request is sent.
        String[] v = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            v[i] = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
        }
        AbroadIdentifyParams params = new AbroadIdentifyParams(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
        IdentifyManager.INSTANCE.identifyAbroad(this, params, new IdentifyCallback() {
            @Override
            public void onSuccess() {
                // The result is set before finish so that the screen which started this one
                // receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // A null message falls back to the code, so errCode 1001 with no message shows
                // "1001". The screen is not closed.
                Toast.makeText(UILessRealNameActivity.this, errMsg != null ? errMsg : String.valueOf(errCode), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
