/*
 * Exercises the managing-org transfer page, opened from the bank list at org 100 for records 501
 * and 503. It checks the data tables, the control log, lock rows in t_bd_datamutex and whether the
 * page stays open. Opening the page locks the selected records, and a successful save releases
 * them and closes the page, so each case needs a fresh page. The refusals cover a record locked by
 * another user, a missing function grant, and a data rule that admits only part of the selection.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** The transfer of the managing org (orgpermchangepage), opened from a list with the list's parameters. */
class OrgPermChangeTest extends BdCtrl {

    /** The list of banks at 100 opens the transfer page of B501 and B503. */
    static BaseView transferPage() {
        ListView list = list("bd_bebank", 100L);
        list.select(501L, 503L);
        list.itemClick("orgpermchange");
        return latest();
    }

    static long mutexCount() {
        return (Long) value("select count(*) from t_bd_datamutex");
    }

    @Test
    void transferMovesTheRecordsToTheTargetOrg() {
        BaseView page = transferPage();
        BaseView list = (BaseView) page.getParentView();
        // There is one lock row for each selected record while the page is open.
        assertEquals(2L, mutexCount());
        ((OrgEdit) page.getControl("targetorg")).showF7();
        ListView f7 = (ListView) latest();
        List<Object> orgs = ((BillList) f7.getBillList()).getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        // The target-org lookup offers only 200 and 300 and carries the view-scheme parameter set
        // by the page.
        assertEquals(Arrays.asList(200L, 300L), orgs);
        assertEquals("16", f7.getFormShowParameter().getCustomParam("orgViewSchemeNumber"));
        // Saving with no target org changes nothing and leaves the page open.
        page.click("save");
        assertNotNull(SessionManager.getCurrent().getView(page.getPageId()));
        assertEquals(100L, value("select fcreateorgid from t_bd_bebank where fid = 501"));

        page.getModel().setValue("targetorg", 200L);
        page.click("save");
        assertEquals("200 200", value("select concat_ws(' ', fcreateorgid, forgid) from t_bd_bebank where fid = 501"));
        assertEquals(200L, value("select forgid from t_bd_bebank where fid = 503"));
        assertEquals("200", value("select listagg(fuseorgid) from t_bd_bebank_U where fdataid = 501"));
        // The transfer clears every use registration, and 501's use range keeps only the new org.
        assertEquals(0L, value("select count(*) from t_bd_bebankUseReg"));
        assertEquals("B501：管理权转让成功。 B503：管理权转让成功。", value("select listagg(fdescription, ' ') within group"
                + " (order by fdescription) from t_bd_ctrllog where forgid = 100 and fopname = '管理权转让'"));
        assertTrue(list.getShown().contains("success: 操作成功。"));
        // After success the page is closed and both locks are released.
        assertNull(SessionManager.getCurrent().getView(page.getPageId()));
        assertEquals(0L, mutexCount());
    }

    @Test
    void transferRefusals() {
        // This is a modify lock on 503 held by user 2, inserted before the page opens.
        DB.execute(DBRoute.base, "insert into t_bd_datamutex values ('bd_bebank', 503, 'modify', 2)");
        BaseView locked = transferPage();
        assertTrue(locked.getShown().contains("tip: B503：数据正被其他用户的“modify”操作锁定。"));
        assertFalse(locked.isEnabled("save"));
        assertFalse(locked.isEnabled("targetorg"));
        locked.getModel().setValue("targetorg", 200L);
        // Save is disabled, so clicking it throws; 503 stays at org 100 and only the inserted lock
        // row remains.
        assertThrows(IllegalStateException.class, () -> locked.click("save"));
        assertEquals(100L, value("select fcreateorgid from t_bd_bebank where fid = 503"));
        assertEquals(1L, mutexCount());
        locked.close();
        DB.execute(DBRoute.base, "delete from t_bd_datamutex");

        BaseView page = transferPage();
        // The grants are removed after the page opens, so the refusal comes at save time.
        DB.execute(DBRoute.base, "delete from t_perm_grant");
        page.getModel().setValue("targetorg", 200L);
        page.click("save");
        assertTrue(page.getShown().contains("error: 您没有“行名行号”的“管理权转让”操作的功能权限。"));
        // The permission item is granted back with a data rule admitting number B501 only, so the
        // next save opens the operation result form reporting B503 and leaves 503 unmoved.
        DB.execute(DBRoute.base, "insert into t_perm_grant (fuserid, forgid, fpermitemid) values (1, 0, '4730fc9f000000ac')");
        DB.execute(DBRoute.base, "insert into t_perm_datarule (fuserid, fproperty, fcompare, fvalue) values (1, 'number', '=', 'B501')");
        page.click("save");
        String opened = page.getShown().get(page.getShown().size() - 1);
        assertTrue(opened.contains("bos_operationresult") && opened.contains("B503：很抱歉，您没有“管理权转让”操作所需的数据规则权限，请联系管理员。"),
                opened);
        assertEquals(100L, value("select fcreateorgid from t_bd_bebank where fid = 503"));
    }
}
