// Stand-in for the host platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(Throwable cause, ErrorCode code, Object... args) {
		super(String.format(code.getMessage(), args), cause);
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(String.format(code.getMessage(), args));
	}
}
