package sh.lilith.lilithchat.support.jsbridge;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.support.jsbridge.converter.ParamConverter;

/** Collects the modules and the parameter converter of a JsBridge. */
public class JsBridgeBuilder {
    private final List<BridgeModuleBase> modules = new ArrayList<>();
    private ParamConverter converter;

    public JsBridgeBuilder addConverter(ParamConverter converter) {
        this.converter = converter;
        return this;
    }

    /** Falls back to the plain converter when none was added. */
    public JsBridgeBuilder init() {
        if (converter == null) {
            converter = new ParamConverter();
        }
        return this;
    }

    public JsBridgeBuilder addModule(BridgeModuleBase module) {
        modules.add(module);
        return this;
    }

    public JsBridge build() {
        init();
        return new JsBridge(modules, converter);
    }
}
