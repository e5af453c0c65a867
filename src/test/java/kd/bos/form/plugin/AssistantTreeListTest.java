/*
 * Drives the assistant-data tree list through the form runtime on the rows of assistant-seed.sql.
 * The tests check the cloud and group tree, the list rows a node click selects, the tree and list
 * toolbar actions with their refusal tips, management transfer, the lower-data query page and
 * row-click focus. Each test starts from a fresh session with the list reopened by open(), so
 * child pages are looked up as p2, p3 and so on in the order they open. Helpers read the tree
 * model, the bill list rows, the page cache and the last message the page showed. The one test
 * that edits cached entity metadata puts the delimiter back in a finally block.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.QueryServiceHelper;

/** The assistant-data tree list (AssistantTreeListEdit) and the lower-data query (AssistantLowerDataQuery), run through the form runtime. */
class AssistantTreeListTest extends HostTest {
    /**
     * The list page opened before each test; every helper and test reads it or clicks through it.
     */
    private ListView list;

    @Override
    protected String[] seeds() {
        // The ids, groups and orgs the assertions expect come from this script or from the inserts
        // a test runs itself.
        return new String[] {"assistant-seed.sql"};
    }

    @BeforeEach
    void open() {
        // Clearing the session first keeps pages of earlier tests out of getViews(), which the
        // size checks of 1 rely on; the row-click test calls open() again so the list rereads the
        // org-manage-mode setting it has just changed.
        SessionManager.reset();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bos_assistantdata_detail");
        list = (ListView) FormRuntime.open(p);
    }

    /**
     * Clicks the node as a user would, so the list plugin moves the current node and reloads the
     * rows for it.
     */
    private void node(String id) {
        ((TreeListView) list.getTreeListView()).clickNode(id);
    }

    private String last(BaseView view) {
        // The newest entry of what the view showed, such as "tip: ..." or "confirm: ... [YesNo]";
        // a view that showed nothing makes get fail with an index out of range.
        return view.getShown().get(view.getShown().size() - 1);
    }

    private static List<Object> rows(ListView view) {
        // Ids of the current rows in display order; the assertions compare whole lists, so order
        // matters.
        return view.getBillList().getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    private static List<String> children(ListView view, String id) {
        // Looks the node up from the root with the depth argument given; a node whose children
        // list is null gives an empty list, so a leaf group such as 10 equals Arrays.asList().
        TreeNode node = view.getTreeListView().getTreeModel().getRoot().getTreeNode(id, 9);
        List<String> ids = new ArrayList<>();
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> ids.add(c.getId()));
        }
        return ids;
    }

    private static BaseView page(String pageId) {
        // Finds a page of the current session by its page id.
        return SessionManager.getCurrent().getView(pageId);
    }

    private FilterContainer filter() {
        return list.getControl("filtercontainerap");
    }

    @Test
    void treeShowsCloudsThenGroupsOfTheOrgAndItsSuperiors() {
        // Clouds come cloud_2 first, then cloud_1, each holding the groups visible to org 100001;
        // the list caches 100001 as its createOrg on opening.
        assertEquals(Arrays.asList("cloud_2", "cloud_1"), children(list, "myroot"));
        assertEquals(Arrays.asList("12", "17", "18"), children(list, "cloud_2"));
        assertEquals(Arrays.asList("10"), children(list, "cloud_1"));
        assertEquals(Arrays.asList(), children(list, "10"));
        assertEquals("100001", list.getPageCache().get("createOrg"));
    }

    @Test
    void filterPanelOrgRebuildsTheTree() {
        // The first filter column is the create-org column: it defaults to 100001 and offers both
        // orgs.
        CommonFilterColumn column = (CommonFilterColumn) filter().getColumns().get(0);
        assertEquals(Arrays.asList("100001"), column.getDefaultValues());
        assertEquals("[100001 华东公司, 100002 华南公司]", column.getComboItems().toString());
        // Switching to 100002 updates the cached createOrg and rebuilds the tree, so cloud_2 keeps
        // only group 17 and group 10 gains child 11; the selected main org ids then hold 100002
        // followed by 100000.
        filter().search("createorg.id", "100002");
        assertEquals("100002", list.getPageCache().get("createOrg"));
        assertEquals(Arrays.asList("17"), children(list, "cloud_2"));
        assertEquals(Arrays.asList("11"), children(list, "10"));
        assertEquals(Arrays.asList(100002L, 100000L), filter().getSelectedMainOrgIds());
    }

    @Test
    void nodeClickFiltersTheList() {
        node("10");
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), rows(list));
        // Clicking a cloud lists the records of all its groups, so 105 joins the four rows of
        // group 10.
        node("cloud_1");
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L), rows(list));
        // With no current node the refreshed list is empty rather than unfiltered.
        list.getTreeListView().getTreeModel().setCurrentNodeId(null);
        list.refresh();
        assertEquals(Arrays.asList(), rows(list));
    }

    @Test
    void treeToolbarAddsEditsAndDeletesGroups() {
        node("cloud_2");
        list.click("btnnew");
        BaseView form = page("p2");
        // A new group under a cloud gets the cloud id, the addnew operate flag, the cached
        // createOrg and a tree_parent_id of key "parent".
        assertEquals("bos_assistantdatagroup (Modal) {id=cloud_2, operate=addnew, createOrg=100001, "
                + "tree_parent_id={value=cloud_2, key=parent}} pk null ADDNEW", form.getFormShowParameter().toString());
        form.getModel().setValue("number", "G10");
        form.getModel().setValue("fbizcloudid", "2");
        form.getModel().setValue("createorg", 100001L);
        form.getModel().setValue("ctrlview", 16L);
        form.invokeOperation("save");
        form.close();
        // Saving and closing reloads the tree, so cloud_2 grows from three groups to four.
        assertEquals(4, children(list, "cloud_2").size());

        node("12");
        list.click("btnedit");
        // Group 12 opens for editing, but group 10, which the next test shows belongs to another
        // creator, opens view-only.
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) page("p3").getFormShowParameter()).getStatus());
        node("10");
        list.click("btnedit");
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) page("p4").getFormShowParameter()).getStatus());

        node("18");
        list.click("btndel");
        assertEquals("confirm: 您确认删除辅助资料类别空类别？ [YesNo]", last(list));
        // Confirming the delete removes the row, drops node 18 from the tree and moves the current
        // node up to its cloud.
        list.answer(true);
        assertFalse(QueryServiceHelper.exists("bos_assistantdatagroup", 18L));
        assertFalse(children(list, "cloud_2").contains("18"));
        assertEquals("cloud_2", list.getTreeListView().getTreeModel().getCurrentNodeId());
    }

    @Test
    void treeToolbarRefusals() {
        // Each refusal shows a tip and opens nothing: new on a group node, delete of another org's
        // group, edit and delete of a cloud node, new under 100002 without permission, and new
        // with the org filter cleared.
        node("10");
        list.click("btnnew");
        assertEquals("tip: 请在云节点下新增分类。", last(list));
        list.click("btndel");
        assertEquals("tip: 当前组织不是分类的创建组织，禁止操作。", last(list));
        node("cloud_1");
        list.click("btnedit");
        assertEquals("tip: 不允许编辑云节点。", last(list));
        list.click("btndel");
        assertEquals("tip: 不允许删除云节点。", last(list));
        filter().search("createorg.id", "100002");
        list.click("btnnew");
        assertEquals("tip: 没有当前组织下的新增操作权限，禁止操作。", last(list));
        filter().search("createorg.id", "");
        list.click("btnnew");
        assertEquals("tip: 请先选择有效的业务组织。", last(list));
        // Only the list itself is open, proving that none of the refusals above opened a page.
        assertEquals(1, SessionManager.getCurrent().getViews().size());
    }

    @Test
    void listToolbarGuards() {
        // With no group selected the list refuses new; group 17 refuses it as group-controlled.
        list.itemClick("tblnew");
        assertEquals("tip: 新增辅助资料需选中云节点下的具体类别。如需增加类别，请点击左树的按钮“+”。", last(list));
        node("17");
        list.itemClick("tblnew");
        assertEquals("tip: 新增失败。该类别属于集团管控的资料，辅助资料只能由集团创建。", last(list));
        node("10");
        // 105 belongs to another creator; 101 has lower records, so it can neither be enabled nor
        // deleted alone.
        list.select(105L);
        list.itemClick("tblenable");
        assertEquals("tip: 当前组织不是辅助资料的创建组织，禁止操作。", last(list));
        list.select(101L);
        list.itemClick("tblenable");
        assertEquals("tip: 非叶子节点不能启用禁用。", last(list));
        list.itemClick("tbldel");
        assertEquals("tip: 已存在下级辅助资料，禁止操作。", last(list));
        // Deleting 101 together with its lower record 102 is accepted and leaves 103 and 104.
        list.select(101L, 102L);
        list.itemClick("tbldel");
        assertEquals(Arrays.asList(103L, 104L), rows(list));
        list.itemClick("tblnew");
        // Once a group is current, new opens the detail form with a tree_parent_id of key "group"
        // set to that group.
        assertEquals("bos_assistantdata_detail (MainNewTabPage) {tree_parent_id={value=10, key=group}} pk null ADDNEW",
                page("p2").getFormShowParameter().toString());
        filter().search("createorg.id", "100002");
        node("10");
        list.itemClick("tblnew");
        assertEquals("tip: 操作失败，你没有“辅助资料明细”的“新增”操作的功能权限，请联系管理员。。", last(list));
    }

    @Test
    void recordOfAnotherOrgOpensViewOnly() {
        node("10");
        // 104 of another org opens view-only, while 101 of the current org opens for editing.
        list.showBill(104L);
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) page("p2").getFormShowParameter()).getStatus());
        list.showBill(101L);
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) page("p3").getFormShowParameter()).getStatus());
    }

    @Test
    void managementTransferOpensTheOrgChangePage() {
        node("10");
        list.select(101L);
        list.itemClick("tborgchange");
        // After the confirmation the transfer page gets the selected ids and, in allIds, every
        // level they belong to: 101 plus its lower record 102.
        assertEquals("confirm: 管理权转让将转让选中资料的所有层级。确定执行？ [YesNo]", last(list));
        list.answer(true);
        FormShowParameter p = page("p2").getFormShowParameter();
        assertEquals("bos_org_change_page (Modal) {groupId=10, createOrg=100001, ids=[101], allIds=[101, 102], "
                + "entityId=bos_assistantdata_detail}", p.toString());
        node("12");
        list.select(121L);
        list.itemClick("tborgchange");
        // For record 121 of group 12 no allIds parameter is set.
        assertNull(page("p3").getFormShowParameter().getCustomParam("allIds"));
    }

    @Test
    void transferOfAllLevelsKeepsToTheGroup() {
        // Row 122 sits in group 12 under a long number starting with "01!"; selecting 102 must
        // still gather only 101 and 102, so the level search stays inside group 10.
        DB.execute(DBRoute.basedata, "insert into t_bas_assistantdataentry (fentryid, fgroupid, fnumber, fparentid, flongnumber,"
                + " fcreateorgid, fctrlstrategy, fctrlviewid) values (122, 12, '0102', 0, '01!0102', 100001, '6', 16)", new Object[0]);
        node("10");
        list.select(102L);
        list.itemClick("tborgchange");
        list.answer(true);
        assertEquals(Arrays.asList(101L, 102L), page("p2").getFormShowParameter().getCustomParam("allIds"));
    }

    @Test
    void transferOfAllLevelsTakesADotDelimiterLiterally() {
        JSONObject meta = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail").getMeta();
        // The entity metadata is cached across tests, so the delimiter set here is restored in the
        // finally block.
        meta.put("longNumberDLM", ".");
        try {
            // With "." as delimiter and 102 renumbered "01.0101", the same two ids are expected,
            // showing "." is matched as a plain character.
            DB.execute(DBRoute.basedata, "update t_bas_assistantdataentry set flongnumber = '01.0101' where fentryid = 102", new Object[0]);
            node("10");
            list.select(102L);
            list.itemClick("tborgchange");
            list.answer(true);
            assertEquals(Arrays.asList(101L, 102L), page("p2").getFormShowParameter().getCustomParam("allIds"));
        } finally {
            meta.put("longNumberDLM", "!");
        }
    }

    @Test
    void managementTransferRefusals() {
        node("10");
        // Refusals in order: no selected row, private record 103, group-controlled record 172, a
        // cloud node instead of a group, and no transfer permission under 100002.
        list.itemClick("tborgchange");
        assertEquals("tip: 请选择要执行的数据。", last(list));
        list.select(103L);
        list.itemClick("tborgchange");
        assertEquals("tip: “私有”型数据不支持管理权转让。", last(list));
        node("17");
        list.select(172L);
        list.itemClick("tborgchange");
        assertEquals("tip: “集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", last(list));
        node("cloud_2");
        list.select(121L);
        list.itemClick("tborgchange");
        assertEquals("tip: 请选择云节点下的具体类别。", last(list));
        filter().search("createorg.id", "100002");
        node("10");
        list.select(105L);
        list.itemClick("tborgchange");
        assertEquals("tip: 操作失败，你没有“辅助资料明细”的“管理权转让”操作的功能权限，请联系管理员。", last(list));
        // No refusal opened a page, so the session still holds only the list.
        assertEquals(1, SessionManager.getCurrent().getViews().size());
    }

    @Test
    void lowerDataQueryOpensInANewTab() {
        node("12");
        list.itemClick("tbllowerdataquery");
        ListShowParameter p = (ListShowParameter) page("p2").getFormShowParameter();
        assertEquals("bos_assistantdata_query", p.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The query page opens in a new tab with the current group id as a string and createOrg as
        // a Long.
        assertEquals("12", p.getCustomParam("groupId"));
        assertEquals(100001L, (Long) p.getCustomParam("createOrg"));
    }

    @Test
    void rowClickFocusesItsGroupAndSingleOrgModeHidesTransfer() {
        // Clicking a row makes its group current, focuses that node and expands every node on the
        // path from the cloud down to it.
        list.rowClick(102L);
        assertEquals("10", list.getTreeListView().getTreeModel().getCurrentNodeId());
        assertEquals("10", list.getTreeListView().getTreeView().getTreeState().getFocusNode().get("id"));
        assertTrue(list.getTreeListView().getTreeView().getTreeState().getExpandedNodes().containsAll(Arrays.asList("cloud_1", "10")));
        assertTrue(list.isVisible("tborgchange"));
        // Setting orgmanagemode to '1' and reopening the list hides the transfer item, which was
        // visible under the default setting.
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = '1' where fkey = 'orgmanagemode'", new Object[0]);
        open();
        assertFalse(list.isVisible("tborgchange"));
    }

    private ListView openQuery() {
        // No node is clicked first, so the query page is p2 of a fresh session.
        list.itemClick("tbllowerdataquery");
        return (ListView) page("p2");
    }

    @Test
    void lowerDataQueryListsTheOrgAndItsSubordinatesReadOnly() {
        ListView query = openQuery();
        // The query lists records of the org and its subordinates, including 131 of group 13,
        // which the main list's tree does not show.
        assertEquals(Arrays.asList(101L, 102L, 103L, 121L, 131L, 172L), rows(query));
        assertEquals(Arrays.asList("12", "18"), children(query, "cloud_2"));
        assertEquals(Arrays.asList("13"), children(query, "cloud_1"));
        // The query page is read-only: all three tree toolbar buttons are hidden.
        assertFalse(query.isVisible("btnnew") || query.isVisible("btnedit") || query.isVisible("btndel"));
        ((TreeListView) query.getTreeListView()).clickNode("13");
        assertEquals(Arrays.asList(131L), rows(query));
    }

    @Test
    void lowerDataQueryOpensOnTheListsOrg() {
        // Group 30 belongs to org 100002 only, so it appears just when the list is switched to
        // that org before opening the query.
        DB.execute(DBRoute.basedata, "insert into t_bas_assistantdata (fid, fnumber, fname, fparentid, fbizcloudid, fcreateorgid,"
                + " fctrlviewid, fctrlstrategy, fisgroupcontrol) values (30, 'G30', '华南类别', 0, '2', 100002, 16, '5', '0')", new Object[0]);
        filter().search("createorg.id", "100002");
        ListView query = openQuery();
        assertEquals(Arrays.asList("30"), children(query, "cloud_2"));
        assertEquals(Arrays.asList(105L), rows(query));
    }

    @Test
    void lowerDataQueryOrgPickerListsPermittedOrgs() {
        ListView query = openQuery();
        query.<FilterContainer>getControl("filtercontainerap").f7("createorg.id");
        // The org picker lists the orgs the user holds grants for; adding a grant row with org 0
        // for the entity widens it to four orgs.
        assertEquals(Arrays.asList(100001L, 100002L), rows((ListView) page("p3")));
        DB.execute(DBRoute.base, "insert into t_perm_grant (fuserid, forgid, fentitynum) values (1, 0, 'bos_assistantdata_detail')",
                new Object[0]);
        query.<FilterContainer>getControl("filtercontainerap").f7("createorg.id");
        assertEquals(4, rows((ListView) page("p4")).size());
    }
}
