// Stand-in for the platform: the list page of an entity.
package kd.bos.mvc.list;

import kd.bos.filter.PinnedConditionCollection;

public class ListView extends AbstractListView {
    private PinnedConditionCollection pinnedCondition;

    public PinnedConditionCollection getPinnedCondition() {
        return pinnedCondition;
    }

    public void setPinnedCondition(PinnedConditionCollection pinnedCondition) {
        this.pinnedCondition = pinnedCondition;
        record("pinned condition " + pinnedCondition);
    }
}
