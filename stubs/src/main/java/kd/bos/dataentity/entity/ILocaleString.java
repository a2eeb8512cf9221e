// Stand-in for the host platform: what every multi-language value offers.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String DEFAULT = "zh_CN";

	String getLocaleValue();

	void setLocaleValue(String text);
}
