// Stand-in for the platform: an entry property.
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
