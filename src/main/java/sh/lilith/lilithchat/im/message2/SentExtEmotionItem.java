/*
 * Shows a sent emotion from an asset pack, named by package_id and img_path in the message's JSON
 * extension. bind first resets the image view, then resolves the item through EmotionManager.
 * Glide loads GIF items from the app's assets; other items are decoded to a bitmap. The message's
 * img_url is loaded instead when decoding returns null or no item is found.
 */
package sh.lilith.lilithchat.im.message2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentExtEmotionItem extends BaseSentMessageItem<SentExtEmotionItem.ExtEmotionHolder> {

    protected static class ExtEmotionHolder extends BaseSentMessageItem.CommonHolder {
        ImageView emotionImage;
    }

    public SentExtEmotionItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_EXT_EMOTION_MESSAGE);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_ext_emotion;
    }

    @Override
    protected void bindViews(View view, ExtEmotionHolder holder) {
        holder.emotionImage = (ImageView)view.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    protected ExtEmotionHolder createHolder() {
        return new ExtEmotionHolder();
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        ExtEmotionHolder holder = (ExtEmotionHolder)viewHolder;
        ChatMessage message = getMessage();
        // Cancels any Glide load still aimed at this recycled view, so an earlier message's image
        // can't land after the new one is set. It then shows the placeholder that several
        // fallbacks below rely on.
        Glide.with(holder.emotionImage.getContext()).clear(holder.emotionImage);
        holder.emotionImage.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);

        if (message.hasExtContent()) {
            JSONObject extContent = message.extContent;
            // The package id defaults to 0 and the path to null, and either default fails the
            // check below.
            int packageId = extContent.optInt("package_id", 0);
            String path = extContent.optString("img_path", null);
            EmotionItem item = EmotionManager.getInstance().findItemByPath(packageId, path);
            if (path != null && packageId > 0 && item != null) {

                String imgUrl = "file:///android_asset/"+ (item.getPack().getDir() + path);
                // The GIF test uses the item's own path, not the img_path from the message.
                if(item.getPath().endsWith(".gif")) {
                    Context context = holder.emotionImage.getContext();
                    // Glide is asked for a square of 146 dp, converted to pixels by dpToPx, and
                    // DiskCacheStrategy.DATA keeps the unmodified source data on disk.
                    int viewPxWidth = AppUtils2.dpToPx(context, 146.0F);
                    RequestOptions options =
                            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).override(viewPxWidth,
                                    viewPxWidth);
                    Glide.with(context)
                            .load(imgUrl)
                            .apply(options)
                            .into(holder.emotionImage);
                } else {
                    Bitmap bitmap = item.loadBitmap(getContext(), 240);
                    if (bitmap != null) {
                        holder.emotionImage.setImageBitmap(bitmap);
                    } else {
                        // When the bundled bitmap can't be loaded, the remote img_url is tried;
                        // with no img_url the placeholder stays.
                        path = extContent.optString("img_url", null);
                        if (path != null) {
                            ImageLoader.loadImage(holder.emotionImage, path, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                        }
                    }
                }

            } else {
                // If the item was found but path or id failed the check, the view keeps the
                // placeholder set above.
                if(item == null) {
                    // With no local item, the remote URL is used, or the placeholder is set again
                    // when the message has none.
                    path = extContent.optString("img_url", null);
                    if (path != null) {
                        ImageLoader.loadImage(holder.emotionImage, path, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                    } else {
                        holder.emotionImage.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
                    }
                }
            }
        }
    }


}
