/*
 * Masks blacklisted words with three asterisks using a character trie. The singleton, built once
 * by its holder class, reads one word per line from a raw resource when a context is available.
 * maskSensitiveWords walks the trie from each position, replaces the longest word found along that
 * path, and restarts the scan from the start of the changed string.
 */
package sh.lilith.lilithchat.b.filter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * 脏词过滤类，可过滤一般中英文脏词拼写
 *
 */
public class SensitiveWordFilter {
	private TrieNode trie;

	public static final SensitiveWordFilter getInstance(){
		return Holder.instance;
	}

	private SensitiveWordFilter() {
		BufferedReader reader = null;
		Context context = LilithChatInternal.getContext();
		try{
			if(context != null){
				reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.black)));
				String line;
				trie = new TrieNode();
				while ((line = reader.readLine()) != null) {
					if(line.length() == 0)
						continue;
					trie.addWord(line);
				}
			}
		}catch(Exception e){
			// Any read failure discards words already loaded, so masking then changes nothing.
			trie = new TrieNode();
		}finally {
		    IoUtils.closeQuietly(reader);
		}
	}

	/**
	 * Loaded on the first getInstance call, so the resource is read then and only once.
	 */
	private static class Holder {
		private static final SensitiveWordFilter instance = new SensitiveWordFilter();
	}

	/**
	 * 将输入字符串中的敏感词替换为一定数目的星号，返回结果字符串，对于输入 null 直接返回
	 * 
	 * @param input
	 *            需进行过滤的字符串
	 * @return 脏词被已星号替换后的字符串
	 */
	public String maskSensitiveWords(String input) {
		if (input == null || input.length() == 0)
			return input;

		for (int i = 0; i < input.length(); i++) {
			String ch = String.valueOf(input.charAt(i));
			TrieNode trie = this.trie.children.get(ch);
			if (trie == null)
				continue;

			// A word on the last character returns at once, since earlier positions were already
			// scanned without a match.
			if (input.length() - i == 1 && trie.isWord)
				return input.substring(0, i) + "***" + input.substring(i + 1);

			// A first character that is itself a word is the shortest match found so far.
			int pos = trie.isWord ? 1 : -1, index = i + 1;
			while (true) {
				// The end of the input ends the path like a character with no child.
				ch = index < input.length() ? String.valueOf(input.charAt(index)) : null;
				TrieNode t = ch == null ? null : trie.children.get(ch);
				if (t != null) {
					trie = trie.children.get(ch);
					index++;
					boolean longer = false;
					if(index < input.length()){
						ch = String.valueOf(input.charAt(index));
						if(trie.children.get(ch) != null){
							longer = true;
						}
					}
					if (trie.isWord) {
						// pos holds the length of the longest word matched so far.
						pos = index - i;
						if(longer){
							// 开始尝试更长的词
							continue;
						}else{
							// E.g. words ab and abc, input xabcd: at i=1, pos becomes 2, then 3,
							// so xabcd becomes x***d.
							input = input.substring(0, i) + "***" + input.substring(i + pos);
							// 替换后从头重新扫描
							i = -1;
							break;
						}
					}
					continue;
				} else {
					if (trie.isWord) {
						input = input.substring(0, i) + "***" + input.substring(i + 1);
						i = -1;
						break;
					} else if (pos > 0) {
						input = input.substring(0, i) + "***" + input.substring(i + pos);
						i = -1;
						break;
					}

				}

				// No word on this path; try the next position.
				break;
			}

		}

		return input;
	}
}
