/*
 * Routes URL calls to annotated methods on registered modules through reflection. The constructor
 * indexes each module by its @ModuleName value or simple class name, and each public @BridgeMethod
 * method by the annotation value or its Java name. invoke takes the URL host as the module and the
 * slash-free path as the method, then fills the arguments. Parameters without @BridgeParam get the
 * caller's context, and the others get their query value or default, converted by ParamConverter.
 * Lookup misses and call failures are logged and return null.
 */
package sh.lilith.lilithchat.support.jsbridge;

import android.net.Uri;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeMethod;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeParam;
import sh.lilith.lilithchat.support.jsbridge.annotation.ModuleName;
import sh.lilith.lilithchat.support.jsbridge.converter.ParamConverter;

/**
 * Calls module methods named by URLs of the form wh://module/method?name=value&...: the first
 * parameter of a method gets the caller's context, the others their @BridgeParam values.
 */
public class JsBridge {
    private final Map<String, Map<String, Method>> methods = new LinkedHashMap<>();
    private final Map<String, BridgeModuleBase> modules = new LinkedHashMap<>();
    private final ParamConverter converter;

    JsBridge(List<BridgeModuleBase> moduleList, ParamConverter converter) {
        this.converter = converter;
        for (BridgeModuleBase module : moduleList) {
            ModuleName name = module.getClass().getAnnotation(ModuleName.class);
            // Two modules with the same name leave only the later one in both maps.
            String moduleName = name != null ? name.value() : module.getClass().getSimpleName();
            Map<String, Method> byName = new LinkedHashMap<>();
            // getMethods covers public methods, including inherited ones, so annotated public
            // superclass methods register too, while non-public methods are never found.
            for (Method m : module.getClass().getMethods()) {
                BridgeMethod bm = m.getAnnotation(BridgeMethod.class);
                if (bm != null) {
                    // Overloads under the same name share one key, and whichever getMethods lists
                    // last wins.
                    byName.put(bm.value().length() > 0 ? bm.value() : m.getName(), m);
                }
            }
            modules.put(moduleName, module);
            methods.put(moduleName, byName);
        }
    }

    /** The method's result, or null when the URL names no method or the call fails. */
    public Object invoke(Object context, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        Map<String, Method> byName = methods.get(uri.getHost());
        Method method = byName != null && path != null ? byName.get(path.replace("/", "")) : null;
        if (method == null) {
            Logger.warn("No bridge method for " + url);
            return null;
        }
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                BridgeParam param = find(annotations[i]);
                if (param == null) {
                    // Every unannotated parameter gets the context, whatever its position.
                    args[i] = context;
                    continue;
                }
                String raw = uri.getQueryParameter(param.value());
                // BridgeParam.NONE marks "no default", so a missing query value stays null for the
                // converter. With defaultRaw "10" and the value absent, the converter gets "10".
                if (raw == null && !BridgeParam.NONE.equals(param.defaultRaw())) {
                    raw = param.defaultRaw();
                }
                args[i] = converter.convert(raw, types[i]);
            }
            // An exception thrown inside the module method arrives wrapped in
            // InvocationTargetException and is logged and turned into null like a conversion
            // error.
            return method.invoke(modules.get(uri.getHost()), args);
        } catch (Exception e) {
            Logger.error("Bridge call failed: " + url + ": " + e);
            return null;
        }
    }

    private static BridgeParam find(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof BridgeParam) {
                return (BridgeParam) a;
            }
        }
        return null;
    }

    /** One line per module with its method names. */
    public String describe() {
        // Lines follow registration order because both maps are LinkedHashMaps, for example "chat:
        // [send, copy]".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Method>> e : methods.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue().keySet()).append('\n');
        }
        return sb.toString();
    }
}
