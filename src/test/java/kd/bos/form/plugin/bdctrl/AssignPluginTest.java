/*
 * Drives the bank assign dialog (bd_assign) through the form runtime, opened by default at use org
 * 100 for the given bank ids. The tests check its row list and search, the org tree and how it
 * starts for free and level-by-level assignment, the checked orgs and their selected list, the
 * assign button's writes to the use-register and use tables, its tips and errors, and the
 * assigned-results page. The static helpers open the dialog and read its tree and selected list;
 * session reset, seeds and database helpers come from AssignTestBase.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

/** The assign dialog (bd_assign, AssignPlugin) on the banks of org 100. */
class AssignPluginTest extends AssignTestBase {

    static BaseView dialog(Long... ids) {
        // Custom parameters go in as name/value pairs: entity number, a list of bank ids and the
        // use org.
        return open("bd_assign", "entityNumber", "bd_bebank", "ids", Arrays.asList(ids), "useOrgId", 100L);
    }

    static TreeView tree(BaseView v) {
        return v.getControl("treeviewap");
    }

    static String items(BaseView v) {
        // The selected-org list as text, in the form "[id name, ...]".
        return v.<F7SelectedList>getControl("f7selectedlistap").getItems().toString();
    }

    @Test
    void listsTheSelectedRowsOfTheListAllSelectedAndSearchesWithinThem() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("bd_bebank");
        BaseView list = open(p);
        ((kd.bos.mvc.list.ListView) list).select(1001L, 1002L);
        // The list's assign item opens the dialog with both selected rows, all preselected, and
        // the second list hidden.
        list.itemClick("tblassign");
        BaseView v = lastPage();
        assertEquals("bd_assign", v.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(1001L, 1002L), rows(v, "billlistap"));
        assertEquals(2, v.<BillList>getControl("billlistap").getSelectedRows().size());
        assertFalse(v.isVisible("billlistap2"));
        // The search narrows only within the handed-over rows; an empty entry brings both back.
        v.<Search>getControl("searchap").enter("B01");
        assertEquals(Arrays.asList(1001L), rows(v, "billlistap"));
        v.<Search>getControl("searchap").enter("");
        assertEquals(2, rows(v, "billlistap").size());
    }

    @Test
    void freeTreeStartsAtTheViewRootLevelTreeAtTheUseOrg() {
        // Bank 1001 starts the tree at the view root 100 and shows its children 200 and 300;
        // expanding 300 loads 310 on demand.
        BaseView free = dialog(1001L);
        assertEquals("100", tree(free).getNodes().get(0).getId());
        assertTrue(free.getShown().contains("tree treeviewap: nodes [200, 300]"));
        tree(free).expandNode("300");
        assertEquals("tree treeviewap: nodes [310]", free.getShown().get(free.getShown().size() - 1));
        // Bank 1003 opened at use org 300 starts the tree at 300, already expanded.
        BaseView level = open("bd_assign", "entityNumber", "bd_bebank", "ids", Arrays.asList(1003L), "useOrgId", 300L);
        assertEquals("300", tree(level).getNodes().get(0).getId());
        assertTrue(level.getShown().containsAll(Arrays.asList("tree treeviewap: nodes [310]", "tree expand 300")));
    }

    @Test
    void checkedOrgsAndTheSelectedListStayInStep() {
        BaseView v = dialog(1001L);
        // With include-children on, checking 300 also checks and lists 310.
        v.getModel().setValue("chkincludechild", true);
        tree(v).check("300", true);
        assertEquals("[300 华南公司, 310 深圳公司]", items(v));
        // Removing an org from the list unchecks it in the tree; removing with null clears every
        // check.
        v.<F7SelectedList>getControl("f7selectedlistap").remove("310");
        assertEquals("[300 华南公司]", items(v));
        assertEquals(Arrays.asList("300"), tree(v).getTreeState().getCheckedNodeIds());
        v.<F7SelectedList>getControl("f7selectedlistap").remove(null);
        assertTrue(tree(v).getTreeState().getCheckedNodeIds().isEmpty());

        BaseView level = dialog(1003L);
        // Checking 310 for bank 1003 also checks its superiors up to 100, but the list leaves out
        // 100, the use org the dialog was opened at.
        tree(level).check("310", true);
        assertEquals(Arrays.asList("310", "300", "100"), tree(level).getTreeState().getCheckedNodeIds());
        assertEquals("[310 深圳公司, 300 华南公司]", items(level));
    }

    /** Bank 1007 of org 300, level by level: the dialog at use org 300, below the view's top 100. */
    static BaseView dialogOf300() {
        // The row and its use-table entry make org 300 the creator and a user of bank 1007.
        DB.execute(DBRoute.base, "insert into t_bd_bebank (fid, fmasterid, fnumber, fstatus, fcreateorgid, forgid, fctrlstrategy)"
                + " values (1007, 1007, 'B07', 'C', 300, 300, '1')");
        DB.execute(DBRoute.base, "insert into t_bd_bebank_U values (1007, 300)");
        return open("bd_assign", "entityNumber", "bd_bebank", "ids", Arrays.asList(1007L), "useOrgId", 300L);
    }

    @Test
    void selectedListHoldsTheCheckedOrgWhenTheViewTopIsNoControlUnit() {
        // Once top org 100 is not a control unit, checking 310 lists only 310.
        DB.execute(DBRoute.base, "update t_org_structure set fisctrlunit = '0' where forgid = 100");
        BaseView v = dialogOf300();
        tree(v).check("310", true);
        assertEquals("[310 深圳公司]", items(v));
    }

    @Test
    void levelAssignmentBelowTheViewTopAssignsOnlyTheCheckedOrg() {
        // Marks bd_bebank as a new-model entity in the stub settings.
        DB.execute(DBRoute.base, "merge into t_stub_setting key(fkey) values ('newmodel', 'bd_bebank')");
        BaseView v = dialogOf300();
        tree(v).check("310", true);
        v.click("btn_assign");
        assertTrue(v.getShown().contains("success: 操作成功。"));
        // Level assignment below the view top adds only 1007-310 to the register, next to the
        // 1007-300 use entry already there, and the register row records 300 as assigning org with
        // strategy '1'.
        assertEquals("[1007-310]", pairs("t_bd_bebankUseReg").subSet("1007", "1008").toString());
        assertEquals("[1007-300, 1007-310]", pairs("t_bd_bebank_U").subSet("1007", "1008").toString());
        assertEquals(1, (int) DB.query(DBRoute.base, "select count(*) from t_bd_bebankUseReg where fdataid = 1007"
                + " and fassignorgid = 300 and fctrlstrategy = '1'", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void freeAssignmentInOneBatchLevelAssignmentLevelByLevelWithPersonalisedCopies() {
        BaseView v = dialog(1001L, 1002L);
        // Free assignment of two banks to 200 and 300 in one click writes all pairs; the one
        // ctrl-log row of org 100 shows the batch is logged once.
        tree(v).check("200", true);
        tree(v).check("300", true);
        v.click("btn_assign");
        assertTrue(v.getShown().contains("success: 操作成功。"));
        assertTrue(pairs("t_bd_bebankUseReg").containsAll(Arrays.asList("1001-200", "1001-300", "1002-300")));
        assertTrue(pairs("t_bd_bebank_U").containsAll(Arrays.asList("1001-200", "1001-300", "1002-300")));
        assertEquals(1, (int) DB.query(DBRoute.base, "select count(*) from t_bd_ctrllog where fopname = '分配' and forgid = 100",
                rs -> rs.next() ? rs.getInt(1) : 0));

        // 300 holds copy 1050 (strategy 1) of 1003: 300 passes the copy on to 310.
        DB.execute(DBRoute.base, "insert into t_bd_bebank (fid, fmasterid, fnumber, fcreateorgid, fctrlstrategy) values (1050, 1003, 'B03', 300, '1')");
        DB.execute(DBRoute.base, "insert into t_bd_bebank_U values (1050, 300)");
        BaseView level = dialog(1003L);
        tree(level).check("310", true);
        level.click("btn_assign");
        assertTrue(level.getShown().contains("success: 操作成功。"));
        // For bank 1003, 310 receives 300's copy 1050 and not 1003 itself.
        assertTrue(pairs("t_bd_bebankUseReg").containsAll(Arrays.asList("1003-300", "1050-310")));
        assertFalse(pairs("t_bd_bebankUseReg").contains("1003-310"));
    }

    @Test
    void tipsWithoutRowsOrgsOrWithOnlyTheOwnOrg() {
        BaseView v = dialog(1001L);
        // The clicks run first and the tips are checked afterwards among everything shown: no org
        // checked, only the own org 100 checked, and a search that leaves no rows.
        v.click("btn_assign");
        tree(v).check("100", true);
        v.click("btn_assign");
        v.<Search>getControl("searchap").enter("XYZ");
        v.click("btn_assign");
        BaseView level = dialog(1003L);
        tree(level).check("100", true);
        // Level assignment with only the dialog's own org checked asks for a lower org instead.
        level.click("btn_assign");
        assertTrue(v.getShown().containsAll(Arrays.asList("tip: 请选择要分配的组织。", "tip: 不能将自己创建的数据分配给自己。",
                "tip: 请选择要分配的数据。")));
        assertTrue(level.getShown().contains("tip: 请选择下级组织进行分配。"));
    }

    @Test
    void showsFailuresOneAsTipSeveralAsMessageAndStopsWithoutPermission() {
        BaseView v = dialog(1006L);
        tree(v).check("200", true);
        // Unaudited bank 1006 fails: with one org checked the reason shows as a tip; with 200
        // still checked and 300 added, the two failures show as a message with a count and one
        // line per org joined by CRLF.
        v.click("btn_assign");
        tree(v).check("300", true);
        v.click("btn_assign");
        assertTrue(v.getShown().contains("tip: B06：数据未审核，不能分配。"));
        assertTrue(v.getShown().contains("message: 存在2条分配失败数据。 | B06：分配给“华北公司”失败，数据未审核，不能分配。\r\n"
                + "B06：分配给“华南公司”失败，数据未审核，不能分配。"));

        // With every grant deleted the dialog shows a permission error and writes no register row.
        noPermission();
        BaseView denied = dialog(1001L);
        tree(denied).check("200", true);
        denied.click("btn_assign");
        assertTrue(denied.getShown().contains("error: 您没有“行名行号”的“分配”操作的功能权限。"));
        assertFalse(pairs("t_bd_bebankUseReg").contains("1001-200"));
    }

    @Test
    void opensTheAssignedResults() {
        BaseView v = dialog(1001L);
        v.click("btn_assign_query");
        // Before any assignment the results page gets no asignedDatas parameter.
        assertNull(lastPage().getFormShowParameter().getCustomParam("asignedDatas"));
        tree(v).check("200", true);
        v.click("btn_assign");
        v.click("btn_assign_query");
        BaseView query = lastPage();
        assertEquals("bd_assign_query_by_data", query.getFormShowParameter().getFormId());
        // After assigning 1001 to 200 the page gets the data and org ids as list text plus an
        // assign_query flag.
        assertEquals("[1001]", query.getFormShowParameter().getCustomParam("asignedDatas"));
        assertEquals("[200]", query.getFormShowParameter().getCustomParam("asignedOrgs"));
        assertEquals("true", query.getFormShowParameter().getCustomParam("assign_query"));
    }
}
