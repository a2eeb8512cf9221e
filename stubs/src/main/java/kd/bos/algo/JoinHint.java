// Stand-in for the host platform: hints for a join.
package kd.bos.algo;

public class JoinHint {
	private boolean nullAsZero;

	public boolean isNullAsZero() {
		return nullAsZero;
	}

	public void setNullAsZero(boolean nullAsZero) {
		this.nullAsZero = nullAsZero;
	}
}
