// Stand-in for the host platform: convert metadata: a bill's link set (its metadata file's "linkSet").
package kd.bos.servicehelper.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;

public class ConvertMetaServiceHelper {
	public static LinkSetElement loadLinkSet(String formId) {
		return EntityMetadataCache.getLinkSet(formId);
	}
}
