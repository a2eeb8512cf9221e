// PLACEHOLDER (issue 8 writes it): stand-in for the host platform.
package kd.bos.servicehelper.botp;

import kd.bos.entity.LinkSetElement;

public class ConvertMetaServiceHelper {
	public static LinkSetElement loadLinkSet(String formId) {
		throw new UnsupportedOperationException("placeholder");
	}
}
