/*
 * Opens edit forms and lists through the base-class helpers and runs operations with
 * invokeOperation or EntityOperate, checking the org defaults a form takes from its list, refusals
 * from operation validators, and rows written to the store. list() writes the login org to the
 * settings table before opening, so every page opened after a list() call, or after a direct
 * update of that key, sees the new org. Results are checked both on the returned OperationResult
 * and on the page's last message.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** The edit form's org defaults and the operation plug-ins and validators bound in entity metadata. */
class BdCtrlOperationTest extends BdCtrl {

    /**
     * Reads the field from the model's data entity as a long, which for these fields is the org
     * id.
     */
    static long org(BaseView form, String field) {
        return form.getModel().getDataEntity().getLong(field);
    }

    @Test
    void editFormTakesTheListOrg() {
        // A new form from org 200's list takes 200 for use, create and org, strategy 2, locks org,
        // and counts as unchanged.
        ListView list = list("bd_bebank", 200L);
        list.itemClick("tblnew");
        BaseView form = latest();
        assertEquals(200L, org(form, "useorg"));
        assertEquals(200L, org(form, "createorg"));
        assertEquals(200L, org(form, "org"));
        assertEquals("2", form.getModel().getValue("ctrlstrategy"));
        assertFalse(form.isEnabled("org"));
        assertFalse(form.getModel().isDataChanged());
        // Copy resets the create org to 200 after it was set to 100.
        form.getModel().setValue("createorg", 100L);
        form.invokeOperation("copy");
        assertEquals(200L, org(form, "createorg"));
        // a record of 100 opened from the list of 200: unaudit gets the list's org as createOrg
        list.showBill(501L);
        BaseView record = latest();
        assertEquals(200L, org(record, "useorg"));
        // The record opened from 200's list takes 200 as use org, so unaudit fails.
        assertFalse(record.invokeOperation("unaudit").isSuccess());
    }

    @Test
    void unauditOnlyByTheCreateOrg() {
        // Opened at use org 100, unaudit is refused and the status stays C; opened at 200 it
        // succeeds and the status becomes A.
        BaseView other = open(null, "bd_bebank", 502L, Collections.singletonMap("useorgId", "100"));
        OperationResult refused = other.invokeOperation("unaudit");
        assertEquals("当前组织不是基础数据的创建组织，反审核失败。", refused.getAllErrorInfo().get(0).getMessage());
        assertEquals("C", value("select fstatus from t_bd_bebank where fid = 502"));
        BaseView creator = open(null, "bd_bebank", 502L, Collections.singletonMap("useorgId", "200"));
        assertTrue(creator.invokeOperation("unaudit").isSuccess());
        assertEquals("A", value("select fstatus from t_bd_bebank where fid = 502"));
    }

    @Test
    void submitSetsOrgStrategyAndMasterId() {
        // Submit writes org 100 and one use-registration row for 100.
        assertTrue(open("bd_bebank", 503L).invokeOperation("submit").isSuccess());
        assertEquals(100L, value("select forgid from t_bd_bebank where fid = 503"));
        assertEquals(1L, value("select count(*) from t_bd_bebank_U where fdataid = 503 and fuseorgid = 100"));
        BaseView node = open("bd_bizcategory", null);
        node.getModel().setValue("number", "C5");
        node.getModel().setValue("parent", 703L);
        assertTrue(node.invokeOperation("submit", Collections.singletonMap("new_submit", "true")).isSuccess());
        DynamicObject saved = node.getModel().getDataEntity();
        // C5 under 703 gets strategy 5, a main id equal to its own pk, and bit index 4.
        assertEquals("5", value("select fctrlstrategy from t_bd_bizcategory where fnumber = 'C5'"));
        assertEquals(saved.getPkValue(), value("select fmainid from t_bd_bizcategory where fnumber = 'C5'"));
        assertEquals(4L, value("select fbitindex from t_bd_bizcategory where fnumber = 'C5'"));
        // C4 holds C1's bit index: its control data cannot be registered
        OperationResult failed = open("bd_bizcategory", 704L).invokeOperation("submit",
                Collections.singletonMap("new_submit", "true"));
        // The one error carries the pk 704 of the record that failed.
        assertEquals(1, failed.getAllErrorInfo().size());
        assertEquals("提交处理位图信息发生异常。", failed.getAllErrorInfo().get(0).getMessage());
        assertEquals(704L, failed.getAllErrorInfo().get(0).getPkValue());
    }

    @Test
    void fieldNumberedNumberIsRefused() {
        BaseView cfg = open("bd_ctrlstrtgyfieldcfg", null);
        cfg.getModel().setValue("number", "number");
        // The config refuses the number "number"; bankcatename saves as the only row.
        assertEquals("不能添加编码为\"number\"的字段", cfg.invokeOperation("save").getMessage());
        cfg.getModel().setValue("number", "bankcatename");
        assertTrue(cfg.invokeOperation("save").isSuccess());
        assertEquals("bankcatename", value("select fnumber from t_bd_ctrlstrtgyfieldcfg"));
        // a batch whose second record is numbered "number"
        BdCtrlImportTest.importRows("bd_ctrlstrtgyfieldcfg", "[{number:'name'},{number:'number'}]", "new");
        // The count stays at 1, so neither row of the batch was saved.
        assertEquals(1L, value("select count(*) from t_bd_ctrlstrtgyfieldcfg"));
    }

    @Test
    void deleteOfTreeData() {
        ListView list = list("bd_admindivision", 100L);
        // Deleting five nodes at org 100 gathers every refusal in the last message; only 602
        // succeeds and four rows remain.
        list.select(601L, 602L, 603L, 604L, 605L);
        OperationResult result = list.invokeOperation("delete");
        String shown = list.getShown().get(list.getShown().size() - 1);
        assertTrue(shown.contains("A102:存在引用不允许删除。"), shown);
        assertTrue(shown.contains("子节点未能删除。"));
        assertTrue(shown.contains("当前数据已被分配，不允许删除。"));
        assertTrue(shown.contains("当前业务组织不是基础数据的创建组织，不允许删除。"));
        assertEquals(Collections.singletonList(602L), result.getSuccessPkIds());
        assertEquals(4L, value("select count(*) from t_bd_admindivision where fid between 601 and 605"));
    }

    @Test
    void deleteHoldsBackOnlyTheAncestorsOfAFailedNode() {
        // root A10 is no ancestor of A102 (long number A1.A102), which a bank refers to
        DB.execute(DBRoute.base, "insert into t_bd_admindivision (fid, fmasterid, fnumber, fname, fparentid, flevel, "
                + "flongnumber, fisleaf, fenable, fcreateorgid, forgid, fctrlstrategy) values "
                + "(612, 612, 'A10', '十区', 0, 1, 'A10', '1', '1', 100, 100, '6')");
        ListView list = list("bd_admindivision", 100L);
        list.select(603L, 612L);
        // Only 612 is deleted, while 603 is held back.
        assertEquals(Collections.singletonList(612L), list.invokeOperation("delete").getSuccessPkIds());
        // A102 without a creation org is still checked for references
        DB.execute(DBRoute.base, "update t_bd_admindivision set fcreateorgid = null where fid = 603");
        list.select(603L);
        // Even with no creation org, 603 is not deleted.
        assertTrue(list.invokeOperation("delete").getSuccessPkIds().isEmpty());
        // A101 assigned to 200 holds back its parent A1; A102, no longer referred to, goes
        DB.execute(DBRoute.base, "insert into t_bd_admindivisionUseReg values (602, 200, 100, '2', '1')");
        DB.execute(DBRoute.base, "update t_bd_bebank set fprovinceid = null");
        list.select(601L, 602L, 603L);
        // Of the three, only 603 is deleted.
        assertEquals(Collections.singletonList(603L), list.invokeOperation("delete").getSuccessPkIds());
    }

    @Test
    void saveOfTreeData() {
        BaseView division = open("bd_admindivision", null);
        division.getModel().setValue("number", "A10");
        division.getModel().setValue("parent", 604L);
        // Parent 604 is refused because the create org has no use right to it, and 607 because the
        // data type can't be personalised.
        assertEquals("创建组织无权使用录入的上级资料，禁止给该上级资料添加下级。", division.invokeOperation("save").getMessage());
        division.getModel().setValue("parent", 607L);
        assertEquals("资料类型不允许个性化。", division.invokeOperation("save").getMessage());

        // The login org is set directly before the category form opens, so that form takes 200.
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = '200' where fkey = 'orgid'");
        BaseView category = open("bd_bizcategory", null);
        category.getModel().setValue("number", "C6");
        category.getModel().setValue("parent", 702L);
        // Parent C2 is refused because it is unaudited.
        assertEquals("保存失败，原因：上级校验失败。上级资料C2未审核，不能新增下级资料。",
                category.invokeOperation("save").getAllErrorInfo().get(0).getMessage());
        category.getModel().setValue("parent", 701L);
        // With base_date_save set, the shared-strategy check refuses differing create orgs; the
        // next save without it succeeds.
        assertEquals("“共享” 型策略下，所有层级的创建组织必须相同。",
                category.invokeOperation("save", Collections.singletonMap("base_date_save", "true")).getMessage());
        assertTrue(category.invokeOperation("save").isSuccess());
        // C1 of 100 is personalised for 200, and the new node is saved under the copy
        Object copy = value("select fid from t_bd_bizcategory where fmainid = 701 and fcreateorgid = 200");
        assertEquals(copy, value("select fparentid from t_bd_bizcategory where fnumber = 'C6'"));
        assertNull(value("select fid from t_bd_bizcategory where fparentid = 701"));

        // in a batch, the parent of each new node is checked, and each node under a refused parent is refused
        BaseView first = open("bd_bizcategory", null);
        first.getModel().setValue("number", "C7");
        first.getModel().setValue("parent", 703L);
        BaseView root = open("bd_bizcategory", null);
        root.getModel().setValue("number", "C8");
        OperateOption option = OperateOption.create();
        option.setVariableValue("base_date_save", "true");
        // The batch of C7 under 703 and root C8 returns that single shared-strategy message.
        assertEquals("“共享” 型策略下，所有层级的创建组织必须相同。", EntityOperate.execute("bd_bizcategory", "save",
                new DynamicObject[] {first.getModel().getDataEntity(), root.getModel().getDataEntity()}, option).getMessage());
        // Both import rows under C2 are refused for the unaudited parent, counted by the message
        // suffix.
        assertEquals(2, BdCtrlImportTest.importRows("bd_bizcategory", "[{number:'C21',createorg:{number:'G01'},parent:{number:"
                + "'C2'}},{number:'C22',createorg:{number:'G01'},parent:{number:'C2'}}]", "new").values().stream()
                .filter(m -> m.endsWith("上级资料C2未审核，不能新增下级资料。")).count());
        // a parent that already has children is checked too
        DB.execute(DBRoute.base, "update t_bd_bizcategory set fisleaf = '0' where fid = 703");
        // With 703 marked as not a leaf, C7 is still refused.
        assertEquals("“共享” 型策略下，所有层级的创建组织必须相同。",
                first.invokeOperation("save", Collections.singletonMap("base_date_save", "true")).getMessage());
    }
}
