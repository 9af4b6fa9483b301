package net.neevek.android.lib.paginize;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.ListenerDefs2;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;
import net.neevek.android.lib.paginize.annotation.SetListeners2;

/**
 * Stand-in for the paginize page framework (not served): a view built from the class's layout
 * annotations, with its annotated fields and listeners set in the constructor, and the page
 * callbacks the framework calls.
 */
public abstract class ViewWrapper {
    private final PageActivity context;
    private View view;

    public ViewWrapper(PageActivity context) {
        this.context = context;
        view = buildLayout();
        if (view != null) {
            injectViews(view, false);
            setConstructorListeners();
        }
    }

    private List<Class<?>> hierarchy() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = getClass(); c != null && c != ViewWrapper.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        return classes;
    }

    private View buildLayout() {
        List<Class<?>> classes = hierarchy();
        int rootIndex = -1;
        for (int i = classes.size() - 1; i >= 0 && rootIndex < 0; i--) {
            if (classes.get(i).isAnnotationPresent(PageLayoutName.class)) rootIndex = i;
        }
        if (rootIndex < 0) return null;
        LayoutInflater inflater = context.getLayoutInflater();
        String rootName = classes.get(rootIndex).getAnnotation(PageLayoutName.class).value();
        View root = inflater.inflate(resId(rootName, "layout"), null, false);
        for (int i = rootIndex + 1; i < classes.size(); i++) {
            InsertPageLayoutByName insert = classes.get(i).getAnnotation(InsertPageLayoutByName.class);
            if (insert != null) {
                ViewGroup parent = (ViewGroup) root.findViewById(resId(insert.parent(), "id"));
                inflater.inflate(resId(insert.value(), "layout"), parent, true);
            }
        }
        return root;
    }

    int resId(String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) throw new IllegalStateException("no " + type + " named " + name);
        return id;
    }

    private void injectViews(View root, boolean lazy) {
        for (Class<?> c : hierarchy()) {
            for (Field field : c.getDeclaredFields()) {
                InjectViewByName inject = field.getAnnotation(InjectViewByName.class);
                if (inject == null || inject.lazy() != lazy) continue;
                View v = root.findViewById(resId(inject.value(), "id"));
                if (v == null) continue;
                try {
                    field.setAccessible(true);
                    field.set(this, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                setListeners(v, inject.listenerTypes());
            }
        }
    }

    private void setConstructorListeners() {
        for (Class<?> c : hierarchy()) {
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                ListenerDefs2 defs = ctor.getAnnotation(ListenerDefs2.class);
                if (defs == null) continue;
                for (SetListeners2 def : defs.value()) {
                    View v = view.findViewById(resId(def.viewName(), "id"));
                    if (v != null) setListeners(v, def.listenerTypes());
                }
            }
        }
    }

    /** Calls the view's one-argument set.../add... method that takes the listener type. */
    private void setListeners(View v, Class<?>[] types) {
        for (Class<?> type : types) {
            Method setter = null;
            for (Method m : v.getClass().getMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 1 && params[0] == type
                        && (m.getName().startsWith("set") || m.getName().startsWith("add"))) {
                    setter = m;
                    break;
                }
            }
            if (setter == null) {
                throw new IllegalStateException(v.getClass().getName() + " takes no " + type.getName());
            }
            try {
                setter.invoke(v, this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Inflates a layout into parent (attached when attach is set) and sets the lazy fields. */
    public View lazyInitializeLayout(int layoutResId, ViewGroup parent, boolean attach) {
        View v = context.getLayoutInflater().inflate(layoutResId, parent, false);
        if (attach && parent != null) parent.addView(v);
        injectViews(v, true);
        return v;
    }

    public PageActivity getContext() {
        return context;
    }

    public View getView() {
        return view;
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    public Resources getResources() {
        return context.getResources();
    }

    public boolean post(Runnable r) {
        return view.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMs) {
        return view.postDelayed(r, delayMs);
    }

    public boolean isAttached() {
        return view != null && view.getParent() != null;
    }

    public void onShow() {
    }

    public void onShown() {
    }

    public void onHide() {
    }

    public void onHidden() {
    }

    public void onCover() {
    }

    public void onCovered() {
    }

    public void onUncover(Object arg) {
    }

    public void onUncovered(Object arg) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(android.os.Bundle outState) {
    }

    public void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }
}
