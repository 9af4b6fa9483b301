/*
 * Shows the accounts saved on the device as a plain vertical list. A RecyclerView built in code
 * becomes the whole content view, and it is filled from AccountManager.getAccounts through
 * LocalAccountAdapter.
 */
package com.galnotra.sdk.base.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.LocalAccountAdapter;

/**
 * The accounts that logged in on this device (More screen), newest first.
 */
public class LocalAccountsActivity extends BaseDialogActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new LocalAccountAdapter(this, AccountManager.getAccounts(), false));
        setContentView(list);
    }
}
