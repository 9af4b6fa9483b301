package sh.lilith.lilithchat.support.jsbridge;

/** Base of the bridge modules; their methods are found by annotation. */
public abstract class BridgeModuleBase {
}
