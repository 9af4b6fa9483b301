/*
 * Holds one trie node per character, keyed by one-character strings; addWord follows or creates
 * each character's node and marks the last as a word.
 */
package sh.lilith.lilithchat.b.filter;

import java.util.HashMap;
import java.util.Map;

class TrieNode {
	Map<String, TrieNode> children = new HashMap<String, TrieNode>();
	boolean isWord;

	void addWord(String s) {
		if (s == null || s.length() == 0)
			return;

		TrieNode n = this;
		for (int i = 0; i < s.length(); i++) {
			String ch = String.valueOf(s.charAt(i));
			if (n.children.get(ch) != null) {
				n = n.children.get(ch);
			} else {
				TrieNode t = new TrieNode();
				n.children.put(ch, t);
				n = t;
			}
		}

		n.isWord = true;
	}
}
