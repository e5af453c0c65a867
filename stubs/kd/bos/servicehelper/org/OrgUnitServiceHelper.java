// Stand-in for the platform: org structure queries, answered from t_org_structure, t_org_org and t_org_viewschema.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    /** The org-management mode (1 single org, 2 multi-org, 3 group): the setting `orgmanagemode`, 0 when unset. */
    public static int getOrgmanageMode() {
        String mode = RequestContext.getSetting("orgmanagemode");
        return mode == null || mode.trim().isEmpty() ? 0 : Integer.parseInt(mode.trim());
    }

    /** The root org: the org at the top of the structure (no parent), the smallest id when several views have roots. */
    public static long getRootOrgId() {
        Long root = DB.query(DBRoute.base,
                "select min(forgid) from t_org_structure where coalesce(fparentid, 0) = 0 and fenable = '1'",
                rs -> rs.next() ? (Long) rs.getObject(1) : null);
        return root == null ? 0L : root;
    }

    /** Whether the org belongs to the view of that number. */
    public static boolean checkOrgFunction(Long orgId, String viewNumber) {
        long viewId = getViewId(viewNumber);
        return orgId != null && getParentMap(viewId, true).containsKey(orgId);
    }

    /** All superiors of the org in the view, from the top down, without the org itself. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return superiors(getParentMap(getViewId(viewNumber), true), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = getParentMap(getViewId(viewNumber), true);
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, superiors(parents, orgId));
        }
        return result;
    }

    /** The direct superior of the org in the view (empty list for the root or an org outside the view). */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        Long parent = getParentMap(getViewId(viewNumber), true).get(orgId);
        List<Long> result = new ArrayList<>(1);
        if (parent != null && parent != 0L) {
            result.add(parent);
        }
        return result;
    }

    /** The enabled orgs of the view. */
    public static List<Long> getAllOrg(String viewNumber) {
        return new ArrayList<>(getParentMap(getViewId(viewNumber), true).keySet());
    }

    /** The orgs of the view; with onlyEnable the disabled ones are left out. */
    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnable) {
        return new ArrayList<>(getParentMap(viewId, onlyEnable).keySet());
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return subordinates(getViewId(viewNumber), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewId == null ? -1L : viewId, orgIds, includeSelf);
    }

    /**
     * The root node of the view's org tree: the node of `param.id` when it is set, else the org at
     * the top of the view (hidden parents of an org range are filled up to that top). Null when
     * the view has no such org.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, Long> parents = getParentMap(param.getOrgViewId(), true);
        Long id = param.getId();
        if (id == null) {
            for (Map.Entry<Long, Long> entry : parents.entrySet()) {
                if (entry.getValue() == null || entry.getValue() == 0L || !parents.containsKey(entry.getValue())) {
                    id = entry.getKey();
                    break;
                }
            }
        }
        if (id == null || !parents.containsKey(id)) {
            return null;
        }
        Map<Long, String> names = getOrgNames();
        Long parent = parents.get(id);
        String parentId = parent == null || parent == 0L || param.getId() == null ? "" : String.valueOf(parent);
        return new TreeNode(parentId, String.valueOf(id), names.get(id));
    }

    /** The direct children of `param.id` in the view, each carrying its whole subtree (leaves have no child list). */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Long> parents = getParentMap(param.getOrgViewId(), true);
        Map<Long, List<Long>> children = childMap(parents);
        Map<Long, String> names = getOrgNames();
        List<TreeNode> nodes = new ArrayList<>();
        if (param.getId() == null) {
            return nodes;
        }
        for (Long child : children.getOrDefault(param.getId(), Collections.emptyList())) {
            nodes.add(buildNode(child, param.getId(), children, names));
        }
        return nodes;
    }

    private static TreeNode buildNode(Long orgId, Long parentId, Map<Long, List<Long>> children, Map<Long, String> names) {
        TreeNode node = new TreeNode(String.valueOf(parentId), String.valueOf(orgId), names.get(orgId));
        List<Long> childIds = children.get(orgId);
        if (childIds != null && !childIds.isEmpty()) {
            List<TreeNode> list = new ArrayList<>(childIds.size());
            for (Long child : childIds) {
                list.add(buildNode(child, orgId, children, names));
            }
            node.setChildren(list);
        }
        return node;
    }

    /** The id of the view of that number (the number is also tried as an id); -1 when there is none. */
    static long getViewId(String viewNumber) {
        if (viewNumber == null) {
            return -1L;
        }
        Long id = DB.query(DBRoute.base, "select fid from t_org_viewschema where fnumber = ?", new Object[] {viewNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (id == null && viewNumber.matches("\\d+")) {
            id = DB.query(DBRoute.base, "select fid from t_org_viewschema where fid = ?",
                    new Object[] {Long.parseLong(viewNumber)}, rs -> rs.next() ? rs.getLong(1) : null);
        }
        return id == null ? -1L : id;
    }

    /** Org id to parent org id (0 for a top org) of the view's structure, ordered by long number. */
    private static Map<Long, Long> getParentMap(long viewId, boolean onlyEnable) {
        String sql = "select forgid, fparentid from t_org_structure where fviewid = ?"
                + (onlyEnable ? " and fenable = '1'" : "") + " order by flongnumber, forgid";
        return DB.query(DBRoute.base, sql, new Object[] {viewId}, rs -> {
            Map<Long, Long> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getLong(2));
            }
            return map;
        });
    }

    private static Map<Long, List<Long>> childMap(Map<Long, Long> parents) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            children.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }
        return children;
    }

    private static List<Long> superiors(Map<Long, Long> parents, long orgId) {
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent) && parent != orgId) {
            result.add(0, parent);
            parent = parents.get(parent);
        }
        return result;
    }

    private static List<Long> subordinates(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = childMap(getParentMap(viewId, true));
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                result.add(orgId);
            }
            List<Long> queue = new ArrayList<>(children.getOrDefault(orgId, Collections.emptyList()));
            for (int i = 0; i < queue.size(); i++) {
                if (result.add(queue.get(i))) {
                    queue.addAll(children.getOrDefault(queue.get(i), Collections.emptyList()));
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static Map<Long, String> getOrgNames() {
        return DB.query(DBRoute.base, "select fid, fname from t_org_org", rs -> {
            Map<Long, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getString(2));
            }
            return map;
        });
    }
}
