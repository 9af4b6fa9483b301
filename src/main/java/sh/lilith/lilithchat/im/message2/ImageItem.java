/*
 * Shows a received image message whose content field is the image URL. For GIF URLs, bind sets the
 * view size from a size parsed out of the URL and scaled against 120dp. Other images get back the
 * layout size the holder recorded on its first bind. Off Wi-Fi, GIFs load through
 * loadImageConfirm, and everything else loads through loadImage. bindPosition stores the list
 * position as the image view's tag.
 */
package sh.lilith.lilithchat.im.message2;

import android.view.View;
import android.view.ViewGroup;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.net.NetworkType;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.ui.FixedSideImageView;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ImageItem extends ReceivedItem<ImageItem.ImageHolder> {

    public ImageItem(ChatItemProvider session, ChatMessage message) {
        super(session, message, MessageItem.ViewType.RECEIVED_IMAGE_MESSAGE);
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_image;
    }

    @Override
    protected void bindViews(View view, ImageHolder holder) {
        holder.imageView = (FixedSideImageView) view.findViewById(R.id.lilithchat_sdk_iv_content_image);
        // Click and long-click handlers come from the session and are not tied to this item; the
        // view's position tag is set in bindPosition.
        holder.imageView.setOnClickListener(getSession().getAvatarClickListener());
        holder.imageView.setOnLongClickListener(getSession().getItemLongClickListener());
    }

    @Override
    protected ImageHolder createHolder() {
        return new ImageHolder();
    }

    @Override
    public void bind(MessageItem.ViewHolder h) {
        super.bind(h);
        ImageHolder holder = (ImageHolder) h;
        ChatMessage message = getMessage();
        String url = message.content;

        // The check is a case-insensitive substring test, so "a/B.GIF?x=1" counts as a GIF.
        boolean isGif = url.toLowerCase().contains(".gif");
        ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
        // Holders are reused across messages, so the layout's original size is captured only on
        // the first bind. Without this, a GIF size set earlier would become the default for later
        // non-GIF images.
        if (!holder.hasDefaultSize) {
            holder.defaultWidth = layoutParams.width;
            holder.defaultHeight = layoutParams.height;
            holder.hasDefaultSize = true;
        }
        if (isGif) {
            ImageSize size = AppUtils2.parseImageSize(url);
            ImageSize scaledSize = AppUtils2.scaleImageSize(size, AppUtils2.dpToPx(getContext(), 120.0F));
            layoutParams.width = scaledSize.width;
            layoutParams.height = scaledSize.height;
        } else {
            layoutParams.width = holder.defaultWidth;
            layoutParams.height = holder.defaultHeight;
        }
        holder.imageView.setLayoutParams(layoutParams);
        // The mask is applied only to non-GIF images.
        holder.imageView.setShouldApplyMask(!isGif);

        // Only GIFs off Wi-Fi go through loadImageConfirm; GIFs on Wi-Fi and all other images use
        // loadImage.
        if (isGif && NetworkUtils.getNetworkType(getContext()) != NetworkType.WIFI) {
            ImageLoader.loadImageConfirm(holder.imageView, url, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
        } else {
            ImageLoader.loadImage(holder.imageView, url, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
        }
    }

    @Override
    public void bindPosition(MessageItem.ViewHolder holder, int position) {
        super.bindPosition(holder, position);
        ImageHolder h = (ImageHolder) holder;
        h.imageView.setTag(position);
    }

    protected static class ImageHolder extends ReceivedItem.CommonHolder {
        FixedSideImageView imageView;
        /**
         * Set on first bind; from then on defaultWidth and defaultHeight hold the layout's
         * original size.
         */
        boolean hasDefaultSize;
        int defaultWidth;
        int defaultHeight;
    }
}
