/*
 * Drives the unassigned-data query for the bank records of org 100. Clicking an org in the tree
 * lists the records the assign org could still give it, and the assign button appears only once an
 * org is clicked. Assigning writes registration and use range rows and removes the records from
 * the list. The file also covers the assign-org lookup under restricted grants, and both the list
 * search and the tree search.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;

/** The unassigned-data query (bd_unassign_query, UnassignQueryPlugin) of org 100's banks. */
class UnassignQueryPluginTest extends AssignTestBase {

    /**
     * The ids and useOrgId parameters preset the query, and the assign org then defaults to 100.
     */
    static BaseView query() {
        return open("bd_unassign_query", "entityNumber", "bd_bebank", "ids", Arrays.asList(1001L), "useOrgId", 100L);
    }

    static void click(BaseView v, String org) {
        v.<TreeView>getControl("treeviewap").click(org);
    }

    @Test
    void listsWhatTheClickedOrgCouldStillReceiveFromTheAssignOrg() {
        BaseView v = query();
        assertEquals(100L, v.getModel().getDataEntity().getLong("assignorg_id"));
        assertFalse(v.isVisible("btn_assign"));
        assertTrue(rows(v, "billlistap").isEmpty());
        click(v, "300");
        assertTrue(v.isVisible("btn_assign"));
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), rows(v, "billlistap"));
        // Org 200 gets fewer candidates than 300, because 1002 drops out.
        click(v, "200");
        assertEquals(Arrays.asList(1001L, 1003L), rows(v, "billlistap"));
    }

    @Test
    void assignOrgLookupOffersPermittedControlUnits() {
        noPermission();
        // After noPermission, grants exist on 100, 200 and 320, yet the lookup offers only 100 and
        // 200.
        DB.execute(DBRoute.base, "insert into t_perm_grant (fuserid, forgid) values (1, 100), (1, 200), (1, 320)");
        BaseView v = query();
        v.<OrgEdit>getControl("assignorg").showF7();
        BaseView f7 = lastPage();
        assertEquals("16", f7.getFormShowParameter().getCustomParam("orgViewSchemeNumber"));
        assertEquals(Arrays.asList(100L, 200L), rows(f7, "billlistap"));
    }

    @Test
    void listSearchAndTreeSearchSteppingThroughMatches() {
        BaseView v = query();
        click(v, "300");
        v.<Search>getControl("searchap").enter("B03");
        assertEquals(Arrays.asList(1003L), rows(v, "billlistap"));
        v.<Search>getControl("searchap").enter("");
        // Three orgs match, so the fourth entry wraps the focus back to 200, the first match.
        for (int i = 0; i < 4; i++) {
            v.<Search>getControl("searchap_tree").enter("公司");
        }
        List<String> shown = v.getShown();
        assertTrue(shown.containsAll(Arrays.asList("tree focus 200", "tree focus 300", "tree focus 310")));
        assertEquals("200", v.<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId());
        // A name that matches no tree node gives the not-found tip.
        v.<Search>getControl("searchap_tree").enter("总部");
        assertTrue(shown.contains("tip: 组织不存在。"));
    }

    @Test
    void assignsTheSelectedRecordsToTheClickedOrg() {
        BaseView v = query();
        click(v, "300");
        // With nothing selected, the button only shows a tip.
        v.click("btn_assign");
        assertTrue(v.getShown().contains("tip: 请选择要分配的数据。"));
        v.<BillList>getControl("billlistap").select(1001L);
        v.click("btn_assign");
        assertTrue(v.getShown().contains("success: 分配成功。"));
        assertTrue(pairs("t_bd_bebankUseReg").contains("1001-300"));
        assertEquals(Arrays.asList(1002L, 1003L), rows(v, "billlistap"));

        // Assigning 1003 to 310 also registers it at 300, while the use range row is added for
        // 310.
        click(v, "310");
        v.<BillList>getControl("billlistap").select(1003L);
        v.click("btn_assign");
        assertTrue(pairs("t_bd_bebankUseReg").containsAll(Arrays.asList("1003-300", "1003-310")));
        assertTrue(pairs("t_bd_bebank_U").contains("1003-310"));
    }
}
