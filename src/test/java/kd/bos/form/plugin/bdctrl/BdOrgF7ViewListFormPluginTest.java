/*
 * Drives the cancel-assign org picker, opened for org 100 over bank records, and checks the
 * results in the use registration and use range tables. picker opens the form with the record ids
 * to cancel. cancel selects orgs, presses OK and returns everything the view has shown so far, so
 * assertions search the whole history of tips and messages, not just the last one.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** The cancel-assign org picker (bos_bd_orgtreelistf7, BdOrgF7ViewListFormPlugin) for org 100. */
class BdOrgF7ViewListFormPluginTest extends AssignTestBase {

    /**
     * Each id given becomes an element of the cancel_data list, and the picker lists orgs with
     * bos_org as its bill form.
     */
    static ListView picker(Long... data) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_bd_orgtreelistf7");
        p.setBillFormId("bos_org");
        return (ListView) open(p, "useOrgId", 100L, "cancel_data", Arrays.asList(data), "entityNumber", "bd_bebank");
    }

    static List<String> cancel(ListView v, Object... orgs) {
        v.select(orgs);
        v.click("btnok");
        return v.getShown();
    }

    @Test
    void titledAndCancelsTheAssignmentFromThePickedOrgs() {
        ListView v = picker(1002L);
        assertTrue(v.getShown().contains("title filtercontainerap: 取消分配"));
        // Cancelling record 1002 from 100 and 200 must remove the 1002-200 pair from both the
        // registration table and the use range table.
        assertTrue(cancel(v, 100L, 200L).contains("success: 取消分配成功。"));
        assertFalse(pairs("t_bd_bebankUseReg").contains("1002-200"));
        assertFalse(pairs("t_bd_bebank_U").contains("1002-200"));
    }

    @Test
    void tipsFailuresAndPermission() {
        ListView v = picker(1001L, 1002L);
        // Order matters here. OK with nothing selected gives the select-an-org tip, picking 100
        // gives the cannot-cancel-own tip, and picking 300 for 1001 and 1002 gives one failure
        // message listing each record; all of these stay in v's history.
        v.click("btnok");
        cancel(v, 100L);
        cancel(v, 300L);
        // A fresh picker holding one record reports the same refusal as a plain error instead.
        assertTrue(cancel(picker(1002L), 300L).contains("error: 数据B02没有分配给组织华南公司，不能取消分配。"));
        assertTrue(v.getShown().containsAll(Arrays.asList("tip: 请选择需要取消分配的组织。", "tip: G：不可以取消自己的记录。",
                "message: 取消分配失败。 | 数据B01没有分配给组织华南公司，不能取消分配。\r\n数据B02没有分配给组织华南公司，不能取消分配。\r\n")));
        noPermission();
        BaseView denied = picker(1002L);
        assertTrue(cancel((ListView) denied, 200L).contains("error: 您没有“行名行号”的“取消分配”操作的功能权限。"));
        assertTrue(pairs("t_bd_bebankUseReg").contains("1002-200"));
    }

    @Test
    void aboveOneHundredOrgsRunsInTheBackgroundAndPolls() {
        DB.runScript("assign-many-orgs.sql");
        List<Object> orgs = new ArrayList<>(Arrays.asList(200L));
        // Org 200 plus 5001 to 5100 makes 101 orgs, which the test expects to move the cancel into
        // a polled background task.
        for (long org = 5001; org <= 5100; org++) {
            orgs.add(org);
        }
        List<String> shown = cancel(picker(1002L), orgs.toArray());
        assertTrue(shown.containsAll(Arrays.asList("progress: 正在处理中... 0%", "progress: 正在处理中... 100%", "progress hidden",
                "success: 取消分配成功。")));
        assertFalse(pairs("t_bd_bebankUseReg").stream().anyMatch(p -> p.startsWith("1002-")));
        // a batch that throws ends the polling with the failure
        DB.execute(DBRoute.basedata, "alter table t_bd_bebankUseReg rename to t_bd_bebankUseReg0", new Object[0]);
        assertTrue(cancel(picker(1002L), orgs.toArray()).contains("error: 取消分配失败。"));
    }
}
