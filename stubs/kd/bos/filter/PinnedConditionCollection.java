// Stand-in for the platform: the conditions pinned above a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class PinnedConditionCollection extends ArrayList<PinnedCondition> {
    public PinnedConditionCollection(List<PinnedCondition> conditions) {
        super(conditions);
    }
}
