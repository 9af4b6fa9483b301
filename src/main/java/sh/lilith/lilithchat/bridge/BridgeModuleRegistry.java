/*
 * Lazily builds one shared JS bridge holding the parameter converter plus the common and page
 * modules, with double-checked locking on a volatile field so concurrent callers get the same
 * instance.
 */
package sh.lilith.lilithchat.bridge;

import sh.lilith.lilithchat.support.jsbridge.JsBridge;
import sh.lilith.lilithchat.support.jsbridge.JsBridgeBuilder;
import sh.lilith.lilithchat.support.jsbridge.converter.ParamConverter;
import sh.lilith.lilithchat.core.log.Logger;

public class BridgeModuleRegistry
{
	private static volatile JsBridge registry;

	public static JsBridge getRegistry() {
		if (registry == null) {
			synchronized (BridgeModuleRegistry.class) {
				// Re-checked inside the lock so a thread that waited does not build a second
				// bridge.
				if (registry == null) {
					JsBridgeBuilder builder = new JsBridgeBuilder().addConverter(new ParamConverter()).init();
					builder.addModule(new CommonBridgeModule());
					builder.addModule(new PageBridgeModule());
					registry = builder.build();

					if (Logger.debugEnabled) {
						Logger.debug(registry.describe());
					}
				}
			}
		}
		return registry;
	}

}
