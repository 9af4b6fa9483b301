/*
 * Creates up to four components by reflection from fixed class names, one per slot number, and
 * starts them. initComponents asks getComponent for slots 0 through COMPONENT_LAST and calls
 * onCreate on each one that is not null.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LLog;

public class ManagerFactory extends ReporterBase<AbstractJsInvoker> {
    public static final String LOG_TAG = "MainManagerCenter";

    public static final int COMPONENT_NONE = 0;

    public static final int COMPONENT_ABUSE_PREVENTION = 1;

    public static final int COMPONENT_TWO = 2;

    public static final int COMPONENT_THIRD = 3;

    public static final int COMPONENT_FOUR = 4;

    /**
     * Equals the highest slot; a new slot needs this raised or initComponents skips it.
     */
    public static final int COMPONENT_LAST = 4;

    public void initComponents() {
        for (int i = 0; i <= COMPONENT_LAST; i++) {
            AbstractJsInvoker manager = getComponent(i);
            if (manager != null) {
                manager.onCreate();
            }
        }
    }

    @Override
    public AbstractJsInvoker createComponent(int flag) {
        Class<?> cls = null;
        try {
            // Slot 0 and any unlisted flag leave cls null, so null is returned.
            switch (flag) {
                case COMPONENT_ABUSE_PREVENTION:
                    cls = Class.forName("com.galnotra.sdk.AbusePreventionService");
                    break;
                case COMPONENT_TWO:
                    cls = Class.forName("com.galnotra.sdk.e");
                    break;
                case COMPONENT_THIRD:
                    cls = Class.forName("com.galnotra.sdk.domestic.abuse.AbusePreventionDialogManager");
                    break;
                case COMPONENT_FOUR:
                    cls = Class.forName("com.galnotra.sdk.d");
                    break;
            }
            if (cls != null) {
                // Needs an accessible no-argument constructor; a missing class, failed
                // construction or wrong type is logged and gives null.
                return (AbstractJsInvoker) cls.newInstance();
            }
        } catch (Exception ex) {
            LLog.d(LOG_TAG, "createComponent fail " + ex.getMessage());
        }
        return null;
    }
}
