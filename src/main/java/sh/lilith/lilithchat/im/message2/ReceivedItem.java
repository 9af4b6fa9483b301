/*
 * Shared base for messages received from another user. createView inflates a common outer layout
 * with the sender's avatar, name, badge and three position labels with icons. It fills that
 * layout's ViewStub with the subclass's inner layout, lets the subclass find its own views through
 * bindViews, and stores the holder in the view's tag. bind then resets and refills the sender part
 * from the message and cached user info; subclasses call super.bind before filling their content.
 * bindPosition stores the row position on the avatar.
 */
package sh.lilith.lilithchat.im.message2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.uiconfig.ChatUiConfigManager;
import sh.lilith.lilithchat.uiconfig.GroupUiConfigManager;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

public abstract class ReceivedItem<T extends ReceivedItem.CommonHolder> extends MessageItem {
  private ChatMessage message;

  public ReceivedItem(ChatItemProvider session,
                      ChatMessage message,
                      ViewType type) {
    super(session, type);
    this.message = message;
  }

  public long getTimestamp() {
    return message.timestamp;
  }

  @Override
  public ChatMessage getMessage() {
    return message;
  }

  /**
   * The steps run in a fixed order: createHolder, the common view lookups, stub inflation, then
   * bindViews, because the inner views exist only once the stub has been inflated.
   */
  public View createView() {
    // Common part of received view
    T holder = createHolder();
    View view = getInflater().inflate(getOuterLayoutId(), null);
    holder.avatarView = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar);
    holder.avatarFrameView = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar_frame);
    holder.nameText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_name);
    holder.badgeView = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_badge);
    holder.position1Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position1);
    holder.position2Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position2);
    holder.position3Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position3);
    holder.position1Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position1);
    holder.position2Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position2);
    holder.position3Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position3);

    // These listeners come from the session and are shared across rows; bindPosition later stores
    // the row position as the avatar's tag.
    holder.avatarView.setOnClickListener(getSession().getRetryClickListener());
    holder.avatarView.setOnLongClickListener(getSession().getAvatarLongClickListener());

    ViewStub stub = (ViewStub)view.findViewById(R.id.lilithchat_sdk_vs_content);
    stub.setLayoutResource(getInnerLayoutId());
    stub.inflate();

    bindViews(view, holder);

    view.setTag(holder);


    return view;
  }

  /**
   * Subclasses may override this; an outer layout without some of the common views leaves those
   * holder fields null, which bind tolerates for most of them.
   */
  protected int getOuterLayoutId() {
    return R.layout.lilithchat_sdk_conversation_msg_received_outer_common;
  }

  protected abstract void bindViews(View view, T holder);

  protected abstract int getInnerLayoutId();

  protected abstract T createHolder();

  public void bind(ViewHolder viewHolder) {
    if (!(viewHolder instanceof CommonHolder)) {
      throw new IllegalArgumentException("viewHolder is not inherited from " + CommonHolder.class);
    }
    CommonHolder holder = (CommonHolder) viewHolder;
    ChatMessage message = getMessage();
    holder.nameText.setText(message.getNickname());

    // Every optional view is hidden first, so a recycled row never shows badges, frames or
    // positions left from the previous message. Only the ones the new data supports are made
    // visible again below.
    if (holder.position3Text != null) {
      holder.position3Text.setVisibility(View.GONE);
    }
    if (holder.position2Text != null) {
      holder.position2Text.setVisibility(View.GONE);
    }
    if (holder.position1Text != null) {
      holder.position1Text.setVisibility(View.GONE);
    }
    if (holder.badgeView != null) {
      holder.badgeView.setVisibility(View.GONE);
    }
    if (holder.avatarFrameView != null) {
      holder.avatarFrameView.setVisibility(View.GONE);
    }
    if (holder.position1Icon != null) {
      holder.position1Icon.setVisibility(View.GONE);
    }
    if (holder.position2Icon != null) {
      holder.position2Icon.setVisibility(View.GONE);
    }
    if (holder.position3Icon != null) {
      holder.position3Icon.setVisibility(View.GONE);
    }

    // Sender details are looked up only for msgType 1, 2, 4 and 5, and only when
    // UserBasicInfoCache already holds an entry for the sender's uid. Other messages get just the
    // name and avatar.
    if (message.msgType == 4 || message.msgType == 2 || message.msgType == 1 || message.msgType == 5) {
      // Fill the user info
      UserBasicInfo userBasicInfo = UserBasicInfoCache.getInstance().getUserBasicInfo(message.uid);
      if (userBasicInfo != null) {
        GroupUiConfigManager.GroupUiConfig groupConfig = null;
        // msgType 2 uses the single config from ChatUiConfigManager; the others look up a group
        // config by the message's targetId.
        if(message.msgType == 2) {
          groupConfig = ChatUiConfigManager.getInstance().getConfig();
        } else {
          groupConfig = GroupUiConfigManager.getInstance().getGroupConfig(message.targetId);
        }

        if (groupConfig != null) {
          // Each of the three configured position keys picks a subtitle from the user's map. Its
          // content fills the matching text and its bgUrl fills the matching icon, each shown on
          // its own, and a key with no entry leaves that slot hidden.
          Map<String, UserBasicInfo.SubTitle> subTitles = userBasicInfo.getSubTitles();
          if (groupConfig.firstPosition != null) {
            UserBasicInfo.SubTitle subTitle = subTitles.get(groupConfig.firstPosition);
            if (subTitle != null) {
              if (subTitle.content != null) {
                holder.position1Text.setVisibility(View.VISIBLE);
                holder.position1Text.setText(subTitle.content);
              }
              if (subTitle.bgUrl != null) {
                holder.position1Icon.setVisibility(View.VISIBLE);
                BitmapHelper.display(holder.position1Icon, subTitle.bgUrl);
              }
            }
          }
          if (groupConfig.secondPosition != null) {
            UserBasicInfo.SubTitle subTitle = subTitles.get(groupConfig.secondPosition);
            if (subTitle != null) {
              if (subTitle.content != null) {
                holder.position2Text.setVisibility(View.VISIBLE);
                holder.position2Text.setText(subTitle.content);
              }
              if (subTitle.bgUrl != null) {
                holder.position2Icon.setVisibility(View.VISIBLE);
                BitmapHelper.display(holder.position2Icon, subTitle.bgUrl);
              }
            }
          }
          if (groupConfig.thirdPosition != null) {
            UserBasicInfo.SubTitle subTitle = subTitles.get(groupConfig.thirdPosition);
            if (subTitle != null) {
              if (subTitle.content != null) {
                holder.position3Text.setVisibility(View.VISIBLE);
                holder.position3Text.setText(subTitle.content);
              }
              if (subTitle.bgUrl != null) {
                holder.position3Icon.setVisibility(View.VISIBLE);
                BitmapHelper.display(holder.position3Icon, subTitle.bgUrl);
              }
            }
          }
        } else {
          // Without a group config, a non-empty title is shown in position 3 inside angle
          // brackets, except for msgType 1; for example, "Captain" becomes "<Captain>".
          if (holder.position3Text != null && !TextUtils.isEmpty(userBasicInfo.title) && message.msgType != 1) {
            holder.position3Text.setVisibility(View.VISIBLE);
            holder.position3Text.setText("<" + userBasicInfo.title + ">");
          }
        }
        if (holder.badgeView != null && !TextUtils.isEmpty(userBasicInfo.badgeUrl)) {
          holder.badgeView.setVisibility(View.VISIBLE);
          ImageLoader.loadImage(holder.badgeView, userBasicInfo.badgeUrl, -1);
        }

        if (holder.avatarFrameView != null && !TextUtils.isEmpty(userBasicInfo.avatarFrameUrl)) {
          holder.avatarFrameView.setVisibility(View.VISIBLE);
          BitmapHelper.display(holder.avatarFrameView, userBasicInfo.avatarFrameUrl);
        }
      }
    }
    // The avatar is loaded for every message type, with the default avatar drawable passed to the
    // loader.
    if (holder.avatarView != null) {
      ImageLoader
              .loadImage(holder.avatarView,
                      message.getAvatarUrl(),
                      R.drawable.lilithchat_sdk_user_default_avatar);
    }
  }

  @Override
  public void bindPosition(ViewHolder holder, int position) {
    CommonHolder h = (CommonHolder) holder;
    h.avatarView.setTag(Integer.valueOf(position));
  }

  /**
   * Views from the common outer layout; fields for views missing from a given outer layout stay
   * null.
   */
  protected static class CommonHolder implements ViewHolder {
    ImageView avatarView;
    ImageView avatarFrameView;
    TextView nameText;
    ImageView badgeView;
    TextView position1Text;
    TextView position2Text;
    TextView position3Text;
    ImageView position1Icon;
    ImageView position2Icon;
    ImageView position3Icon;
  }
}
