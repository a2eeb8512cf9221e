// Stand-in for the host platform: logs go to standard error when -Dstandin.log=true, else nowhere.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		boolean on = Boolean.getBoolean("standin.log");
		return new Log() {
			public void info(String msg) {
				write("INFO", msg);
			}

			public void error(String msg) {
				write("ERROR", msg);
			}

			public void error(String msg, Throwable e) {
				write("ERROR", msg + ": " + e);
			}

			public void warn(String msg) {
				write("WARN", msg);
			}

			private void write(String level, String msg) {
				if (on) {
					System.err.println(level + " " + type.getSimpleName() + ": " + msg);
				}
			}
		};
	}
}
