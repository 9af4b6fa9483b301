package sh.lilith.lilithchat.b.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/** Words listed in R.raw.black (badword, foo, foobar) are masked in what is sent. */
@RunWith(RobolectricTestRunner.class)
public class SensitiveWordFilterTest {

    @Test
    public void masksListedWords() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        SensitiveWordFilter filter = SensitiveWordFilter.getInstance();
        assertEquals("hello *** world", filter.maskSensitiveWords("hello badword world"));
        assertEquals("x***y", filter.maskSensitiveWords("xfoobary"));
        // the shorter word stands when the longer path breaks off, also at the end of the input
        assertEquals("x***baz", filter.maskSensitiveWords("xfoobaz"));
        assertEquals("x***ba", filter.maskSensitiveWords("xfooba"));
        assertEquals("clean text", filter.maskSensitiveWords("clean text"));
    }
}
