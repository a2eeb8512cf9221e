// Stand-in for the host platform: the id of this running instance.
package kd.bos.instance;

public class Instance {
	public static String getInstanceId() {
		return "standin";
	}
}
