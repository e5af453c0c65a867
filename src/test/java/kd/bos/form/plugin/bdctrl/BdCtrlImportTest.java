/*
 * Runs imports through ImportRuntime and checks the outcome message of each row, keyed by its
 * index in the input, then reads the tables to confirm what was written. importFile loads a JSON
 * resource from the bdctrl folder, and importRows parses inline JSON with baseacctorg as the key
 * field. The type argument picks new, override or overridenew.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.ImportRuntime;
import kd.bos.mvc.SessionManager;

/** Imports as the platform runs them: the import dialog, the form's import events, the save operation. */
class BdCtrlImportTest extends BdCtrl {

    static Map<Integer, String> importFile(String form, String file, String type, Map<String, Object> options)
            throws Exception {
        // The file is resolved on the classpath under /bdctrl/; a missing resource makes
        // getResource return null and toURI throw.
        return ImportRuntime.run(form, ImportRuntime.readRows(Paths.get(BdCtrlImportTest.class.getResource(
                "/bdctrl/" + file).toURI())), type, options, null);
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, String> importRows(String form, String rows, String type) {
        // fastjson's parsed array holds JSONObject elements, which are maps, so the double cast
        // views it as a row list; the key field is always baseacctorg.
        return ImportRuntime.run(form, (List<Map<String, Object>>) (List<?>) JSON.parseArray(rows), type,
                Collections.singletonMap("KeyFields", "baseacctorg"), null);
    }

    @Test
    void importIntoBaseData() throws Exception {
        // Rows 1 to 5 each fail to resolve an org in a different way, while rows 0 and 6 save.
        Map<Integer, String> bank = importFile("bd_bebank", "bank-new.json", "new", Collections.emptyMap());
        assertTrue(bank.get(0).startsWith("saved B601"));
        assertEquals("请填写创建组织信息。", bank.get(1));
        assertEquals("名称为“华南公司”的组织存在重复数据，请使用组织编码执行引入操作。", bank.get(2));
        assertEquals("名称为“无名”的组织不存在。", bank.get(3));
        assertEquals("编码为“X99”的组织不存在。", bank.get(4));
        assertEquals("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。", bank.get(5));
        assertTrue(bank.get(6).startsWith("saved B607"));
        // Row 0 was saved with 100 as create, use and org, and strategy 2; row 6 got create org
        // 200.
        assertEquals("100 100 100 2", value("select concat_ws(' ', fcreateorgid, fuseorgid, forgid, fctrlstrategy)"
                + " from t_bd_bebank where fnumber = 'B601'"));
        assertEquals(200L, value("select fcreateorgid from t_bd_bebank where fnumber = 'B607'"));

        // Override matches rows by number: B501 is updated in place and keeps id 501, and B502 is
        // refused because G01 has no use right to it.
        Map<Integer, String> override = importFile("bd_bebank", "bank-override.json", "override",
                Collections.singletonMap("KeyFields", "number"));
        assertEquals("saved B501 (id 501)", override.get(0));
        assertEquals("组织G01无数据number=B502的使用权，或者数据不存在。", override.get(1));
        assertEquals("一号行新名", value("select fname from t_bd_bebank_l where fid = 501"));

        // Division rows fail on an unknown parent, a disabled parent, differing create orgs, and a
        // parent with subordinate data; the first message is also passed as the assertion message.
        Map<Integer, String> tree = importFile("bd_admindivision", "division-new.json", null, Collections.emptyMap());
        assertTrue(tree.get(0).startsWith("“上级”下“编码=PXX”引入不成功。"), tree.get(0));
        assertEquals("上级A7：该数据被禁用，请先启用再新增下级明细。", tree.get(1));
        assertEquals("“共享” 型策略下，所有层级的创建组织必须相同。", tree.get(2));
        assertEquals("A9在组织：“华东公司”存在下级资料或个性化记录，不允许添加下级资料.", tree.get(3));
        assertTrue(tree.get(4).startsWith("saved A103"));
        // Row 4 was saved under 601 with long number A1.A103 and strategy 6.
        assertEquals("601 A1.A103 6", value("select concat_ws(' ', fparentid, flongnumber, fctrlstrategy)"
                + " from t_bd_admindivision where fnumber = 'A103'"));
    }

    @Test
    void orgDutyRelationsImportAsNew() throws Exception {
        Map<Integer, String> rows = importFile("bos_org_dutyrelation", "duty.json", null, Collections.emptyMap());
        List<String> journal = SessionManager.getCurrent().getJournal();
        // The journal shows the import plug-in running as new and locking the key-field and radio
        // controls.
        assertTrue(journal.contains("[p1] import type: new"));
        assertTrue(journal.containsAll(java.util.Arrays.asList("[p1] enabled keyfields: false",
                "[p1] enabled radiofield1: false", "[p1] enabled radiofield2: false")));
        assertEquals("“E01”已存在部门属性为“经理”，不允许新增。", rows.get(0));
        assertTrue(rows.get(1).startsWith("saved"));
        // the second duty of the group for S01 comes from the earlier row of the same batch
        assertEquals("“S01”已存在部门属性为“经理”，不允许新增。", rows.get(2));
        // The count of 2 is the pre-existing E01 relation plus row 1, the only one saved.
        assertEquals(2L, value("select count(*) from t_org_dutyrelation"));
    }

    @Test
    void baseCurrencyImportNeedsPermission() {
        // Under new, E01 lacks the add right and S01 is not an accounting org.
        Map<Integer, String> added = importRows("bd_orgbasecurrency", "[{baseacctorg:{number:'E01'}},"
                + "{baseacctorg:{number:'S01'}}]", "new");
        assertEquals("您没有E01的“核算组织本位币设置”的“新增”权限。", added.get(0));
        assertEquals("请检查S01为可用的核算组织", added.get(1));
        // Under override, E01's record 901 is updated, while G01 lacks the modify right.
        Map<Integer, String> modified = importRows("bd_orgbasecurrency", "[{baseacctorg:{number:'E01'},currency:'EUR'},"
                + "{baseacctorg:{number:'G01'},currency:'EUR'}]", "override");
        assertEquals("saved (id 901)", modified.get(0));
        assertEquals("您没有G01的“核算组织本位币设置”的“修改”权限", modified.get(1));
        assertEquals("EUR", value("select fcurrency from t_bd_orgbasecurrency where fid = 901"));
        // Under overridenew, G01 is still refused the modify right, and E0101 is saved as new.
        Map<Integer, String> either = importRows("bd_orgbasecurrency", "[{baseacctorg:{number:'G01'}},"
                + "{baseacctorg:{number:'E0101'}}]", "overridenew");
        assertEquals("您没有G01的“核算组织本位币设置”的“修改”权限", either.get(0));
        assertTrue(either.get(1).startsWith("saved"));
        assertEquals(3L, value("select count(*) from t_bd_orgbasecurrency"));
    }
}
