// Stand-in for the platform: an entry property.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
