// Stand-in for the host platform: the multi-language value a data object holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String text) {
		super(text);
	}
}
