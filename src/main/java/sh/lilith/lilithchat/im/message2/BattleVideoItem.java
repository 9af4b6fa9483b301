/*
 * Renders a received battle-video card. ReceivedItem builds the common sender row and inflates
 * this class's inner layout, bindViews wires up the card's views, and bind fills a left and a
 * right side of names, subtitles and images from the message's extContent JSON. The card container
 * and its play button share one static click listener, which gets the message from the view tag
 * that bind sets, so bind must run before a click can do anything.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class BattleVideoItem extends ReceivedItem<BattleVideoItem.BattleVideoHolder> {

  public BattleVideoItem(ChatItemProvider session, ChatMessage message) {
    super(session, message, ViewType.RECEIVED_BATTLE_VIDEO);
  }

  @Override
  protected int getInnerLayoutId() {
    return R.layout.lilithchat_sdk_conversation_msg_received_inner_battle_video;
  }

  /**
   * Called once per created view, after the inner layout has been inflated into the stub. The
   * listeners are attached here rather than in bind, so recycled views keep them while the
   * per-message data travels through the tags.
   */
  @Override
  protected void bindViews(View view, BattleVideoHolder holder) {
    holder.container = view.findViewById(R.id.lilithchat_sdk_layout_message_container);
    holder.titleText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_title);
    holder.leftImage = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_message_left_image);
    holder.rightImage = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_message_right_image);
    holder.leftSubtitleText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_left_title);
    holder.rightSubtitleText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_right_title);
    holder.leftNameText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_left_text);
    holder.rightNameText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_right_text);
    holder.playButton = (Button) view.findViewById(R.id.lilithchat_sdk_battle_play_btn);

    holder.container.setOnClickListener(openLinkListener);
    holder.playButton.setOnClickListener(openLinkListener);
  }

  @Override
  protected BattleVideoHolder createHolder() {
    return new BattleVideoHolder();
  }

  @Override
  public void bind(ViewHolder viewHolder) {
    super.bind(viewHolder);

    BattleVideoHolder holder = (BattleVideoHolder) viewHolder;
    ChatMessage message = getMessage();

    // Tags are set before the extContent check, so a message without extContent still leaves a
    // message on the view for the listener to inspect.
    holder.container.setTag(message);
    holder.playButton.setTag(message);

    if (!message.hasExtContent()) {
      return;
    }

    JSONObject extContent = message.extContent;

    if (extContent != null) {
      // optString returns an empty string for a missing key, so absent fields clear any text left
      // over from a recycled view.
      holder.leftSubtitleText.setText(extContent.optString("left_subtitle"));
      holder.rightSubtitleText.setText(extContent.optString("right_subtitle"));
      holder.leftNameText.setText(extContent.optString("left_name"));
      holder.rightNameText.setText(extContent.optString("right_name"));

      // Empty or missing image URLs clear the image view.
      String leftImgUrl = message.extContent.optString("left_img_url");
      if (!TextUtils.isEmpty(leftImgUrl)) {
        BitmapHelper.display(holder.leftImage, leftImgUrl);
      } else {
        holder.leftImage.setImageDrawable(null);
      }

      String rightImgUrl = message.extContent.optString("right_img_url");
      if (!TextUtils.isEmpty(rightImgUrl)) {
        BitmapHelper.display(holder.rightImage, rightImgUrl);
      } else {
        holder.rightImage.setImageDrawable(null);
      }
    }
  }

  protected class BattleVideoHolder extends CommonHolder {
    TextView titleText;
    Button playButton;
    View container;
    ImageView leftImage;
    ImageView rightImage;
    TextView leftSubtitleText;
    TextView rightSubtitleText;
    TextView leftNameText;
    TextView rightNameText;
  }

  /**
   * Static and shared by every battle-video view. It holds no message itself and only reads the
   * ChatMessage stored as the clicked view's tag. Nothing is sent when the tag or its extContent
   * is null.
   */
  private static View.OnClickListener openLinkListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ChatMessage message = (ChatMessage) v.getTag();
      if (message != null && message.extContent != null) {
        // Forwards the nested "ext_content" string, or an empty string when that key is missing.
        String extContent = message.extContent.optString("ext_content", "");
        NativeNotifier.notifyExtContent(extContent);
      }
    }
  };
}
