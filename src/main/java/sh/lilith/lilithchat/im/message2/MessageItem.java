/*
 * Base type for every row in the chat list. Each item carries its session and a ViewType.
 * Subclasses create the row view in createView, fill it in bind through the holder they stored in
 * the view, and may get the row's position through bindPosition. Items sort by time through
 * compareByTime, which prefers ChatMessage order and falls back to getTimestamp for items with no
 * message. Helpers cover link spans and nine-patch bubble backgrounds that load asynchronously.
 */
package sh.lilith.lilithchat.im.message2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.core.graphics.NinePatchUtils;
import sh.lilith.lilithchat.image.cache.BitmapCallback;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.im.storage.Orderable;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.pojo.ChatMessage;

public abstract class MessageItem implements Orderable<MessageItem> {
  /**
   * Source of the Context and of the session-wide listeners that subclasses attach to their views.
   */
  private ChatItemProvider session;
  private ViewType type;
  private View contentView;

  public MessageItem(ChatItemProvider session, ViewType type) {
    this.session = session;
    this.type = type;
  }

  public void setContentView(View contentView) {
    this.contentView = contentView;
  }

  public View getContentView() {
    return this.contentView;
  }

  public Context getContext() {
    return session.getContext2();
  }

  public ChatItemProvider getSession() {
    return session;
  }

  /**
   * Returns null here; items not backed by a ChatMessage rely on getTimestamp alone for ordering.
   */
  public ChatMessage getMessage() {
    return null;
  }

  public abstract View createView();

  public abstract void bind(ViewHolder holder);

  protected LayoutInflater getInflater() {
    // Requires the session's context to be an Activity; any other Context makes this cast throw.
    return ((Activity) getContext()).getLayoutInflater();
  }

  public abstract long getTimestamp();

  public ViewType getType() {
    return this.type;
  }

  /**
   * Lays a ClickSpan over the exact range of each URLSpan, leaving the URLSpan in place. Returns
   * true when at least one link was found.
   */
  protected static boolean wrapUrlSpans(PageActivity pageActivity, Spannable spannable) {
    boolean hasLink = false;
    int end = spannable.length();
    URLSpan[] us = spannable.getSpans(0, end, URLSpan.class);
    if (us != null && us.length > 0) {
      for (int i=0; i<us.length; ++i) {
        URLSpan span = us[i];
        final ClickSpan clickSpan = new ClickSpan(span.getURL(), new ClickSpan.OnClickListener() {
          @Override
          public void onClick(String url) {
          }
        });
        spannable.setSpan(
                clickSpan,
                spannable.getSpanStart(span),
                spannable.getSpanEnd(span),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        hasLink = true;
      }
    }
    return hasLink;
  }

  protected void setNinePatchBackground(final LinearLayout layout, String normalStateImage,
                                        String pressedStateImage) {
    // Both images are required; when either path is null, the layout keeps its current background.
    if (normalStateImage == null || pressedStateImage == null) {
      return;
    }
    final String normalPath = normalStateImage;
    final String pressedPath = pressedStateImage;

    //Load Images
    Loader<Bitmap> normalBitmapLoader = new Loader<Bitmap>() {
      @Override
      public void load(final ValueCallback2<Bitmap> callback) {
        // replaceFirst takes a regex, so only the first ".png" becomes ".9.png"; for example,
        // "bubble.png" loads "bubble.9.png".
        String nine_patch_path = normalPath.replaceFirst("\\.png", ".9.png");
        BitmapHelper.getMemoryCache().loadAsync(getContext(), nine_patch_path, new BitmapCallback() {
          @Override
          public void onBitmapLoaded(Bitmap bitmap) {
            callback.accept(bitmap);
          }
        });
      }
    };

    Loader<Bitmap> pressedBitmapLoader = new Loader<Bitmap>() {
      @Override
      public void load(final ValueCallback2<Bitmap> callback) {
        String nine_patch_path = pressedPath.replaceFirst("\\.png", ".9.png");
        BitmapHelper.getMemoryCache().loadAsync(getContext(), nine_patch_path, new BitmapCallback() {
          @Override
          public void onBitmapLoaded(Bitmap bitmap) {
            callback.accept(bitmap);
          }
        });
      }
    };

    // zip waits until both bitmaps have arrived, then map receives them in the order the tasks
    // were given: normal at index 0, pressed at index 1.
    Task2.zip(Task2.create(normalBitmapLoader),
            Task2.create(pressedBitmapLoader))
            .map(new ResultMapper<Object[]>() {
              @Override
              public Object[] apply(final Object[] os) {
                // Drawable creation runs off the main thread, and only the final
                // setBackgroundDrawable call is posted back, since views may only be changed on
                // the main thread.
                BackgroundExecutor.runInBackground(new Runnable() {
                  @Override
                  public void run() {
                    NinePatchDrawable bgNormal = NinePatchUtils.createNinePatchDrawable(getContext(), (Bitmap) os[0], null);
                    NinePatchDrawable bgPressed = NinePatchUtils.createNinePatchDrawable(getContext(), (Bitmap) os[1], null);
                    float dpi = AppUtils2.getDensity(getContext()) * 160;
                    // Target density is the screen dpi squared over 320. Density 2.0 gives dpi 320
                    // and 320*320/320 = 320; density 3.0 gives dpi 480 and 480*480/320 = 720.
                    int pixel = (int) (dpi * dpi / 320);
                    bgNormal.setTargetDensity(pixel);
                    bgPressed.setTargetDensity(pixel);

                    final StateListDrawable sld = new StateListDrawable();
                    // The pressed state must be added before the empty state set, because
                    // StateListDrawable picks the first matching entry and an empty set matches
                    // every state.
                    sld.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
                    sld.addState(new int[]{}, bgNormal);
                    BackgroundExecutor.runOnMainThread(new Runnable() {
                      @Override
                      public void run() {
                        layout.setBackgroundDrawable(sld);
                      }
                    });
                  }
                }
                );
                return null;
              }
            });
  }

  /**
   * One constant per row layout kind: sent and received variants, plus timestamp and notification
   * rows.
   */
  public enum ViewType {
    SENT_UNKNOWN,
    SENT_TEXT_MESSAGE,
    SENT_IMAGE_MESSAGE,
    SENT_VOICE_MESSAGE,
    SENT_EMOTION_MESSAGE,
    SENT_EXT_EMOTION_MESSAGE,
    SENT_CONTACT_CARD,
    SENT_GENERIC_CARD,
    SENT_SHARE_CARD,
    SENT_BATTLE_VIDEO,
    SENT_SHARE_LOCATION,
    SENT_GAME_SHARE_CARD,
    RECEIVED_UNKNOWN,
    RECEIVED_TEXT_MESSAGE,
    RECEIVED_IMAGE_MESSAGE,
    RECEIVED_VOICE_MESSAGE,
    RECEIVED_EMOTION_MESSAGE,
    RECEIVED_EXT_EMOTION_MESSAGE,
    RECEIVED_CONTACT_CARD,
    RECEIVED_GENERIC_CARD,
    RECEIVED_COMPLEX_SINGLE,
    RECEIVED_COMPLEX_MULTIPLE,
    RECEIVED_SHARE_CARD,
    RECEIVED_BATTLE_VIDEO,
    RECEIVED_SHARE_LOCATION,
    RECEIVED_GAME_SHARE_CARD,
    TIMESTAMP_MESSAGE,
    NOTIFICATION_MESSAGE,
  }

  /**
   * Marker for the per-view holder that subclasses keep in a row's tag and get back in bind.
   */
  public interface ViewHolder {
  }

  @Override
  public int compareTo(MessageItem other) {
    return compareByTime(other);
  }

  /**
   * A null other sorts before this item. When both items have a message, ChatMessage's own
   * ordering decides; otherwise any side lacking a message contributes getTimestamp instead.
   */
  public int compareByTime(MessageItem other) {
    if (other == null) {
      return 1;
    } else {
      ChatMessage thisMessage = getMessage();
      ChatMessage otherMessage = other.getMessage();
      if (thisMessage != null && otherMessage != null) {
        return thisMessage.compareTo(otherMessage);
      } else if (thisMessage != null && otherMessage == null) {
        return compareTimestamps(thisMessage.timestamp, other.getTimestamp());
      } else if (thisMessage == null && otherMessage != null) {
        return compareTimestamps(getTimestamp(), otherMessage.timestamp);
      } else {
        return compareTimestamps(getTimestamp(), other.getTimestamp());
      }
    }
  }

  /**
   * Explicit comparisons, rather than a subtraction cast to int, keep the sign correct for any
   * pair of long values; for example, 100 against 250 gives -1.
   */
  private static int compareTimestamps(long c1Time, long c2Time) {
    if(c1Time == c2Time) {
      return 0;
    } else if(c1Time > c2Time) {
      return 1;
    } else {
      return -1;
    }
  }

  /**
   * Does nothing by default; ReceivedItem overrides it.
   */
  public void bindPosition(ViewHolder holder, int position) {

  }
}
