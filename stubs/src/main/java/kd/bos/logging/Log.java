// Stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable e);

	void warn(String msg);
}
