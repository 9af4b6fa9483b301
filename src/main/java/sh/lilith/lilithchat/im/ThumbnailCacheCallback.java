/*
 * Runs after an uploaded image message is stored with its new URL. For non-GIF images it caches a
 * 240 thumbnail under the URL and deletes the .imgcap capture files. It then sends the message
 * through the broker.
 */
package sh.lilith.lilithchat.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageWriter;
import sh.lilith.lilithchat.lib.util.BitmapUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.b.image.BitmapHelper;

class ThumbnailCacheCallback implements ChatMessageStorageWriter.MessageCallback {
    final UploadResultCallback resultCallback;

    @Override // sh.lilith.lilithchat.im.storage.ChatMessageStorageWriter.MessageCallback
    public void onMessage(ChatMessage chatMessage) {
        Bitmap bitmap;
        // A null message means nothing happens: no caching, no file deletion and no send.
        if (chatMessage != null) {
            // GIF URLs, matched case-insensitively, skip the thumbnail, as does a file that fails
            // to decode.
            if (!this.resultCallback.url.toLowerCase().endsWith(".gif") && (bitmap = BitmapFactory.decodeFile(this.resultCallback.uploadCallback.uploadFile.getAbsolutePath())) != null) {
                Bitmap thumb = BitmapUtils.scale(bitmap, 240, true);
                // The thumbnail is cached only when scale returned a different bitmap.
                if (thumb != bitmap) {
                    BitmapHelper.putBitmap(this.resultCallback.url + "", thumb);
                }
            }
            // The temp file is deleted only when it is a distinct file ending in .imgcap.
            if (this.resultCallback.uploadCallback.tempFile != this.resultCallback.uploadCallback.uploadFile && this.resultCallback.uploadCallback.tempFile.getPath().endsWith(".imgcap")) {
                this.resultCallback.uploadCallback.tempFile.delete();
            }
            if (this.resultCallback.uploadCallback.uploadFile.getPath().endsWith(".imgcap")) {
                this.resultCallback.uploadCallback.uploadFile.delete();
            }
            if (Logger.DEBUG) {
                Logger.debug(">>>>>> uploaded an image: " + this.resultCallback.url);
            }
            // The send happens only after the stored message holds the remote URL.
            this.resultCallback.uploadCallback.broker.sendMessage(chatMessage);
        }
    }

    ThumbnailCacheCallback(UploadResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
