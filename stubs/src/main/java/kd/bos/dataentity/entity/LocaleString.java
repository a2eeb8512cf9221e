// Stand-in for the host platform: a text with one value per language (one language here).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString implements ILocaleString {
	private final Map<String, String> items = new HashMap<>();

	public LocaleString() {
	}

	public LocaleString(String text) {
		setLocaleValue(text);
	}

	public LocaleString(String lcid, String text) {
		items.put(lcid, text);
		items.put(DEFAULT, text);
	}

	/**
	 * Always reads the zh_CN item in this stub, while the platform's LocaleString gives the item
	 * of the current language.
	 */
	public String getLocaleValue() {
		return items.get(DEFAULT);
	}

	public void setLocaleValue(String text) {
		items.put(DEFAULT, text);
	}

	public String getItem(String lcid) {
		String v = items.get(lcid);
		return v == null ? getLocaleValue() : v;
	}

	public Map<String, String> getItems() {
		return items;
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
