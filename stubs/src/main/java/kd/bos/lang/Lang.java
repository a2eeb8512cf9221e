// Stand-in for the host platform: languages.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US;

	public static Lang get() {
		return zh_CN;
	}
}
