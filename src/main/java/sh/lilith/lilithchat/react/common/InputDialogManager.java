/*
 * Keeps a single input dialog and relays its lifecycle and text-editing callbacks to JavaScript.
 * Show, hide, dismiss and clear requests can arrive on any thread, so they are posted to the main
 * thread, and the dialog field is checked again when the task runs. The text-watcher and button
 * callbacks all emit "LLCInputDialogTextChanged", with a numeric "type" that tells them apart: 1
 * is a text change, 2 is edit end, 3 is cancel, 4 is a selection change and 5 is confirm. For each
 * edit, beforeTextChanged must run before onTextChanged, because the second method reads the
 * snapshot the first one stores.
 */
package sh.lilith.lilithchat.react.common;

import android.app.Activity;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.react.views.RNInputDialog;

public class InputDialogManager extends RNBaseEventEmitter {
    private static final InputDialogManager INSTANCE = new InputDialogManager();

    /**
     * Created and replaced only inside the main-thread task in presentDialog, but read from
     * whichever thread calls the public methods.
     */
    private RNInputDialog dialog;

    /**
     * Last selection sent to JavaScript. Both values start at 0, so a first selection of (0, 0) is
     * never reported.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Full text just before the current edit. onTextChanged takes substrings of it using the
     * old-text offsets, so it must hold the text from the matching beforeTextChanged call.
     */
    private String previousText;

    private InputDialogManager() {}

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static InputDialogManager getInstance() {
        return INSTANCE;
    }

    public void dismissDialog() {
        if (!isDialogShowing()) {
            return;
        }

        if (dialog == null) {
            return;
        }

        // Dialog work runs on the main thread, so the field is checked again inside the task.
        // It may have changed between scheduling and running.
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void hideDialog() {
        if (!isDialogShowing()) {
            return;
        }

        if (dialog == null) {
            return;
        }

        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.hide();
                }
            }
        });
    }

    public void showDialog() {
        presentDialog(null, null, false);
    }

    /**
     * When a dialog is already showing, it is shown again as it is, and the new confirm text,
     * initial text and keyboard flag are ignored. Otherwise a fresh dialog is built on the main
     * thread, and any earlier hidden dialog is dismissed first, so a hidden dialog is replaced
     * rather than reused. The activity is checked again inside the task because it may have
     * finished after the task was scheduled.
     */
    public void presentDialog(final String confirmText, final String initText, final boolean showsKeyboard) {
        if (isDialogShowing()) {
            if (dialog != null) {
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ReactViewManager.getInstance().getActivity();
                        if (dialog != null && activity != null && !activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
            return;
        }

        if (ReactViewManager.getInstance().getActivity() != null) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ReactViewManager.getInstance().getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        dialog = new RNInputDialog(
                                activity,
                                confirmText,
                                0,
                                false,
                                false,
                                false,
                                initText,
                                500,
                                showsKeyboard
                        );
                        dialog.show();
                    }
                }
            });
        }
    }

    public void showDialogWithText(final String confirmButtonText, final String initText) {
        presentDialog(confirmButtonText, initText, false);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.toString();
    }

    /**
     * For example, previousText "abc" with "b" replaced by "x" gives start 1, before 1, count 1.
     * The changed part is "x" and the previous part is "b"; they differ, so the event carries
     * start 1 and end 2.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A call with nothing removed and nothing inserted carries no change.
        if (count == 0 && before == 0) {
            return;
        }

        String changedPartOfString = s.toString().substring(start, start + count);
        String previousPart = previousText.substring(start, start + before);

        // A replacement with identical text is not reported
        if (count == before) {
            if (changedPartOfString.equals(previousPart)) {
                return;
            }
        }

        if (!isContextReady()) {
            return;
        }

        WritableMap params = RNMapFactory.createMap();
        if (params == null) {
            return;
        }

        params.putInt("type", 1);
        params.putString("fullText", s.toString());
        params.putString("text", changedPartOfString);
        params.putString("previousText", previousPart);
        params.putInt("start", start);
        // end is measured in the old text (start + before), not in the new text.
        params.putInt("end", start + before);

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCInputDialogTextChanged", params);
    }

    /**
     * The new selection is stored even when JavaScript is not ready, so that change is never sent
     * later.
     */
    public void onSelectionChanged(int selStart, int selEnd) {
        if (selectionStart != selStart || selectionEnd != selEnd) {
            if (isContextReady()) {
                WritableMap params = RNMapFactory.createMap();
                if (params != null) {
                    params.putInt("type", 4);
                    params.putInt("start", selStart);
                    params.putInt("end", selEnd);

                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCInputDialogTextChanged", params);
                }
            }
            selectionStart = selStart;
            selectionEnd = selEnd;
        }
    }

    public void notifyConfirm() {
        if (isContextReady()) {
            WritableMap params = RNMapFactory.createMap();
            if (params != null) {
                params.putInt("type", 5);

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCInputDialogTextChanged", params);
            }
        }
    }

    public void notifyCancel() {
        if (isContextReady()) {
            WritableMap params = RNMapFactory.createMap();
            if (params != null) {
                params.putInt("type", 3);

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCInputDialogTextChanged", params);
            }
        }
    }

    public void notifyEditEnd() {
        if (isContextReady()) {
            WritableMap params = RNMapFactory.createMap();
            if (params != null) {
                params.putInt("type", 2);

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCInputDialogTextChanged", params);
            }
        }
    }

    /**
     * Unlike the show and hide paths, this does not check isShowing, so it also clears a hidden
     * dialog.
     */
    public void clearText() {
        if (dialog != null) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.clear();
                    }
                }
            });
        }
    }
}
