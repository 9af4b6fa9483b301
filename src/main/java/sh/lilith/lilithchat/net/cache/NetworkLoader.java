/*
 * Fetches a response for a tag and JSON body; ResponseCache treats null as failure.
 */
package sh.lilith.lilithchat.net.cache;

public interface NetworkLoader {
	NetworkResponse load(String tag, String postData);
}
