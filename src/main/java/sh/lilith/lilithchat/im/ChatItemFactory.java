/*
 * Maps a ChatMessage to the list item that renders it. The owner flag chooses the sent family or
 * the received family. The content type value then chooses within that family, and an invalid type
 * gets an unknown placeholder.
 */
package sh.lilith.lilithchat.im;

import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.im.message2.BattleVideoItem;
import sh.lilith.lilithchat.im.message2.EmotionItem;
import sh.lilith.lilithchat.im.message2.ExtEmotionItem;
import sh.lilith.lilithchat.im.message2.GameShareCardItem;
import sh.lilith.lilithchat.im.message2.ImageItem;
import sh.lilith.lilithchat.im.message2.MessageItem;
import sh.lilith.lilithchat.im.message2.NotificationItem;
import sh.lilith.lilithchat.im.message2.SentBattleVideoItem;
import sh.lilith.lilithchat.im.message2.SentEmotionItem;
import sh.lilith.lilithchat.im.message2.SentExtEmotionItem;
import sh.lilith.lilithchat.im.message2.SentGameShareCardItem;
import sh.lilith.lilithchat.im.message2.SentImageItem;
import sh.lilith.lilithchat.im.message2.SentShareLocationItem;
import sh.lilith.lilithchat.im.message2.SentTextItem;
import sh.lilith.lilithchat.im.message2.SentUnknownItem;
import sh.lilith.lilithchat.im.message2.SentVoiceItem;
import sh.lilith.lilithchat.im.message2.ShareLocationItem;
import sh.lilith.lilithchat.im.message2.TextItem;
import sh.lilith.lilithchat.im.message2.UnknownItem;
import sh.lilith.lilithchat.im.message2.VoiceItem;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ChatItemFactory {
    /**
     * The result can be null outside debug builds, so callers must handle it.
     */
    public static MessageItem createItem(ChatItemProvider listener, ChatMessage message) {
        int typeValue = message.getMessageContentType();
        // A true owner flag selects the Sent* classes; a false one selects the received classes
        // below.
        if (message.getOwnerFlag()) {
            // Validity is checked before any value comparison, so an invalid type never reaches
            // the numeric branches.
            if (!message.isMessageContentTypeValid()) {
                Logger.error(">>>>> item type not recognized!");
                return new SentUnknownItem(listener, message);
            } else if (typeValue == 1 || typeValue == 4) {
                return new SentTextItem(listener, message);
            } else {
                if (typeValue == 3) {
                    return new SentImageItem(listener, message);
                }
                if (typeValue == 2) {
                    return new SentVoiceItem(listener, message);
                }
                if (typeValue == 6) {
                    return new SentEmotionItem(listener, message);
                }
                if (typeValue == 7) {
                    return new SentExtEmotionItem(listener, message);
                }
                // Type 11 shares the extended emotion item with type 7.
                if (typeValue == 11) {
                    return new SentExtEmotionItem(listener, message);
                }
                if (typeValue == 8) {
                    return new SentShareLocationItem(listener, message);
                }
                if (typeValue == 9) {
                    return new SentBattleVideoItem(listener, message);
                }
                // The owner side has no branch for type 5, so a valid type 5 from the owner falls
                // through to the end.
                if (typeValue == 10) {
                    return new SentGameShareCardItem(listener, message);
                }
            }
        } else if (!message.isMessageContentTypeValid()) {
            Logger.error(">>>>> item type not recognized!");
            return new UnknownItem(listener, message);
        } else if (typeValue == 1 || typeValue == 4) {
            return new TextItem(listener, message);
        } else {
            if (typeValue == 3) {
                return new ImageItem(listener, message);
            }
            if (typeValue == 2) {
                return new VoiceItem(listener, message);
            }
            if (typeValue == 6) {
                return new EmotionItem(listener, message);
            }
            if (typeValue == 7) {
                return new ExtEmotionItem(listener, message);
            }
            if (typeValue == 11) {
                return new ExtEmotionItem(listener, message);
            }
            if (typeValue == 8) {
                return new ShareLocationItem(listener, message);
            }
            if (typeValue == 9) {
                return new BattleVideoItem(listener, message);
            }
            if (typeValue == 10) {
                return new GameShareCardItem(listener, message);
            }
            // Type 5 has a notification item only on the received side.
            if (typeValue == 5) {
                return new NotificationItem(listener, message);
            }
        }
        // A type that passes the validity check but matches no branch ends here. Debug builds
        // throw with the value; other builds return null.
        if (Logger.DEBUG) {
            throw new IllegalArgumentException("item type not recognized: " + typeValue);
        }
        return null;
    }
}
