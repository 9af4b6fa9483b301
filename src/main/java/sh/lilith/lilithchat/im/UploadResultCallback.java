/*
 * Completes an accepted upload. It writes the URL into the message content, announces the change,
 * stores the message with ThumbnailCacheCallback to send it, and queues CleanupTask; a rejected
 * image marks the message failed.
 */
package sh.lilith.lilithchat.im;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.lib.util.PicUploadChecker;
import sh.lilith.lilithchat.im.message.Message2.MessageType;

class UploadResultCallback implements PicUploadChecker.ResultCallback2 {
    final UploadCallback uploadCallback;
    final String url;

    UploadResultCallback(UploadCallback uploadCallback, String url) {
        this.uploadCallback = uploadCallback;
        this.url = url;
    }

    @Override // sh.lilith.lilithchat.lib.util.PicUploadChecker.ResultCallback2
    public void onResult(boolean rejected) {
        // A rejected image leaves the content unchanged.
        if (rejected) {
            this.uploadCallback.broker.markMessageFailed(this.uploadCallback.message);
            return;
        }
        UploadCallback uploadCallback = this.uploadCallback;
        // The content is set first, so the posted event, the stored message and the cleanup all
        // see the URL.
        uploadCallback.message.content = this.url;
        this.uploadCallback.broker.messageDispatcher.post(MessageType.MSG_CONTENT_UPDATED, this.uploadCallback.message);
        this.uploadCallback.broker.storageWriter.updateMessage(this.uploadCallback.message, new ThumbnailCacheCallback(this));
        // Nothing here orders this task against the storage update's callback.
        BackgroundExecutor.execute(new CleanupTask(this));
    }
}
