// Stand-in for the host platform: an entry nested in an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
