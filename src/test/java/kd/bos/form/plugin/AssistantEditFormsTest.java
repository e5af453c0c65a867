/*
 * Exercises the assistant-data group form, the detail form and the org-change page by opening them
 * from the assistant-data tree list in one session. Each test acts as a user would: clicking tree
 * nodes and buttons, setting values, saving, importing and answering prompts. Helpers find the
 * newest view in the session, read field ids and list rows, and read or change seeded tables and
 * settings directly. Each test can therefore check both what the forms show and what they wrote,
 * starting from a reset session with the list open.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.OrgEdit;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.ImportRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

/** The group edit form (AssistantGroupEdit), the detail edit form (AssistantdataDetailPlugin) and the org-change page (OrgPermChangePlugin), opened from the assistant-data tree list. */
class AssistantEditFormsTest extends HostTest {
    /**
     * The list opened before each test; node and detailTransfer act on it.
     */
    private ListView list;

    @Override
    protected String[] seeds() {
        return new String[] {"assistant-seed.sql", "assistant-edit-seed.sql"};
    }

    @BeforeEach
    void open() {
        // Reset first, so that top() and the views only see pages opened by this test.
        SessionManager.reset();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bos_assistantdata_detail");
        list = (ListView) FormRuntime.open(p);
    }

    /**
     * Selects a tree node and presses a button. Ids starting with tbl are toolbar items and go
     * through itemClick; the rest are plain controls. Returns the newest view, which is the form
     * the button opened, or the list if nothing opened.
     */
    private BaseView node(String id, String button) {
        ((TreeListView) list.getTreeListView()).clickNode(id);
        if (button.startsWith("tbl")) {
            list.itemClick(button);
        } else {
            list.click(button);
        }
        return top();
    }

    /**
     * Takes the last of the session's views as the newest, which holds only while the views map
     * keeps them in opening order.
     */
    private static BaseView top() {
        List<BaseView> views = new ArrayList<>(SessionManager.getCurrent().getViews().values());
        return views.get(views.size() - 1);
    }

    /**
     * Opens a form directly, bypassing the list. params alternate key and value with String keys,
     * so an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static BaseView form(String formId, Object pk, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormRuntime.open(p);
    }

    /**
     * The last message the view has shown; a view that has shown nothing makes get throw
     * IndexOutOfBoundsException.
     */
    private static String last(BaseView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /**
     * Reference fields hold objects, so their primary key is returned; plain fields are returned
     * unchanged.
     */
    private static Object id(BaseView view, String field) {
        Object v = view.getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<Object> rows(BaseView view) {
        return ((ListView) view).getBillList().getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    /**
     * Entry tables are keyed by fentryid and the others by fid; returns null when no row matches.
     */
    private static Long creator(String table, long id) {
        String pk = table.endsWith("entry") ? "fentryid" : "fid";
        return DB.query(DBRoute.basedata, "select fcreateorgid from " + table + " where " + pk + " = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /**
     * First column of the first row, or null when the query returns no row.
     */
    private static Object one(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /**
     * Updates an existing setting row in place, so it only takes effect for keys the seeds already
     * hold.
     */
    private static void set(String key, String value) {
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = ? where fkey = ?", new Object[] {value, key});
    }

    // ---- AssistantGroupEdit ----

    @Test
    void newGroupTakesItsNodeAndClosingNamesTheNodeToRefresh() {
        // New from the cloud_2 node takes creator 100001 and cloud 2, and closing returns the node
        // id.
        BaseView form = node("cloud_2", "btnnew");
        assertEquals(100001L, id(form, "createorg"));
        assertEquals(2L, id(form, "fbizcloudid"));
        form.close();
        assertEquals("cloud_2", form.getReturnData());

        // Opened as a child of group 10 with createOrg, the form takes parent 10, cloud 1 and
        // control view 16, and the view is locked.
        BaseView child = form("bos_assistantdatagroup", null, "id", "10", "operate", "addnew", "createOrg", "100001");
        assertEquals(Arrays.asList(10L, 1L, 16L), Arrays.asList(id(child, "parent"), id(child, "fbizcloudid"), id(child, "ctrlview")));
        assertFalse(child.isEnabled("ctrlview"));
        child.close();
        assertEquals("10", child.getReturnData());

        // Without createOrg the creator stays empty, the parent is empty after the cloud is
        // changed, and closing after an import returns nothing.
        BaseView batch = form("bos_assistantdatagroup", null, "id", "10", "operate", "addnew");
        assertNull(batch.getModel().getValue("createorg"));
        batch.getModel().setValue("fbizcloudid", "2");
        assertNull(batch.getModel().getValue("parent"));
        batch.click("btnimport");
        batch.close();
        assertNull(batch.getReturnData());
    }

    @Test
    void groupFormStateAndSave() {
        // Group 10 opens read-only: save, transfer and import are disabled, control fields are
        // locked, and group control and save-and-new are hidden.
        BaseView viewOnly = node("10", "btnedit");
        assertFalse(viewOnly.isEnabled("btnsave") || viewOnly.isEnabled("btnorgchange") || viewOnly.isEnabled("btnimport"));
        assertFalse(viewOnly.isEnabled("ctrlview") || viewOnly.isEnabled("ctrlstrategy"));
        assertFalse(viewOnly.isVisible("isgroupcontrol") || viewOnly.isVisible("btnsaveandnew"));
        // Group 18, unlike group 10, opens with its control fields and save enabled.
        BaseView empty = node("18", "btnedit");
        assertTrue(empty.isEnabled("ctrlview") && empty.isEnabled("ctrlstrategy") && empty.isEnabled("btnsave"));
        // The group-control box becomes visible when the form is opened with createOrg 100000.
        assertTrue(form("bos_assistantdatagroup", 18L, "createOrg", "100000").isVisible("isgroupcontrol"));
        set("orgmanagemode", "1");
        // With orgmanagemode set to 1, the transfer button and the control view are hidden.
        BaseView single = form("bos_assistantdatagroup", 18L, "operate", "edit");
        assertFalse(single.isVisible("btnorgchange") || single.isVisible("ctrlview"));

        BaseView form = node("cloud_2", "btnnew");
        form.getModel().setValue("number", "G12");
        // Org 100009 lies outside the control view, so the save fails and no G12 row is written.
        form.getModel().setValue("createorg", 100009L);
        form.click("btnsave");
        assertEquals("error: 创建组织不在控制视图内，保存失败。", last(form));
        assertNull(one("select 1 from t_bas_assistantdata where fnumber = 'G12'"));
        form.getModel().setValue("createorg", 100001L);
        form.click("btnsave");
        // A successful save closes the form and stores G12 under cloud 2 with creator 100001.
        assertEquals("closed", last(form));
        assertEquals(100001L, one("select fcreateorgid from t_bas_assistantdata where fnumber = 'G12' and fbizcloudid = '2'"));
    }

    @Test
    void groupTransferOpensTheOrgChangePage() {
        // Transfer from group 19 opens the org-change page modally with the group, its creator and
        // the entity, and fills the original org with the creator.
        BaseView form = node("19", "btnedit");
        form.click("btnorgchange");
        assertEquals("bos_org_change_page (Modal) {groupId=19, createOrg=100001, ids=[19], entityId=bos_assistantdatagroup, "
                + "fromAssistantGroup=true}", top().getFormShowParameter().toString());
        assertEquals(100001L, id(top(), "oriorg"));

        // Group 20 is refused transfer while it is under group control.
        node("20", "btnedit").click("btnorgchange");
        assertEquals("tip: “集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", last(top()));
        // After the list is filtered to org 100002, transferring group 11 is refused for lack of
        // the transfer permission, and the group form stays on top.
        list.<kd.bos.filter.FilterContainer>getControl("filtercontainerap").search("createorg.id", "100002");
        node("11", "btnedit").click("btnorgchange");
        assertEquals("tip: 操作失败，你没有“辅助资料分类”的“管理权转让”操作的功能权限，请联系管理员。", last(top()));
        assertEquals("bos_assistantdatagroup", top().getFormShowParameter().getFormId());
    }

    /**
     * Imports the JSON rows in override-new mode through the list page and returns the outcome of
     * each row keyed by integer, read here from 0.
     */
    private Map<Integer, String> importRows(String formId, String file) throws IOException {
        return ImportRuntime.run(formId, ImportRuntime.readRows(Paths.get("src/test/resources/assistant-import", file)),
                "overridenew", new HashMap<>(), list.getPageId());
    }

    @Test
    void groupImportKeepsTheCreatorAndTheSettingsOfGroupsWithDetails() throws IOException {
        Map<Integer, String> out = importRows("bos_assistantdatagroup", "groups.json");
        // The first three rows are refused: the creator cannot change by import, and the group's
        // strategy and view cannot change while it has details.
        assertEquals(Arrays.asList("不能通过引入修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。",
                "“付款类型”分类下有辅助资料明细，不允许变更控制策略。", "“付款类型”分类下有辅助资料明细，不允许变更控制视图。"),
                Arrays.asList(out.get(0), out.get(1), out.get(2)));
        // Rows 3 and 4 save. Group 10 keeps creator 100000, groups 10 and 18 keep strategy 6, and
        // G20 lands in cloud 1 with creator 100001.
        assertTrue(out.get(3).startsWith("saved G09") && out.get(4).startsWith("saved G20"), out.toString());
        assertEquals(Arrays.asList(100000L, "6", "6"), Arrays.asList(creator("t_bas_assistantdata", 10),
                one("select fctrlstrategy from t_bas_assistantdata where fid = 10"),
                one("select fctrlstrategy from t_bas_assistantdata where fid = 18")));
        assertEquals(100001L, one("select fcreateorgid from t_bas_assistantdata where fnumber = 'G20' and fbizcloudid = '1'"));
    }

    // ---- AssistantdataDetailPlugin ----

    @Test
    void newDetailTakesItsGroupAndKeepsDerivedFieldsInStep() {
        // A new detail under group 12 copies the group's creator, id, strategy 5 and view 16, and
        // the form still counts as unchanged.
        BaseView form = node("12", "tblnew");
        assertEquals(Arrays.asList(100001L, 12L, "5", 16L),
                Arrays.asList(id(form, "createorg"), id(form, "group"), id(form, "ctrlstrategy"), id(form, "ctrlview")));
        assertFalse(form.getModel().isDataChanged());

        // Under group 10, number 01.05 selects parent 101 and its creator 100001, and the full
        // name becomes 现金!硬币, joined with !.
        form = node("10", "tblnew");
        assertEquals(Arrays.asList(100000L, 10L, "6"), Arrays.asList(id(form, "createorg"), id(form, "group"), id(form, "ctrlstrategy")));
        form.getModel().setValue("number", "01.05");
        form.getModel().setValue("name", "硬币");
        assertEquals(Arrays.asList(101L, 100001L, "现金!硬币"),
                Arrays.asList(id(form, "parent"), id(form, "createorg"), id(form, "fullname")));
        assertFalse(form.isEnabled("createorg") || form.isEnabled("group"));

        // An existing detail opened from the list shows its creator and group, with the group
        // locked.
        list.showBill(102L);
        assertEquals(Arrays.asList(100001L, 10L), Arrays.asList(id(top(), "createorg"), id(top(), "group")));
        assertFalse(top().isEnabled("group"));

        // A tree parent pointing at a cloud node instead of a group leaves the control view empty,
        // and entering a number then asks for a category first.
        Map<String, Object> cloud = new HashMap<>();
        cloud.put("key", "group");
        cloud.put("value", "cloud_1");
        BaseView loose = form("bos_assistantdata_detail", null, "tree_parent_id", cloud);
        assertNull(loose.getModel().getValue("ctrlview"));
        loose.getModel().setValue("number", "01.02");
        assertTrue(loose.getShown().contains("error: 请先选择类别。"));
        set("orgmanagemode", "1");
        // In single-org mode the _Assistant_Group_ param selects group 13, giving creator 100003
        // and strategy 5 with the control view hidden.
        BaseView byParam = form("bos_assistantdata_detail", null, "_Assistant_Group_", "13");
        assertEquals(Arrays.asList(100003L, "5"), Arrays.asList(id(byParam, "createorg"), id(byParam, "ctrlstrategy")));
        assertFalse(byParam.isVisible("ctrlview"));
    }

    @Test
    void detailPickersAreLimited() {
        BaseView form = node("12", "tblnew");
        form.<OrgEdit>getControl("createorg").showF7(); // disabled for a click; the picker it opens
        // Only orgs 100001 and 100003 are offered, and view scheme 16 is passed to the picker.
        assertEquals(Arrays.asList(100001L, 100003L), rows(top()));
        assertEquals("16", top().getFormShowParameter().getCustomParam("orgViewSchemeNumber"));
        form.click("group");
        // The group picker lists groups 12, 17, 18 and 20.
        assertEquals(Arrays.asList(12L, 17L, 18L, 20L), rows(top()));
        form.click("parent");
        // The parent picker has its own caption, hides the title and lists only row 121.
        ListShowParameter parent = (ListShowParameter) top().getFormShowParameter();
        assertEquals("上级辅助资料", parent.getCaption());
        assertFalse(parent.isShowTitle());
        assertEquals(Arrays.asList(121L), rows(top()));

        BaseView noGroup = form("bos_assistantdata_detail", null);
        noGroup.<OrgEdit>getControl("createorg").showF7();
        // With no group selected, the creator picker offers seven orgs.
        assertEquals(7, rows(top()).size());
    }

    @Test
    void detailSaveGuards() {
        BaseView form = node("12", "tblnew");
        // Each failed save shows its reason: a ! in the number, an org without permission, an org
        // outside the view, and a parent that is already referenced.
        form.getModel().setValue("number", "S!2");
        form.click("btnsave");
        assertEquals("tip: 编码不能包含“!”。", last(form));
        form.getModel().setValue("number", "S2");
        form.getModel().setValue("createorg", 100002L);
        form.click("btnsave");
        assertEquals("tip: 保存失败。您没有“华南公司”的操作权限，请联系管理员。", last(form));
        form.getModel().setValue("createorg", 100009L);
        form.click("btnsave");
        assertEquals("error: 创建组织不在控制视图内，保存失败。", last(form));
        BaseView child = node("10", "tblnew");
        child.getModel().setValue("number", "0102");
        child.getModel().setValue("parent", 102L);
        child.click("btnsave");
        assertEquals("error: 上级辅助资料已被引用。", last(child));
        // None of the failed saves wrote S2 or 0102.
        assertNull(one("select 1 from t_bas_assistantdataentry where fnumber in ('S2', '0102')"));

        // With a valid creator, the same form now saves S2 into group 12.
        form.getModel().setValue("createorg", 100001L);
        form.click("btnsave");
        assertEquals("operation save: success", last(form));
        assertEquals(100001L, one("select fcreateorgid from t_bas_assistantdataentry where fnumber = 'S2' and fgroupid = 12"));
    }

    @Test
    void detailImportChecksOrgsGroupsAndParents() throws IOException {
        // Row 0 saves detail 05 with parent 101, creator 100001 and strategy 6.
        Map<Integer, String> out = importRows("bos_assistantdata_detail", "details.json");
        assertTrue(out.get(0).startsWith("saved 05"), out.toString());
        assertEquals(Arrays.asList(101L, 100001L, "6"), Arrays.asList(one("select fparentid from t_bas_assistantdataentry"
                + " where fnumber = '05'"), one("select fcreateorgid from t_bas_assistantdataentry where fnumber = '05'"),
                one("select fctrlstrategy from t_bas_assistantdataentry where fnumber = '05'")));
        // Rows 1 to 8 are refused, each for its own reason, from a creator outside the group's
        // orgs to an attempted change of group.
        assertEquals(Arrays.asList("辅助资料的创建组织需要是分类的创建组织或者下级。", "该类别属于集团管控的资料，辅助资料只能由集团创建。",
                "辅助资料的编码和创建组织编码不能为空。", "组织B不是上级辅助资料01的创建组织。资料创建组织范围内共享的策略下，有层级关系的资料的创建组织必须相同，"
                + "请修改创建组织和上级辅助资料保持一致。", "组织A没有上级辅助资料09的使用权或者数据不存在。", "单据S5!1编码不能包含“!”。",
                "不能通过引入修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。", "辅助资料分类不允许修改。"),
                new ArrayList<>(out.values()).subList(1, 9));
        // The refused rows leave detail 121's creator and detail 131's group unchanged, and none
        // of the refused numbers is stored.
        assertEquals(Arrays.asList(100001L, 13L), Arrays.asList(creator("t_bas_assistantdataentry", 121),
                one("select fgroupid from t_bas_assistantdataentry where fentryid = 131")));
        assertNull(one("select 1 from t_bas_assistantdataentry where fnumber in ('S3', 'K1', 'S4', '06', '07', 'S5!1')"));
    }

    // ---- OrgPermChangePlugin ----

    private BaseView detailTransfer(String group, Long row) {
        ((TreeListView) list.getTreeListView()).clickNode(group);
        // Selects one row and presses transfer; any confirm shown is accepted, so the org-change
        // page ends up on top.
        list.select(row);
        list.itemClick("tborgchange");
        if (!list.getConfirms().isEmpty()) {
            list.answer(true);
        }
        return top();
    }

    @Test
    void targetPickerOffersTheGroupCreatorsOtherOrgs() {
        // For a detail in group 12 the target picker offers only org 100003; a page opened with no
        // params offers none.
        BaseView page = detailTransfer("12", 121L);
        page.click("targetorg");
        assertEquals(Arrays.asList(100003L), rows(top()));
        FormShowParameter none = new FormShowParameter();
        none.setFormId("bos_org_change_page");
        FormRuntime.open(none).click("targetorg");
        assertEquals(Arrays.asList(), rows(top()));
    }

    @Test
    void detailsMoveToTheTargetOrg() {
        BaseView page = detailTransfer("10", 101L);
        // Moving to a parent org or a peer org asks first, and answering no leaves the creator
        // unchanged.
        page.getModel().setValue("targetorg", 100000L);
        page.click("save");
        assertEquals("confirm: 转让目标组织“集团”是创建组织“华东公司”的上级，转让后创建组织的平级组织可见。 [YesNo]", last(page));
        page.answer(false);
        page.getModel().setValue("targetorg", 100002L);
        page.click("save");
        assertTrue(last(page).startsWith("confirm: 转让目标组织“华南公司”是创建组织“华东公司”的平级"));
        page.answer(false);
        assertEquals(100001L, creator("t_bas_assistantdataentry", 101));
        // Accepting the move to subordinate 100003 moves detail 101 and also 102, and the list
        // then shows only 103 and 104.
        page.getModel().setValue("targetorg", 100003L);
        page.click("save");
        assertTrue(last(page).startsWith("confirm: 转让目标组织“上海分公司”是创建组织“华东公司”的下级"));
        page.answer(true);
        assertEquals(Arrays.asList(100003L, 100003L),
                Arrays.asList(creator("t_bas_assistantdataentry", 101), creator("t_bas_assistantdataentry", 102)));
        assertTrue(list.getShown().contains("success: 操作成功。"));
        assertEquals(Arrays.asList(103L, 104L), rows(list));

        // Moving detail 121 to 100002 completes without any confirm being answered, and the page
        // closes after saving.
        page = detailTransfer("12", 121L);
        page.getModel().setValue("targetorg", 100002L);
        page.click("save");
        assertEquals(100002L, creator("t_bas_assistantdataentry", 121));
        assertNull(SessionManager.getCurrent().getView(page.getPageId()));
    }

    @Test
    void groupMovesToTheTargetOrgWithItsPeersDetails() {
        BaseView form = node("12", "btnedit");
        form.click("btnorgchange");
        BaseView page = top();
        // Moving group 12 to 100003 fails, because an org below its creator, other than the
        // target, already has details.
        page.getModel().setValue("targetorg", 100003L);
        page.click("save");
        assertTrue(last(page).startsWith("tip: 管理权转让失败。该类别的创建组织的下级（非转让目标组织）已经维护了辅助资料明细"));
        // Moving the group to 100000 changes only the group's creator: detail 121 stays with
        // 100001, and the group form closes.
        page.getModel().setValue("targetorg", 100000L);
        page.click("save");
        assertEquals(Arrays.asList(100000L, 100001L),
                Arrays.asList(creator("t_bas_assistantdata", 12), creator("t_bas_assistantdataentry", 121)));
        assertNull(SessionManager.getCurrent().getView(form.getPageId()));
        assertTrue(list.getShown().contains("success: 操作成功。"));

        // Group 19 moves to 100004 together with its details 191 and 192.
        node("19", "btnedit").click("btnorgchange");
        top().getModel().setValue("targetorg", 100004L);
        top().click("save");
        assertEquals(Arrays.asList(100004L, 100004L, 100004L), Arrays.asList(creator("t_bas_assistantdata", 19),
                creator("t_bas_assistantdataentry", 191), creator("t_bas_assistantdataentry", 192)));

        // Closing the page without saving returns the chosen target and leaves group 18's creator
        // unchanged.
        node("18", "btnedit").click("btnorgchange");
        page = top();
        page.getModel().setValue("targetorg", 100003L);
        page.close();
        assertEquals(Collections.singletonMap("targetorg", 100003L), page.getReturnData());
        assertEquals(100001L, creator("t_bas_assistantdata", 18));
    }

    @Test
    void orgChangeRefusals() {
        // Save refuses an empty target, a page without ids and a page without a group id, and
        // detail 121 keeps its creator throughout.
        BaseView page = detailTransfer("12", 121L);
        page.click("save");
        assertEquals("tip: 目标创建组织不能为空。", last(page));
        page = form("bos_org_change_page", null, "groupId", "12", "createOrg", 100001L);
        page.getModel().setValue("targetorg", 100003L);
        page.click("save");
        assertEquals("tip: 至少选择一条记录。", last(page));
        page = form("bos_org_change_page", null, "ids", Arrays.asList(121L), "createOrg", 100001L);
        page.getModel().setValue("targetorg", 100003L);
        page.click("save");
        assertEquals("tip: 请选择一个分类。", last(page));
        assertEquals(100001L, creator("t_bas_assistantdataentry", 121));
    }
}
