/*
 * Stand-in for Steam's sign-in page as the SDK's browser page shows it (Steam can't be had here).
 * The page the account server hands out (extra_url) is Steam's OpenID login with the game's
 * return address (openid.return_to); the stand-in signs in its one player, a Steam id made once
 * per install and kept in the app's preferences, without contacting Steam, and goes on to the
 * return address as the signed-in page would. When that address has the path the caller waits
 * for ("path"), the account server's answer there is handed back as "steam_response"
 * (RESULT_OK); anything else, or no answer, ends as RESULT_CANCELED.
 */
package com.galnotra.sdk.base.strategy.login.steam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SteamBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra("extra_url");
        String path = getIntent().getStringExtra("path");
        String returnTo = page == null ? null : Uri.parse(page).getQueryParameter("openid.return_to");
        if (returnTo == null || path == null || !path.equals(Uri.parse(returnTo).getPath())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String identity = "https://steamcommunity.com/openid/id/" + steamId();
        String signedIn = Uri.parse(returnTo).buildUpon()
                .appendQueryParameter("openid.mode", "id_res")
                .appendQueryParameter("openid.claimed_id", identity)
                .appendQueryParameter("openid.identity", identity)
                .build().toString();
        new Thread(() -> {
            String response = load(signedIn);
            runOnUiThread(() -> {
                if (response == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("steam_response", response));
                }
                finish();
            });
        }).start();
    }

    private String steamId() {
        SharedPreferences prefs = getSharedPreferences("steam_stand_in", MODE_PRIVATE);
        String id = prefs.getString("steam_id", null);
        if (id == null) {
            id = String.valueOf(76561197960265728L + (new SecureRandom().nextInt() & 0x7fffffff));
            prefs.edit().putString("steam_id", id).apply();
        }
        return id;
    }

    private static String load(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return connection.getResponseCode() == 200 ? body.toString(StandardCharsets.UTF_8.name()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
