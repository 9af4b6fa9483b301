package com.galnotra.sdk.base.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Optional SDK parts (e.g. the ad bridge) register their service here under its interface; the
 * SDK looks them up and gets null when the part is not in the game.
 */
public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static ServiceManager getInstance() {
        return instance;
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
