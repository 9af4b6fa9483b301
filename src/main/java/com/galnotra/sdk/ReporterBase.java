package com.galnotra.sdk;

import android.util.SparseArray;

/**
 * Components by type, made once and kept: a subclass makes one (createComponent, or getReporter
 * for reporters) and getComponent/obtainReporter hand out the kept one.
 */
public abstract class ReporterBase<T> {

    private final SparseArray<T> components = new SparseArray<>();

    /**
     * A new component of this type, or null when there is none.
     */
    public T createComponent(int type) {
        return getReporter(type);
    }

    public T getReporter(int type) {
        return null;
    }

    public synchronized T getComponent(int type) {
        T component = components.get(type);
        if (component == null) {
            component = createComponent(type);
            if (component != null) {
                components.put(type, component);
            }
        }
        return component;
    }

    public T obtainReporter(int type) {
        return getComponent(type);
    }
}
