/*
 * Displays a received emotion from an extension pack. bind first resets the image to a
 * placeholder, then resolves the emotion through EmotionManager by "package_id" and "img_path". A
 * found GIF is loaded by Glide from the app's assets and a found still image is decoded to a
 * bitmap. When no emotion matches, or the bitmap cannot be loaded, the "img_url" from extContent
 * is fetched instead.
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

public class ExtEmotionItem extends ReceivedItem<ExtEmotionItem.ExtEmotionHolder> {
  public ExtEmotionItem(ChatItemProvider session, ChatMessage message) {
    super(session, message, MessageItem.ViewType.RECEIVED_EXT_EMOTION_MESSAGE);
  }

  @Override
  protected int getInnerLayoutId() {
    return R.layout.lilithchat_sdk_conversation_msg_common_inner_ext_emotion;
  }

  @Override
  protected void bindViews(View view, ExtEmotionHolder holder) {
    holder.image = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_content_image);
  }

  @Override
  protected ExtEmotionHolder createHolder() {
    return new ExtEmotionHolder();
  }

  @Override
  public void bind(ViewHolder viewHolder) {
    super.bind(viewHolder);
    ExtEmotionHolder holder = (ExtEmotionHolder) viewHolder;
    ChatMessage message = getMessage();
    // Cancelling any Glide request still bound to this recycled ImageView keeps an earlier
    // message's GIF from landing on it after the new content is set.
    Glide.with(holder.image.getContext()).clear(holder.image);
    holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);

    if (!message.hasExtContent()) {
      return;
    }

    JSONObject extContent = message.extContent;
    int packageId = extContent.optInt("package_id", 0);
    String imgPath = extContent.optString("img_path", null);
    EmotionItem item = EmotionManager.getInstance().findItemByPath(packageId, imgPath);

    // There are three outcomes. If no item is found, the code falls back to img_url or the
    // placeholder. If an item is found but the path is missing or the package id is 0 or below,
    // the placeholder set above stays. Otherwise the emotion is shown from assets.
    if (imgPath == null || packageId <= 0 || item == null) {
      if (item == null) {
        String imgUrl = extContent.optString("img_url", null);
        if (imgUrl != null) {
          ImageLoader.loadImage(holder.image,
                  imgUrl,
                  R.drawable.lilithchat_sdk_icon_imageviewer_light,
                  true);
        } else {
          holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
        }
      }
      return;
    }

    //Display
    String path = "file:///android_asset/" + item.getPack().getDir() + imgPath;
    if (item.getPath().endsWith(".gif")) {
      Context context = holder.image.getContext();
      // GIFs go through Glide, capped to a square of 146 dp converted to pixels, with the source
      // data cached on disk.
      int maxSize = AppUtils2.dpToPx(context, 146.0F);
      RequestOptions options = new RequestOptions()
              .diskCacheStrategy(DiskCacheStrategy.DATA)
              .override(maxSize, maxSize);
      Glide.with(context)
              .load(path)
              .apply(options)
              .into(holder.image);
    } else {
      // Still images use the locally bundled bitmap first; a null result drops through to the
      // remote img_url, then to the placeholder.
      Bitmap bitmap = item.loadBitmap(getContext(), 240);
      if (bitmap != null) {
        holder.image.setImageBitmap(bitmap);
      } else {
        String imgUrl = extContent.optString("img_url", null);
        if (imgUrl != null) {
          ImageLoader.loadImage(holder.image,
                  imgUrl,
                  R.drawable.lilithchat_sdk_icon_imageviewer_light,
                  true);
        } else {
          holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
        }
      }
    }
  }

  protected static class ExtEmotionHolder extends CommonHolder {
    ImageView image;
  }
}
