// Stand-in for the platform: the assignment service (free and level-by-level assignment, tree integrity), writing the use tables.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataAssignService {

    private final String entity;
    private Long assignOrgId;
    private Map<Long, Set<Long>> assignOrgMap;

    public BaseDataAssignService(String entity) {
        this.entity = entity;
    }

    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    /** Which orgs each org passes the records on to (level-by-level assignment). */
    public void setAssignOrgMap(Map<Long, Set<Long>> assignOrgMap) {
        this.assignOrgMap = assignOrgMap;
    }

    /** Free assignment from the assign org; the answer holds the failures (data id, org id, message). */
    public Map<Long, Map<Long, String>> batchAssign(List<Long> dataIds, List<Long> orgIds) {
        return BaseDataServiceHelper.batchAssignWithDetail(entity, assignOrgId, dataIds, orgIds);
    }

    /**
     * Level-by-level assignment: starting at the assign org, each org passes the records to the
     * orgs the assign map gives it; orgs the map does not reach receive them from the assign org.
     */
    public Map<Long, Map<Long, String>> batchCuAssign(Set<Long> dataIds, Set<Long> orgIds, Long assignOrgId) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>(dataIds);
        Set<Long> reached = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>(Collections.singletonList(assignOrgId));
        for (int i = 0; assignOrgMap != null && i < queue.size(); i++) {
            Long from = queue.get(i);
            for (Long to : assignOrgMap.getOrDefault(from, Collections.emptySet())) {
                if (orgIds.contains(to) && reached.add(to)) {
                    merge(result, BaseDataServiceHelper.batchAssignWithDetail(entity, from, ids,
                            Collections.singletonList(to)));
                    queue.add(to);
                }
            }
        }
        List<Long> rest = new ArrayList<>(orgIds);
        rest.removeAll(reached);
        rest.remove(assignOrgId);
        if (!rest.isEmpty()) {
            merge(result, BaseDataServiceHelper.batchAssignWithDetail(entity, assignOrgId, ids, rest));
        }
        return result;
    }

    /** The records with their ancestors the org uses (tree data is assigned whole), with their numbers, ancestors first. */
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long orgId, boolean withParents) {
        Map<Long, DynamicObject> rows = usableRows(orgId);
        Map<Long, String> result = new LinkedHashMap<>();
        for (Long id : ids) {
            List<Long> chain = new ArrayList<>();
            Long current = id;
            while (current != null && rows.containsKey(current) && !chain.contains(current)) {
                chain.add(0, current);
                current = withParents ? rows.get(current).getLong("parent") : null;
            }
            for (Long node : chain) {
                result.put(node, rows.get(node).getString("number"));
            }
        }
        return result;
    }

    public Map<Long, String> getAllTreeNode(List<DynamicObject> leafRows, Long orgId) {
        List<Long> ids = new ArrayList<>(leafRows.size());
        for (DynamicObject row : leafRows) {
            ids.add(row.getLong("id"));
        }
        return checkTreeDataAssign(ids, orgId, true);
    }

    /**
     * The tree (roots with children) of the records the org uses whose long numbers are given,
     * leaves only when selected; node id = record id, text = its control strategy.
     */
    public List<TreeNode> getIntegrityNodes(List<String> longNumbers, Set<Long> leafIds, Long orgId) {
        Set<String> numbers = new LinkedHashSet<>(longNumbers);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : usableRows(orgId).values()) {
            long id = row.getLong("id");
            if (!numbers.contains(row.getString("longnumber")) || row.getBoolean("isleaf") && !leafIds.contains(id)) {
                continue;
            }
            nodes.put(String.valueOf(id), new TreeNode(String.valueOf(row.getLong("parent")), String.valueOf(id),
                    row.getString("ctrlstrategy")));
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }

    private Map<Long, DynamicObject> usableRows(Long orgId) {
        Collection<Long> ids = BaseDataUseRange.usableIds(entity, Collections.singletonList(orgId), false);
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,longnumber,parent,isleaf,ctrlstrategy",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))})) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    private static void merge(Map<Long, Map<Long, String>> result, Map<Long, Map<Long, String>> part) {
        part.forEach((dataId, errors) -> result.computeIfAbsent(dataId, k -> new LinkedHashMap<>()).putAll(errors));
    }
}
