package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料分配：分配失败提示、组织树节点查找
 */
public class BaseDataAssignServiceHelper {

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * Shows the failures of an assignment (data id to org id to message). One failure is a tip
     * "<number>：<message>"; several are a message box with their count and one line each, naming
     * the org. A data id without a number in idNumMap is shown by its id.
     */
    public static void noticeAfterAssignError(Map<Long, Map<Long, String>> checkAssignRes, Map<Long, String> idNumMap,
                                              IFormView view) {
        List<Object[]> failures = new ArrayList<>();
        Set<Long> orgIds = new HashSet<>();
        checkAssignRes.forEach((dataId, orgErrors) -> orgErrors.forEach((orgId, msg) -> {
            String number = idNumMap.get(dataId);
            failures.add(new Object[] {number == null ? String.valueOf(dataId) : number, orgId, msg});
            orgIds.add(orgId);
        }));
        if (failures.isEmpty()) {
            return;
        }
        if (failures.size() == 1) {
            view.showTipNotification(failures.get(0)[0] + "：" + failures.get(0)[2]);
            return;
        }
        Map<Long, String> orgNames = new HashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[] {new QFilter("id", "in", orgIds)})) {
            orgNames.put(org.getLong("id"), org.getString("name"));
        }
        String line = ResManager.loadKDString("%1$s：分配给“%2$s”失败，%3$s", "BaseDataAssignServiceHelper_0", SYSTEM_TYPE);
        StringJoiner joiner = new StringJoiner("\r\n");
        for (Object[] failure : failures) {
            String orgName = orgNames.get((Long) failure[1]);
            joiner.add(String.format(line, failure[0], orgName == null ? String.valueOf(failure[1]) : orgName, failure[2]));
        }
        String title = ResManager.loadKDString("存在%1$s条分配失败数据。", "BaseDataAssignServiceHelper_1", SYSTEM_TYPE);
        view.showMessage(String.format(title, failures.size()), joiner.toString(), MessageTypes.Default);
    }

    /**
     * The node with that id in the list (the flat list of cached org nodes, or their children),
     * or null.
     */
    public static TreeNode getTreeNode(String nodeId, List<TreeNode> nodes) {
        if (nodeId == null || nodes == null) {
            return null;
        }
        for (TreeNode node : nodes) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Appends every descendant of the node (not the node itself) to the list. A null node or
     * null children add nothing.
     */
    public static void getChildrenNodeList(TreeNode node, List<TreeNode> childNodes) {
        if (node == null || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            if (child != null) {
                childNodes.add(child);
                getChildrenNodeList(child, childNodes);
            }
        }
    }
}
