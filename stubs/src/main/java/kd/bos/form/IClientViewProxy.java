// Stand-in for the host platform: actions sent to the client.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String action, Object param);
}
