// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode bOS = new ErrorCode("bos", "%s");
}
