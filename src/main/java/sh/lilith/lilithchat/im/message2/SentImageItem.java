/*
 * Shows a sent image whose content field holds a local path or a URL. bind sizes the image view
 * first. GIFs get a size parsed from the path and scaled to a maximum width. Other images get the
 * layout's original size, which the holder caches on first bind because the same LayoutParams
 * object is changed in place. It then loads the image, with the mask applied only to non-GIFs.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.view.ViewGroup;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.ui.FixedSideImageView;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentImageItem extends BaseSentMessageItem<SentImageItem.ImageHolder> {

    protected static class ImageHolder extends BaseSentMessageItem.CommonHolder {
        FixedSideImageView image;
        /**
         * The flag guards the cache, so later binds of a recycled view never overwrite the
         * original size with a GIF's size.
         */
        boolean hasDefaultSize;
        int defaultWidth;
        int defaultHeight;
    }

    public SentImageItem(ChatItemProvider provider, ChatMessage message) {
        super(provider, message, ViewType.SENT_IMAGE_MESSAGE);
    }

    @Override
    protected int getInnerLayoutRes() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_image;
    }

    @Override
    protected void bindViews(View view, ImageHolder holder) {
        holder.image = (FixedSideImageView)view.findViewById(R.id.lilithchat_sdk_iv_content_image);

        // The image gets the session's avatar click listener, and bindPosition adds the row
        // position as its tag.
        holder.image.setOnClickListener(getSession().getAvatarClickListener());
    }

    @Override
    protected ImageHolder createHolder() {
        return new ImageHolder();
    }

    @Override
    public void bind(ViewHolder viewHolder) {
        super.bind(viewHolder);

        ImageHolder holder = (ImageHolder)viewHolder;
        String path = getMessage().content;

        // Any ".gif" in the path counts, in any letter case, e.g. "IMG.GIF?x=1" is treated as a
        // GIF.
        boolean isGif = path.toLowerCase().contains(".gif");
        ViewGroup.LayoutParams params = holder.image.getLayoutParams();
        if (!holder.hasDefaultSize) {
            holder.defaultWidth = params.width;
            holder.defaultHeight = params.height;
            holder.hasDefaultSize = true;
        }
        if (isGif) {
            // The GIF size is parsed from the path and scaled against a 120 dp maximum width.
            // Non-GIF images get the layout's size.
            ImageSize parsedImageSize = AppUtils2.parseImageSize(path);
            int viewMaxPxWidth = AppUtils2.dpToPx(getContext(), 120.0F);
            ImageSize viewSize = AppUtils2.scaleImageSize(parsedImageSize, viewMaxPxWidth);
            params.width = viewSize.width;
            params.height = viewSize.height;
        } else {
            params.width = holder.defaultWidth;
            params.height = holder.defaultHeight;
        }
        holder.image.setLayoutParams(params);

        holder.image.setShouldApplyMask(!isGif);
        // The last argument is true only for paths that start with "http".
        ImageLoader.loadImage(holder.image, path, R.drawable.lilithchat_sdk_icon_imageviewer_light, path.startsWith("http"));
    }

    @Override
    public void bindPosition(ViewHolder viewHolder, int position) {
        super.bindPosition(viewHolder, position);

        ImageHolder holder = (ImageHolder)viewHolder;
        holder.image.setTag(position);
    }
}
