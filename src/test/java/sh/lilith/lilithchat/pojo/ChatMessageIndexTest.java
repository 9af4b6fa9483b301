/*
 * Gives two messages timestamps that run opposite to their storage indexes and checks that
 * compareTo follows the index. It then round-trips a ChatMessagePagePosition through toWritableMap
 * and build, expecting reachesHead, the head message's index and its ordering to come back
 * unchanged.
 */
package sh.lilith.lilithchat.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.im.storage.ChatMessageIndexFactory;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable.ChatMessagePagePosition;

/** Messages order by their storage index, and keep it on the way to JS and back. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageIndexTest {

    @Test
    public void pagePositionKeepsItsMessagesIndexesThroughJs() {
        ChatMessageIndexFactory factory = ChatMessageStorageManagerCompat.getInstance().getIndexFactory();
        ChatMessage head = new ChatMessage();
        head.timestamp = 2000L;
        // Index values (3, 1, 0) against (4, 1, 0) for the later message: only the first argument
        // differs.
        head.setMessageIndex(factory.indexFromValue(3, 1, 0));
        ChatMessage later = new ChatMessage();
        later.timestamp = 1000L;
        later.setMessageIndex(factory.indexFromValue(4, 1, 0));
        // head has the larger timestamp (2000 against 1000) but the smaller index, and it sorts
        // first.
        assertEquals(-1, head.compareTo(later)); // the index decides, not the time

        ChatMessagePagePosition position = new ChatMessagePagePosition();
        position.headMessage = head;
        position.reachesHead = true;
        ChatMessagePagePosition back = new ChatMessagePagePosition();
        // build reads back the map that toWritableMap produced, the same form that crosses to JS.
        back.build(position.toWritableMap());
        assertTrue(back.reachesHead);
        assertEquals(head.getMessageIndex(), back.headMessage.getMessageIndex());
        // 0 means the rebuilt message and the original compare as equal.
        assertEquals(0, back.headMessage.compareTo(head));
    }
}
