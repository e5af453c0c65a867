// Stand-in for the platform: the group reference of an entity listed in a tree of groups.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public boolean isNeedRefreshTree() {
        return getMeta().getBooleanValue("needRefreshTree");
    }
}
