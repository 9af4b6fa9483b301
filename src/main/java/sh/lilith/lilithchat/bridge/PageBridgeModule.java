/*
 * Exposes page-level bridge methods under the module name "page": closing the current page, a
 * gallery entry point, and question and alert dialogs. Dialog buttons carry action strings that
 * the private dispatchUrl routes when clicked, either back into the shared bridge registry or into
 * a WebView as script. Omitted parameters take the defaultRaw values declared on @BridgeParam.
 */
package sh.lilith.lilithchat.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.app.web.BridgeContext;
import sh.lilith.lilithchat.support.jsbridge.BridgeModuleBase;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeMethod;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeParam;
import sh.lilith.lilithchat.support.jsbridge.annotation.ModuleName;
import sh.lilith.lilithchat.core.log.Logger;

@ModuleName("page")
public class PageBridgeModule extends BridgeModuleBase
{

	@BridgeMethod("close")
	public void closePage(BridgeContext context, @BridgeParam(value = "anim", defaultRaw = "true") boolean anim) {
		// anim defaults to true, so the page pops with animation unless the caller sends false.
		context.getActivity().getPageManager().popPage(anim);
	}

	@BridgeMethod("gallery")
	public void openGallery(BridgeContext context, @BridgeParam("urls") String urls, @BridgeParam(value = "pos", defaultRaw = "0") int pos) {
		if (!TextUtils.isEmpty(urls)) {
			// Urls arrive joined by '`', the same separator that openUrls in the common module
			// splits on.
			String[] arr = urls.split("`");
			List<String> list = new ArrayList<>(arr.length);
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
		} else {
			Logger.warn("Argument 'urls' not found");
		}
		return;
	}

	private void dispatchUrl(BridgeContext context, String url) {
		// A null or empty action, such as an omitted confirmAction, makes a click do nothing
		// beyond the dialog's own dismissal.
		if (url == null || url.length() == 0) {
			return;
		}

		if (url.startsWith("wh://")) {
			BridgeModuleRegistry.getRegistry().invoke(context, url);
		} else if (!url.startsWith("http")) {
			if (url.startsWith("javascript:")) {
				if (context instanceof WebView) {
					((WebView) context).loadUrl(url);
				}
			} else {
				Logger.error("Wrong action? " + url);
			}
		}
	}

	@BridgeMethod("questionDialog")
	public void showQuestionDialog(BridgeContext context, @BridgeParam("title") String title, @BridgeParam("content") String content,
								   @BridgeParam(value = "confirmButton", defaultRaw = "确定") String confirmButtonText, @BridgeParam("confirmAction") final String confirmAction,
								   @BridgeParam(value = "cancelButton", defaultRaw = "取消") String cancelButtonText, @BridgeParam("cancelAction") final String cancelAction) {
		// A final copy lets the anonymous click listeners capture the context.
		final BridgeContext ctx = context;
		new AlertDialog.Builder(context.getActivity()).setTitle(title).setMessage(content)
				.setPositiveButton(confirmButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispatchUrl(ctx, confirmAction);
					}
				})
				.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispatchUrl(ctx, cancelAction);
					}
				}).show();
	}

	@BridgeMethod("alertDialog")
	public void showAlertDialog(BridgeContext context, @BridgeParam("title") String title, @BridgeParam("content") String content,
								   @BridgeParam(value = "button", defaultRaw = "确定") String buttonText,
								   @BridgeParam(value = "cancelable", defaultRaw = "true") boolean cancelable,
								   @BridgeParam(value = "cancel_on_touch_outside", defaultRaw = "true") boolean cancelOnTouchOutside,
								   @BridgeParam("action") final String action) {
		final BridgeContext ctx = context;
		// The dialog is created rather than shown from the builder because
		// setCanceledOnTouchOutside is a Dialog method that has to be applied before show.
		AlertDialog dialog = new AlertDialog.Builder(context.getActivity()).setTitle(title).setMessage(content)
				.setCancelable(cancelable)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispatchUrl(ctx, action);
					}
				}).create();
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
	}
}
