/*
 * Calls the pre-checks for assign, assign query, cancel assign, their tree variants and
 * control-strategy change directly against a bank list page. Each test asserts the boolean answer
 * and the last tip, error or opened form that the page showed during the call. The fixture records
 * differ in audit state, enablement, strategy, creator and assignment, and orgs 100, 200, 400 and
 * 500 differ in their place in the control view, so each refusal is provoked by choosing the right
 * record and org. The current user is switched through a stub setting to test missing function
 * permissions.
 */
package kd.bos.form.plugin.bdctrl.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;

/** The base-data pre-checks, called directly on a list page the runtime opened (seed: bdctrl-seed.sql). */
class BaseDataPreValidatorTest extends HostTest {
    BaseView page;

    @Override
    protected String[] seeds() {
        return new String[] {"bdctrl-seed.sql"};
    }

    @BeforeEach
    void openList() {
        SessionManager.reset();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("bd_bebank");
        page = FormRuntime.open(p);
    }

    /** Runs the check, expecting its answer; what the page showed last meanwhile, "" when nothing. */
    String last(BooleanSupplier check, boolean expected) {
        // The list is cleared first, so an empty string means the check showed nothing at all.
        page.getShown().clear();
        assertEquals(expected, check.getAsBoolean());
        List<String> shown = page.getShown();
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    String assign(long org, Long... ids) {
        // This helper always expects a refusal; passing checks call last directly.
        return last(() -> new BaseDataAssignPreValidator(page, "bd_bebank", "assign").validateDataWithSpecificOpType("bd", org, Arrays.asList(ids)), false);
    }

    String change(long user, long org, String entity, Long... ids) {
        // The first argument is passed as null, and this helper also expects a refusal.
        return last(() -> new BaseDataCtrlChangePreValidator().beforeItemClickBdctrlChange(null, user, org, "bd", entity, Arrays.asList(ids), page), false);
    }

    static void user(String id) {
        // Changes which user id the stub reports as current.
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = ? where fkey = 'userid'", new Object[] {id});
    }

    @Test
    void assignCheckPassesAndKeepsTheStrategy() {
        BaseDataAssignPreValidator v = new BaseDataAssignPreValidator(page, "bd_bebank", "assign");
        assertEquals("", last(() -> v.validateDataWithSpecificOpType("bd", 100L, Arrays.asList(501L, 506L)), true));
        // A passing check records the strategy of the selection, which is 1 here.
        assertEquals("1", v.getAssignQueryCtrlStrategy());
    }

    @Test
    void assignCheckRefusesEachFaultWithItsMessage() {
        assertEquals("tip: B503:未审核的数据不能分配。", assign(100, 503L));
        assertEquals("tip: B504：数据未启用，请先启用再分配。", assign(100, 504L));
        // 501 and 502 carry different strategies, which batch assign refuses but the assign query
        // accepts further down.
        assertEquals("tip: “控制策略”相同的数据才能批量分配。", assign(100, 501L, 502L));
        // Org 400 is not a control unit, 500 is outside the control view, and 200 is not the
        // creator of 502.
        assertEquals("tip: 使用组织“研发部”不是管控单元，不能分配“控制策略”为按管控单元逐级分配的基础数据。", assign(400, 501L));
        assertEquals("tip: 当前业务组织不在管控视图中。", assign(500, 501L));
        assertEquals("tip: 当前组织不是数据的创建组织，不能分配。", assign(200, 502L));
        // An empty id list is refused without any message.
        assertEquals("", assign(100));
    }

    @Test
    void withoutPermissionEachCheckSaysWhich() {
        user("2");
        assertEquals("error: 您没有“行名行号”的“分配”操作的功能权限。", assign(100, 501L));
        assertEquals("error: 您没有“行名行号”的“分配查询”操作的功能权限。", last(() -> new BaseDataAssignQueryPreValidator(page, "bd_bebank", "assign_search")
                .validateDataWithSpecificOpType("bd", 100L, Arrays.asList(501L)), false));
        BaseDataCancelAssignPreValidator cancel = new BaseDataCancelAssignPreValidator(page, "bd_bebank", "assign_cancel");
        assertEquals("error: 您没有“行名行号”的“取消分配”操作的功能权限。", last(() -> cancel.validateDataWithSpecificOpType("bd", 100L, Arrays.asList(501L)), false));
        // Even with empty sets the permission error appears, not the select-data tip.
        assertEquals("error: 您没有“行名行号”的“取消分配”操作的功能权限。", last(() -> cancel.preValidate("bd_bebank", 100L, Collections.emptySet(), Collections.emptySet()), false));
        assertEquals("error: 您没有“行名行号”的“变更控制策略”操作的功能权限。", change(2, 100, "bd_bebank", 502L));
    }

    @Test
    void rowsOutsideTheDataRuleOpenTheResultForm() {
        // A data rule admits only 501 and 506 for user 1. 502 falls outside it, so the checks open
        // the result form modally and list it there instead of showing a tip.
        DB.execute(DBRoute.base, "insert into t_perm_datarule (fuserid, fentitynum, fproperty, fcompare, fvalue) values (1, 'bd_bebank', 'id', 'in', '501,506')", new Object[0]);
        assertTrue(assign(100, 501L, 502L).endsWith("bos_operationresult (Modal) {errorMsg=[B502：很抱歉，您没有“分配”操作所需的数据规则权限，请联系管理员。]}"));
        assertTrue(change(1, 100, "bd_bebank", 502L).endsWith("{errorMsg=[B502：很抱歉，您没有“变更控制策略”操作所需的数据规则权限，请联系管理员。]}"));
    }

    @Test
    void assignQueryTakesMixedStrategiesAndTheFirstOne() {
        BaseDataAssignQueryPreValidator v = new BaseDataAssignQueryPreValidator(page, "bd_bebank", "assign_search");
        assertEquals("", last(() -> v.validateDataWithSpecificOpType("bd", 100L, Arrays.asList(501L, 502L)), true));
        // Mixed strategies pass here, and the strategy kept is 1, taken from the first record.
        assertEquals("1", v.getAssignQueryCtrlStrategy());
    }

    @Test
    void treeAssignNeedsTheSelectedLeaves() {
        // Parent 601 passes only together with a leaf such as 602; on its own it is refused.
        assertEquals("", last(() -> new TreeBaseDataAssignPreValidator(page, "bd_admindivision", "assign", 100L)
                .validateDataWithSpecificOpType("bd", 100L, Arrays.asList(601L, 602L)), true));
        assertEquals("tip: 61：分配时必须包含明细资料才能分配。", last(() -> new TreeBaseDataAssignPreValidator(page, "bd_admindivision", "assign", 100L)
                .validateDataWithSpecificOpType("bd", 100L, Arrays.asList(601L)), false));
    }

    @Test
    void treeCancelNeedsEveryChildTheOrgUses() {
        // Cancelling must include every child the org uses, so leaving out 603 is refused.
        assertEquals("tip: 61：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。", last(() -> new TreeBaseDataCancelAssignPreValidator(page,
                "bd_admindivision", 100L, "assign_cancel").validateDataWithSpecificOpType("bd", 100L, Arrays.asList(601L, 602L)), false));
        assertEquals("", last(() -> new TreeBaseDataCancelAssignPreValidator(page, "bd_admindivision", 100L, "assign_cancel")
                .validateDataWithSpecificOpType("bd", 100L, Arrays.asList(601L, 602L, 603L)), true));
    }

    @Test
    void cancelPreValidateNeedsDataAndOrgs() {
        BaseDataCancelAssignPreValidator v = new BaseDataCancelAssignPreValidator(page, "bd_bebank", "assign_cancel");
        assertEquals("", last(() -> v.preValidate("bd_bebank", 100L, Collections.singleton(501L), Collections.singleton(200L)), true));
        // An empty org set is refused with the same tip as missing data.
        assertEquals("tip: 请选择要取消分配的数据。", last(() -> v.preValidate("bd_bebank", 100L, Collections.singleton(501L), Collections.emptySet()), false));
    }

    @Test
    void ctrlChangePassesForUnassignedDataOfTheUseOrg() {
        // 502 is unassigned, and org 100 is both its use org and its creator, so the change is
        // allowed.
        assertEquals("", last(() -> new BaseDataCtrlChangePreValidator().beforeItemClickBdctrlChange(null, 1L, 100L, "bd", "bd_bebank",
                Arrays.asList(502L), page), true));
    }

    @Test
    void ctrlChangeRefusesEachFaultWithItsMessage() {
        // 505 is used at 100 but not created there; 502 and 505 differ in creator; 502 and 506
        // differ in strategy; 501 is already assigned; and 507 at org 200 is a freely assigned
        // personalized record.
        assertEquals("tip: 使用组织与创建组织相同时才能变更控制策略。", change(1, 100, "bd_bebank", 505L));
        assertEquals("tip: 创建组织相同的数据才能变更控制策略。", change(1, 100, "bd_bebank", 502L, 505L));
        assertEquals("tip: “控制策略”相同的数据才能变更控制策略。", change(1, 100, "bd_bebank", 502L, 506L));
        assertEquals("tip: B501 数据未分配才能变更控制策略。", change(1, 100, "bd_bebank", 506L, 501L));
        assertEquals("tip: B502：自由分配的个性化数据不允许变更控制策略。", change(1, 200, "bd_bebank", 507L));
    }
}
