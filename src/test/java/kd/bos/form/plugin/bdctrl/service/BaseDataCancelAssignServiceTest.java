/*
 * Calls the cancel-assign service directly against a bank list page that the runtime opens before
 * each test. It then checks the returned flag, the last message the page showed, and the rows left
 * in the registration, use range and log tables. The cases cover a failing delete, an org whose
 * sub-org still holds the data, a tree parent with children still assigned, an empty selection and
 * a user without the permission.
 */
package kd.bos.form.plugin.bdctrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;

/** BaseDataCancelAssignService.cancelAssign, called directly on a list page the runtime opened (seed: bdctrl-seed.sql). */
class BaseDataCancelAssignServiceTest extends HostTest {
    /**
     * These map org id to name and data id to number; the service receives them and uses them in
     * the expected tips and log text.
     */
    static final Map<String, String> ORGS = new HashMap<>();
    static final Map<String, String> NUMBERS = new HashMap<>();
    BaseView page;

    static {
        ORGS.put("200", "华北公司");
        ORGS.put("300", "北京分公司");
        NUMBERS.put("501", "B501");
        NUMBERS.put("601", "61");
        NUMBERS.put("602", "6101");
        NUMBERS.put("603", "6102");
    }

    @Override
    protected String[] seeds() {
        return new String[] {"bdctrl-seed.sql"};
    }

    @BeforeEach
    void openList() {
        // The reset means each test starts with only the freshly opened list in the session.
        SessionManager.reset();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("bd_bebank");
        page = FormRuntime.open(p);
    }

    /** Cancels the data (id, then its orgs) from org 100, expecting the answer; what the page showed last. */
    String cancel(String entity, boolean expected, String dataId, Long... orgIds) {
        Map<String, Set<Long>> pairs = new HashMap<>();
        // An empty id string yields no pairs rather than one blank id, and every id gets the same
        // org set.
        for (String id : dataId.isEmpty() ? new String[0] : dataId.split(",")) {
            pairs.put(id, new HashSet<>(Arrays.asList(orgIds)));
        }
        // The org being cancelled from is always 100.
        assertEquals(expected, new BaseDataCancelAssignService(page, pairs, ORGS, NUMBERS, entity).cancelAssign(entity, 100L));
        List<String> shown = page.getShown();
        return shown.get(shown.size() - 1);
    }

    /**
     * The first column of each row is read as a string, so numeric ids compare as text.
     */
    static List<Object> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    @Test
    void cancelDeletesTheOrgsUseAndLogsIt() {
        // a failed delete from the use range fails the cancel and keeps the registration
        DB.execute(DBRoute.basedata, "alter table t_bd_bebank_U rename to t_bd_bebank_U0", new Object[0]);
        // The service's exception escapes cancel, so no answer is checked.
        assertThrows(IllegalStateException.class, () -> cancel("bd_bebank", true, "501", 300L));
        assertEquals(Arrays.asList("200", "300"), rows("select fuseorgid from t_bd_bebankUseReg where fdataid = 501 order by 1"));
        DB.execute(DBRoute.basedata, "alter table t_bd_bebank_U0 rename to t_bd_bebank_U", new Object[0]);
        assertEquals("success: 操作成功。", cancel("bd_bebank", true, "501", 300L));
        assertEquals(Collections.singletonList("200"), rows("select fuseorgid from t_bd_bebankUseReg where fdataid = 501"));
        // Cancelling 300 removes its use range row but keeps those of 100 and 200.
        assertEquals(Arrays.asList("100", "200"), rows("select fuseorgid from t_bd_bebank_U where fdataid = 501 order by 1"));
        assertEquals(Collections.singletonList("取消分配|100|取消【B501】对组织【北京分公司】的分配完成，实体bd_bebank。"),
                rows("select fopname || '|' || forgid || '|' || fdescription from t_bd_ctrllog where ftype = 'applog'"));
    }

    @Test
    void anOrgWhoseSubOrgStillUsesTheDataKeepsIt() {
        // 200 cannot be cancelled first while its sub-org 300 is registered; cancelling both in
        // one call succeeds and leaves only 100 in the use range.
        assertEquals("tip: B501：在“华北公司”取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                cancel("bd_bebank", false, "501", 200L));
        assertEquals(Arrays.asList("200", "300"), rows("select fuseorgid from t_bd_bebankUseReg order by 1"));
        assertEquals("success: 操作成功。", cancel("bd_bebank", true, "501", 200L, 300L));
        assertEquals(Collections.singletonList("100"), rows("select fuseorgid from t_bd_bebank_U where fdataid = 501"));
    }

    @Test
    void aTreeParentStaysWhileAnUnselectedChildIsAssigned() {
        // Record 601 has two children also used by 200. Cancelling 601 alone is refused and all
        // three use rows stay, while cancelling all three clears both the use rows and the
        // registrations.
        assertEquals("tip: 61：在组织【集团】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。",
                cancel("bd_admindivision", false, "601", 200L));
        assertEquals(3, rows("select fdataid from t_bd_admindivision_U where fuseorgid = 200").size());
        assertEquals("success: 操作成功。", cancel("bd_admindivision", true, "601,602,603", 200L));
        assertEquals(0, rows("select fdataid from t_bd_admindivision_U where fuseorgid = 200").size());
        assertEquals(0, rows("select fdataid from t_bd_admindivisionUseReg").size());
    }

    @Test
    void nothingSelectedOrNoPermissionIsRefused() {
        assertEquals("tip: 请选择要取消分配的数据。", cancel("bd_bebank", false, ""));
        // Switching the stub user to 2 removes the permission, and all three use rows of 501
        // remain.
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = '2' where fkey = 'userid'", new Object[0]);
        assertEquals("error: 该用户没有取消分配权限。", cancel("bd_bebank", false, "501", 300L));
        assertEquals(3, rows("select fdataid from t_bd_bebank_U where fdataid = 501").size());
    }
}
