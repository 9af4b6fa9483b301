/*
 * Receives the upload outcome: success with the object URL, or failure with an empty URL.
 */
package sh.lilith.lilithchat.upload;

public interface UploadCallback {

    void onComplete(boolean ok, String url);

}
