/*
 * Reads uid and avatar_url from the given JSON and fetches that user's basic info, handing both
 * values to an AvatarFetchCallback that compares against this task's requestTime.
 */
package sh.lilith.lilithchat.im;

import org.json.JSONObject;

import sh.lilith.lilithchat.api.ChatApi;

class AvatarUpdateTask implements Runnable {
    final JSONObject json;
    final long requestTime;

    AvatarUpdateTask(ChatMessageBroker broker, JSONObject json, long requestTime) {
        this.json = json;
        this.requestTime = requestTime;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Missing keys give uid 0 and an empty URL; no check stops the fetch.
        long uid = this.json.optLong("uid");
        String avatarUrl = this.json.optString("avatar_url");
        ChatApi.getUserBasicInfo(uid, false, false, new AvatarFetchCallback(this, avatarUrl, uid));
    }
}
