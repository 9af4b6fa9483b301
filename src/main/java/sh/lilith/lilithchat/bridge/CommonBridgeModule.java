/*
 * Exposes native helpers to bridge calls under the module name "common": signing input,
 * re-dispatching urls, package checks, logging, toasts, clipboard copy and starting activities.
 * Every method takes the BridgeContext first and reads named parameters through @BridgeParam.
 * Several use the context's activity to reach the PackageManager or to start an activity.
 * Exceptions from package lookups and launches are caught and printed rather than passed back to
 * the caller.
 */
package sh.lilith.lilithchat.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.app.web.BridgeContext;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.support.clipboard.ClipboardHelper;
import sh.lilith.lilithchat.support.jsbridge.BridgeModuleBase;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeMethod;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeModule;
import sh.lilith.lilithchat.support.jsbridge.annotation.BridgeParam;
import sh.lilith.lilithchat.support.jsbridge.annotation.ModuleName;
import sh.lilith.lilithchat.core.log.Logger;

@BridgeModule @ModuleName("common")
public class CommonBridgeModule extends BridgeModuleBase
{
	@BridgeMethod
	public String processInput(BridgeContext context, @BridgeParam("input") String input) {
		return AppUtils2.signParams(input);
	}

	// the list holds several urls separated by '`'
	@BridgeMethod
	public void openUrls(BridgeContext context, @BridgeParam("list") String list) {
		// Each piece goes back into the shared registry as its own bridge call, in order; e.g.
		// "a`b" runs a, then b.
		String[] urls = list.split("`");
		for (String url: urls) {
			BridgeModuleRegistry.getRegistry().invoke(context, url);
		}
	}

	@BridgeMethod("isAppInstalled")
	public boolean isAppInstalled(BridgeContext context, @BridgeParam("pkg_name") String pkgName)
	{
		try
		{
			PackageManager packageManager = context.getActivity().getPackageManager();
			// getPackageInfo reports a missing package by throwing, and the catch turns that into
			// false.
			PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
			return packageInfo != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@BridgeMethod("log")
	public void writeLog(BridgeContext context, @BridgeParam("msg") String msg) {
		Logger.info(msg);
	}


	@BridgeMethod("toast")
	public void showToast(BridgeContext context, @BridgeParam("msg") String msg) {
		ToastUtils.show(msg);
	}

	@BridgeMethod("copy2clipboard")
	public void copyToClipboard(BridgeContext context, @BridgeParam("content") String text,
										@BridgeParam("msg") String msg) {
		ClipboardHelper.getInstance(context.getActivity()).copy(text);
		// A missing msg falls back to a fixed confirmation text, so a toast is shown after every
		// copy.
		if (msg == null) {
			msg = "复制成功";
		}
		ToastUtils.show(msg);
	}

	// opens the url with the first installed browser out of a fixed set, else with the default handler
	@BridgeMethod("download")
	public void download(BridgeContext context, @BridgeParam("url") String url, @BridgeParam("name") String name)
	{
		Intent i;

		try
		{

			String pkg = null;
			PackageManager pm = context.getActivity().getPackageManager();
			// Package names are probed in a fixed order; a lookup that throws sends control to the
			// catch, which falls back to a bare intent.
			if (pm.getPackageInfo("com.UCMobile", 0) == null)
			{
				if (pm.getPackageInfo("com.tencent.mtt", 0) == null)
				{
					if (pm.getPackageInfo("com.baidu.browser.apps", 0) == null)
					{
						pkg = null;
					}
					else {
						pkg = "com.baidu.browser.apps";
					}
				}
				else {
					pkg = "com.tencent.mtt";
				}
			}
			else {
				pkg = "com.UCMobile";
			}

			if (pkg == null) {
				i = new Intent();
			} else {
				i = pm.getLaunchIntentForPackage(pkg);
			}
		}
		catch (Exception e)
		{
			i = new Intent();
		}
		// Whichever intent was chosen is turned into a VIEW of the url with the DEFAULT category
		// before it is started.
		i.addCategory("android.intent.category.DEFAULT");
		i.setAction("android.intent.action.VIEW");
		i.setData(Uri.parse(url));
		context.getActivity().startActivity(i);
	}

	@BridgeMethod("launchAppIfExists")
	public void launchApp(BridgeContext context, @BridgeParam("pkg_name") String pkgName, @BridgeParam("params") String params)
	{
		try {
			// A null launch intent means the package has no launcher entry, so nothing is started.
			Intent intent = context.getActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
			if (intent != null) {

				// The caller's params string is attached unparsed as an extra for the launched
				// app.
				intent.putExtra("youyisdk_params", params);
				context.getActivity().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
