/*
 * Hosts an EmotionSelector filled with the packs from EmotionManager's shared instance, and lets
 * the chat screen bind an input field and a selection listener to it.
 */
package sh.lilith.lilithchat.chatmenu;

import android.widget.EditText;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.emotion.EmotionSelector;

@PageLayoutName("lilithchat_sdk_page_emotion_selector")
public class EmotionSelectorPage extends InnerPage {

    @InjectViewByName("lilithchat_sdk_emotion_selector")
    private EmotionSelector emotionSelector;

    public EmotionSelectorPage(ViewWrapper viewWrapper) {
        super(viewWrapper);
        // The selector field is already injected when the constructor body runs, so the packs are
        // set once here.
        this.emotionSelector.setEmotionPackList(EmotionManager.getInstance().getPacks());
    }

    public void attachInput(EditText editText) {
        // Forwards to the selector; the page keeps no reference of its own to the field.
        this.emotionSelector.bindEditText(editText);
    }

    public void setEmotionListener(EmotionSelector.OnEmotionSelectedListener listener) {
        this.emotionSelector.setOnEmotionSelectedListener(listener);
    }

}
