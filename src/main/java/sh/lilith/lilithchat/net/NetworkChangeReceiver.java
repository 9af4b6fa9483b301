/*
 * Broadcast receiver that passes every received intent to NetworkUtils.onNetworkChanged, which
 * re-detects the network and announces its state.
 */
package sh.lilith.lilithchat.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils.onNetworkChanged(context);
    }
}
