// Stand-in for the platform: asks a query for distinct main-entity rows.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
