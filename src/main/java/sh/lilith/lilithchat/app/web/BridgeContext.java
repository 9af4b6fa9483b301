package sh.lilith.lilithchat.app.web;

import net.neevek.android.lib.paginize.PageActivity;

/** What a web page hands the JS bridge: the chat Activity holding its page. */
public interface BridgeContext {
    PageActivity getActivity();
}
