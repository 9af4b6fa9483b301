package sh.lilith.lilithchat.net;

public enum NetworkType {
    WIFI("wifi"),
    MOBILE("mobile"),
    ETHERNET("ethernet"),
    VPN("vpn"),
    OTHER("other"),
    UNAVAILABLE("unavailable");

    private String value;
    NetworkType(String value) {
        this.value = value;
    }
    public String getValue() { return value; }

    // Intentionally a no-op: the value of each constant stays fixed.
    public void setValue(String value) {
    }

    public void setOperatorName(String operatorName) {

    }
}
