package sh.lilith.lilithchat.pojo;

/**
 * A captcha trigger from the server: its trigger type, the verify provider and an extra string.
 * Type 1 asks for the captcha at once; other types wait for the next trigger point.
 */
public class TriggerInfo {
    public static final int TRIGGER_NOW = 1;

    private int triggerType;
    private String providerType;
    private String ext;

    public boolean shouldTriggerNow() {
        return triggerType == TRIGGER_NOW;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
