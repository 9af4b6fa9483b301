package sh.lilith.lilithchat.lib.emotion;

/**
 * Called with the id of the pack and the tag of the chosen item.
 */
public interface FwEmotionSelector$OnEmotionSelectedListener{
	
    void onEmotionSelected(int packId, String emotionTag);
    
}
