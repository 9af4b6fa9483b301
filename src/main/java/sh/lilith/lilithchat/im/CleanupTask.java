/*
 * Runs in the background once an upload is accepted and records the uploaded message's image URL
 * through ChatImageDao.
 */
package sh.lilith.lilithchat.im;

import sh.lilith.lilithchat.common.db.ChatImageDao;

class CleanupTask implements Runnable {
    final UploadResultCallback resultCallback;

    CleanupTask(UploadResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        ChatImageDao.updateImageUrl(this.resultCallback.uploadCallback.message);
    }
}
