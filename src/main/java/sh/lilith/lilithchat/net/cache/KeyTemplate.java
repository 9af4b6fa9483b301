/*
 * Turns a base key plus named parameters into a hashed cache key and a JSON request body. Values
 * come either one per parameter key, in order, or as a single ValueProvider that computes the
 * value for each key index. build falls back to the base key alone when the arguments don't match
 * the keys, while toJson throws instead. ResponseCache uses build for its cache key, toJson for
 * the request body and the version as the entry's time to live in seconds.
 */
package sh.lilith.lilithchat.net.cache;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.util.HashUtil;

/**
 * 缓存的key模板
 * 用于构造缓存使用的key
 */
public class KeyTemplate {

	/**
	 * ResponseCache passes this to putCache as the ttl, so it is the number of seconds a fetched
	 * entry stays fresh.
	 */
	private int version;

	/**
	 * 基础key
	 * baseKey 与 paramKey为一组, 构成完整的key
	 */
	private String baseKey;

	/**
	 * 参数key, 此key用于构造缓存key 与 baseKey 为一组
	 */
	private String[] keys;

	public KeyTemplate(String baseKey, int version, String... keys) {
		this.baseKey = baseKey;
		this.version = version;
		this.keys = keys;
	}

	/**
	 * Treats a null keys array as zero parameters, so loops and size checks need no null test.
	 */
	private int keyCount() {
		return keys != null ? keys.length : 0;
	}

	public int getVersion() {
		return version;
	}

	public String getBaseKey() {
		return baseKey;
	}

	// 参数仅为一个ValueProvider时返回它, 否则返回null
	private ValueProvider asProvider(Object[] paramValues) {
		boolean isProvider = paramValues != null && paramValues.length == 1 && paramValues[0] instanceof ValueProvider;
		return isProvider ? (ValueProvider) paramValues[0] : null;
	}

	/**
	 * 构造缓存使用的key
	 * @param paramValues 参数值
	 * @return 返回缓存key
	 */
	public String build(Object... paramValues) {
		// A single ValueProvider stands in for all values, whatever the number of keys.
		if (keys != null && keys.length > 0 && paramValues != null
				&& (keys.length == paramValues.length || asProvider(paramValues) != null)) {
			final ValueProvider provider = asProvider(paramValues);
			String key = baseKey;
			for (int i = 0; i < keys.length; i++) {
				// Example: baseKey "user", keys {"id","page"} and values (7, 2) give
				// "userid7page2" before hashing; a provider supplies computeValue(0) and
				// computeValue(1) instead.
				key += keys[i] + (provider != null ? provider.computeValue(i) : paramValues[i]);
			}
			return HashUtil.hash(key);
		} else {
			// Reached when there are no keys or the value count differs, e.g. two keys with one
			// plain value, so all such calls share the base key's hash.
			return HashUtil.hash(baseKey);
		}
	}

	/**
	 * 将参数转换为json
	 * @param paramValues 参数值
	 * @return 返回转换的json
	 */
	public JSONObject toJson(final Object... paramValues) {
		final ValueProvider provider = asProvider(paramValues);

		// Passes when both arrays are the same reference, their lengths agree, or a single
		// provider is given.
		boolean argsMismatched = !(keys == paramValues || keys != null &&
				paramValues != null && (keys.length == paramValues.length || provider != null));
		// A provider with no values array gets one sized to the key count, so the size check
		// passes and resolveValues has slots to fill.
		if (provider != null && provider.values == null) {
			provider.values = new Object[keyCount()];
		}
		boolean providerMismatched = provider != null && provider.size() != keyCount();

		if (argsMismatched || providerMismatched) {
			throw new IllegalArgumentException(String.format("paramKeys and paramValues do not match, keys=%s, values=%s",
					Arrays.toString(keys), Arrays.toString(provider != null ? provider.resolveValues() : paramValues)));
		}

		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < keyCount(); i++) {
				final Object value = provider != null ? provider.computeValue(i) : paramValues[i];
				json.put(keys[i], value);
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 自定义的参数值提供器
	 */
	public static abstract class ValueProvider {

		private Object[] values;

		/**
		 * 在此方法里计算相应的key对应的值
		 * @param keyIndex key对应的索引号
		 * @return 返回计算后的值
		 */
		public abstract Object computeValue(int keyIndex);

		/**
		 * 收集所有的值
		 * @return 返回收集的值
		 */
		public Object[] resolveValues() {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					values[i] = computeValue(i);
				}
			}
			return values;
		}

		public int size() {
			return values.length;
		}
	}
}
