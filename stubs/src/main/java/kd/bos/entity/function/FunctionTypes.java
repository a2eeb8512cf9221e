// PLACEHOLDER (issue 4 writes it): stand-in for the host platform.
package kd.bos.entity.function;

public class FunctionTypes {
	public static FunctionTypes get() {
		throw new UnsupportedOperationException("placeholder");
	}

	public static String serializeToXML(FunctionTypes types) {
		throw new UnsupportedOperationException("placeholder");
	}
}
