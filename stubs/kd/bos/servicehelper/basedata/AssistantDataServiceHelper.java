// Stand-in for the platform: assistant-data control, answered from the group (bos_assistantdatagroup: ctrlstrategy, ctrlview, createorg).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssistantDataServiceHelper {

    private static final String GROUP = "bos_assistantdatagroup";

    /**
     * The detail records of the group that the org sees: with strategy "5" (global share) all of
     * them; with "7" (private) those it created; otherwise ("6") those created by it or by one of
     * its superiors in the group's control view.
     */
    public static QFilter getAssistantDataFilter(long groupId, long orgId) {
        DynamicObject group = group(groupId);
        QFilter filter = new QFilter("group", "=", groupId);
        String strategy = group == null ? null : group.getString("ctrlstrategy");
        if ("5".equals(strategy)) {
            return filter;
        }
        if ("7".equals(strategy)) {
            return filter.and(new QFilter("createorg", "=", orgId));
        }
        String view = group == null ? null : group.getString("ctrlview.number");
        List<Long> orgs = OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId);
        orgs.add(orgId);
        return filter.and(new QFilter("createorg", "in", orgs));
    }

    /** The number of the group's control view, or null. */
    public static String getAssistantDataCtrlView(Long groupId) {
        DynamicObject group = group(groupId);
        return group == null ? null : group.getString("ctrlview.number");
    }

    public static String getAssistantDataCtrlstrategy(Long groupId) {
        DynamicObject group = group(groupId);
        return group == null ? null : group.getString("ctrlstrategy");
    }

    private static DynamicObject group(Long groupId) {
        return QueryServiceHelper.queryOne(GROUP, "id,ctrlstrategy,ctrlview.number,createorg",
                new QFilter[] {new QFilter("id", "=", groupId)});
    }
}
