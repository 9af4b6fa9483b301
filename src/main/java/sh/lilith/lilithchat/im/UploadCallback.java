/*
 * Handles the end of an image upload. A failure marks the message failed. A missing URL or one
 * over 500 characters also fails it. Otherwise the file's MD5 and the URL go to PicUploadChecker,
 * whose UploadResultCallback continues the send.
 */
package sh.lilith.lilithchat.im;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.PicUploadChecker;
import sh.lilith.lilithchat.pojo.ChatMessage;

class UploadCallback implements sh.lilith.lilithchat.upload.UploadCallback {
    final ChatMessageBroker broker;
    final ChatMessage message;
    final File tempFile;
    final File uploadFile;

    UploadCallback(ChatMessageBroker broker, ChatMessage message, File uploadFile, File tempFile) {
        this.broker = broker;
        this.message = message;
        this.uploadFile = uploadFile;
        this.tempFile = tempFile;
    }

    @Override // sh.lilith.lilithchat.upload.UploadCallback
    public void onComplete(boolean ok, String s) {
        if (!ok) {
            this.broker.markMessageFailed(this.message);
            // The upload file is deleted only when it differs from the temp file and ends in
            // .imgcap.
            if (!(this.uploadFile == this.tempFile || !this.uploadFile.getPath().endsWith(".imgcap"))) {
                this.uploadFile.delete();
            }
        } else if (TextUtils.isEmpty(s) || s.length() > 500) {
            Logger.error("uploadedUrl too long, %d, %s", Integer.valueOf(s == null ? 0 : s.length()), s);
            this.broker.markMessageFailed(this.message);
        } else {
            String md5 = null;
            try {
                // If the MD5 cannot be computed, it stays null and is sent as an empty string.
                md5 = AppUtils2.computeFileMd5(this.uploadFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            PicUploadChecker.checkUploadPic(s, md5 == null ? "" : md5, new UploadResultCallback(this, s));
        }
    }
}
