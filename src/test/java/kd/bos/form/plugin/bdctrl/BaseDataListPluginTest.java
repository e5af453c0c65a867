/*
 * Runs the base-data list of banks (bd_bebank) and divisions (bd_admindivision) through the form
 * runtime on the rows of bdlist-seed.sql. The tests check single- and multi-org modes, the use-org
 * filter column and its statistics mode, and the checks each toolbar item runs before it opens a
 * child page or runs an operation. open() keeps the list in the view field that click, search and
 * cache read; click and search return only what the page showed during that action, so earlier
 * messages do not leak into assertions. sql() changes the base route, mostly deleting grants to
 * reach the message built from NO_PERM.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/** The base-data list (BaseDataListPlugin) of banks and divisions, through the form runtime (bdlist-seed.sql). */
class BaseDataListPluginTest extends HostTest {
    /**
     * The permission error with %s filled in by the operation's name.
     */
    private static final String NO_PERM = "error: 您没有“行名行号”的“%s”操作的功能权限。";
    private ListView view;

    @BeforeEach
    void newSession() {
        SessionManager.reset();
    }

    @Override
    protected String[] seeds() {
        return new String[] {"bdlist-seed.sql"};
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    ListView open(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        // A later call replaces the field, so the helpers then act on the newest list, as the
        // strategy-change test does when it switches to divisions.
        view = (ListView) FormRuntime.open(p);
        return view;
    }

    /** Selects the rows, clicks the item and returns what the page showed meanwhile. */
    List<String> click(String item, Object... ids) {
        // Counts the messages shown so far, then selects and clicks; the copy keeps the result
        // fixed as the page shows more.
        int from = view.getShown().size();
        view.select(ids);
        view.itemClick(item);
        return new ArrayList<>(view.getShown().subList(from, view.getShown().size()));
    }

    /** The last page opened (the list's child). */
    static BaseView child() {
        List<BaseView> views = new ArrayList<>(SessionManager.getCurrent().getViews().values());
        return views.get(views.size() - 1);
    }

    static Map<String, Object> params() {
        return child().getFormShowParameter().getCustomParams();
    }

    List<String> search(String field, Object... values) {
        // Returns the live subList rather than a copy, so a caller that keeps it across later
        // actions must copy it first, as the statistics-mode test does.
        int from = view.getShown().size();
        view.getFilterContainer().search(field, values);
        return view.getShown().subList(from, view.getShown().size());
    }

    String cache(String key) {
        return view.getPageCache().get(key);
    }

    @Test
    void singleOrgModeTakesLoginOrgAndHidesMultiOrgParts() {
        // Org-manage mode '1' makes the login org 200 the createOrg, hides the multi-org items and
        // leaves only number and name as scheme filter columns.
        sql("update t_stub_setting set fvalue = ? where fkey = ?", "1", "orgmanagemode");
        open("bd_bebank");
        assertEquals("200", cache("createOrg"));
        for (String key : new String[] {"tblassign", "bdctrlchange", "orgpermchange", "bar_individuation", "ctrlstrategy"}) {
            assertFalse(view.isVisible(key), key);
        }
        assertEquals("[number, name]", view.getFilterContainer().getSchemeFilterColumns().toString());
        assertTrue(view.getShown().contains("list billlistap: 11 rows"));
    }

    @Test
    void useOrgColumnListsPermittedControlUnitsWithLoginOrgAsDefault() {
        open("bd_bebank");
        CommonFilterColumn org = (CommonFilterColumn) view.getFilterContainer().getColumn("useorg.id");
        // The use-org column offers the permitted control units and defaults to login org 200,
        // which is pinned and cached as the custom filter; the list then has 9 rows.
        assertEquals("[100 集团, 200 华北公司, 300 华南公司]", org.getComboItems().toString());
        assertEquals("[200]", org.getDefaultValues().toString());
        assertEquals("[使用组织: 华北公司]", view.getPinnedCondition().toString());
        assertEquals("[{\"Value\":[\"200\"],\"FieldName\":[\"useorg.id\"]}]", cache("customfilter"));
        assertEquals(9, view.getBillList().getRows().size());
    }

    @Test
    void withoutPermittedOrgTheColumnIsMandatoryTheListEmptyAndNewRefused() {
        // Without grants the use-org column becomes mandatory, the list stays empty and new is
        // refused.
        sql("delete from t_perm_grant");
        open("bd_bebank");
        assertTrue(((CommonFilterColumn) view.getFilterContainer().getColumn("useorg.id")).isMustInput());
        assertEquals(0, view.getBillList().getRows().size());
        assertEquals(Arrays.asList("tip: 使用组织为空不能执行新增操作。"), click("tblnew"));
    }

    @Test
    void severalOrgsEnterStatisticsModeOneOrgLeavesIt() {
        open("bd_bebank");
        // Two use orgs switch to statistics mode: a tip, 10 rows, assign hidden, createOrg cleared
        // and the org ids cached under multi_org.
        List<String> shown = new ArrayList<>(search("useorg.id", "200", "300"));
        assertTrue(shown.contains("tip: 多选组织状态下，进入统计查询模式，支持基础资料查询、引入引出操作。"));
        assertEquals("list billlistap: 10 rows", shown.get(shown.size() - 1));
        assertFalse(view.isVisible("tblassign"));
        assertTrue(view.isVisible("tblrefresh"));
        assertNull(cache("createOrg"));
        assertEquals("[\"200\",\"300\"]", view.getPageCache().getBigObject("multi_org"));
        // Going back to one org leaves the mode, restores createOrg and shows assign again.
        assertTrue(search("useorg.id", "300").contains("list billlistap: 4 rows"));
        assertEquals("300", cache("createOrg"));
        assertTrue(view.isVisible("tblassign"));
        // Clearing the org shows no tip and 10 rows, with createOrg still empty.
        shown = search("useorg.id", "");
        assertFalse(shown.stream().anyMatch(s -> s.startsWith("tip")));
        assertTrue(shown.contains("list billlistap: 10 rows"));
        assertNull(cache("createOrg"));
    }

    @Test
    void commonSearchOfNewModelListIsCachedUntilRefresh() {
        open("bd_admindivision");
        // A common search on the new-model division list sets the cached flag and stores the
        // filter; refresh resets both.
        view.getFilterContainer().search(new HashMap<>(), Arrays.asList(new QFilter("number", "like", "%11%")));
        assertEquals("true", cache("bd_list_common_search"));
        assertTrue(view.getPageCache().getBigObject("bd_list_common_search_filter").contains("%11%"));
        click("tblrefresh");
        assertEquals("false", cache("bd_list_common_search"));
        assertNull(view.getPageCache().getBigObject("bd_list_common_search_filter"));
    }

    @Test
    void orgF7OffersPermittedControlUnitsOfTheView() {
        // With grants for 100 and 200 kept and 400 added, the F7 under view 16 lists only 100 and
        // 200; a later test shows 400 is not a control unit.
        sql("delete from t_perm_grant where forgid = ?", 300);
        sql("insert into t_perm_grant (fuserid, forgid) values (?, ?)", 1, 400);
        open("bd_bebank").getFilterContainer().f7("useorg.id");
        assertEquals("16", params().get("orgViewSchemeNumber"));
        assertEquals("[100, 200]", ((ListView) child()).getBillList().getRows().stream().map(r -> r.get("id"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void newIsRefusedWithoutControlViewOnAnEmptyTable() {
        // With no view schema and an empty bank table, new is refused and no page opens.
        sql("delete from t_org_viewschema");
        sql("delete from t_bd_bebank");
        open("bd_bebank");
        assertTrue(click("tblnew").get(0).startsWith("tip: 当前基础资料没有配置控制视图和默认控制策略"));
        assertEquals(1, SessionManager.getCurrent().getViews().size());
    }

    @Test
    void assignIsCheckedBeforeTheOperation() {
        open("bd_bebank");
        // Assign checks in order: a selection, audited rows, enabled rows, one shared strategy, an
        // assign-type strategy, a non-zero master id, a control-unit use org and permission; only
        // 1001 with 1002 passes and opens the dialog.
        assertEquals("tip: 请选择要执行的数据。", click("tblassign").get(0));
        assertEquals("form opened: p2 bd_assign (Modal) {entityNumber=bd_bebank, ids=[1001, 1002], useOrgId=200}",
                click("tblassign", 1001L, 1002L).get(0));
        assertEquals("tip: 0006:未审核的数据不能分配。", click("tblassign", 1001L, 1006L).get(0));
        assertEquals("tip: 0007：数据未启用，请先启用再分配。", click("tblassign", 1007L).get(0));
        assertEquals("tip: “控制策略”相同的数据才能批量分配。", click("tblassign", 1001L, 1008L).get(0));
        assertEquals("tip: “控制策略”为“分配”类型的数据才能分配。", click("tblassign", 1004L).get(0));
        sql("update t_bd_bebank set fmasterid = 0 where fid = ?", 1002);
        assertEquals("tip: 存在masterid为0的异常数据，请联系管理员修复数据。", click("tblassign", 1002L).get(0));
        sql("insert into t_perm_grant (fuserid, forgid) values (?, ?)", 1, 400);
        search("useorg.id", "400");
        assertEquals("tip: 使用组织“北京分部”不是管控单元，不能分配“控制策略”为按管控单元逐级分配的基础数据。",
                click("tblassign", 1001L).get(0));
        sql("delete from t_perm_grant");
        assertEquals(String.format(NO_PERM, "分配"), click("tblassign", 1001L).get(0));
    }

    @Test
    void assignQueriesOpenWithTheirParameters() {
        open("bd_bebank");
        click("tblassign_search", 1001L);
        // The assign query gets use org, app, entity and the selected ids.
        assertEquals("bd_assign_query_new", child().getFormShowParameter().getFormId());
        assertEquals("{useOrgId=200, appId=bd, entityNumber=bd_bebank, ids=[1001]}", params().toString());
        child().close();
        click("tblunassign_search");
        // The unassign query gets the view's orgs 100, 200 and 300 as a serialised in-filter.
        assertEquals("{\"p\":\"id\",\"v\":[100,200,300],\"x\":false,\"cp\":\"in\",\"n\":[]}", params().get("viewOrgFilter"));
        child().close();
        click("tblassign_searchorg", 1001L);
        assertEquals("{useOrgId=200, entityNumber=bd_bebank, ctrlstrategy=1, ids=[1001]}", params().toString());
        child().close();
        // Without a view schema the query stops with an error before the permission checks that
        // follow.
        sql("delete from t_org_viewschema");
        assertEquals("error: 获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", click("tblassign_search").get(0));
        sql("delete from t_perm_grant");
        assertEquals(String.format(NO_PERM, "分配查询"), click("tblassign_search").get(0));
        assertEquals(String.format(NO_PERM, "未分配查询"), click("tblunassign_search").get(0));
    }

    @Test
    void cancelAssignOpensTheOrgPicker() {
        open("bd_bebank");
        // Cancel assign needs a selected, audited row, then opens the org tree F7 rooted at the
        // use org, passing the strategy and the rows to cancel.
        assertEquals("tip: 请选择要执行的数据。", click("btn_bd_unassign").get(0));
        assertEquals("tip: 0006:未审核的数据不能取消分配。", click("btn_bd_unassign", 1006L).get(0));
        click("btn_bd_unassign", 1001L);
        assertEquals("bos_bd_orgtreelistf7", child().getFormShowParameter().getFormId());
        assertEquals("{orgViewSchemeNumber=16, orgFuncId=01, useOrgId=200, bd_ctrl_strategy=1, cancel_data=[1001],"
                + " entityNumber=bd_bebank, rootId=200}", params().toString());
    }

    @Test
    void strategyChangeIsCheckedConfirmedThenOpensItsPage() {
        open("bd_bebank");
        // Strategy change always asks first; confirming opens the change page with the selected
        // ids.
        assertTrue(click("bdctrlchange", 1001L).get(0).startsWith("confirm: 变更控制策略将会影响基础资料的使用"));
        view.answer(true);
        assertEquals("bdctrlchangepage [1001]", child().getFormShowParameter().getFormId() + " " + params().get("ids"));
        child().close();
        assertTrue(click("bdctrlchange", 1011L).get(0).startsWith("confirm: 变更控制策略将会影响基础资料的使用，请慎重！确认要变更吗？"));
        view.answer(true);
        assertEquals("bdctrlchangepage", child().getFormShowParameter().getFormId());
        // For 1011 the page gets the number of each record keyed by id, plus the use org, strategy
        // 5 and entity.
        assertEquals("{createOrg=200, data={1011=0011}, useorg=200, bdctrl=5, appId=bd, ids=[1011], entityID=bd_bebank,"
                + " objecttype=bd_bebank, isTreeTypeData=null}", params().toString());
        child().close();
        // Closing the change page refreshes the list, which shows 9 rows again.
        assertEquals("list billlistap: 9 rows", view.getShown().get(view.getShown().size() - 1));
        sql("delete from t_perm_grant");
        assertEquals(String.format(NO_PERM, "变更控制策略"), click("bdctrlchange", 1011L).get(0));
        open("bd_admindivision");
        // On the division list without a business org, strategy change is refused.
        assertEquals("tip: 请选择业务组织。", click("bdctrlchange", 11L).get(0));
    }

    @Test
    void transferOfManagingOrgIsCheckedThenOpensItsPage() {
        open("bd_bebank");
        click("orgpermchange", 1001L, 1002L);
        // Transfer opens its page with each record's number keyed by id, the view and the org
        // function.
        assertEquals("orgpermchangepage", child().getFormShowParameter().getFormId());
        assertEquals("{orgFunc=01, createOrg=200, viewNum=16, data={1002=0002, 1001=0001}, appid=bd, ids=[1001, 1002],"
                + " entitynumber=bd_bebank, objecttype=bd_bebank}", params().toString());
        child().close();
        assertEquals("tip: 只能转让当前组织创建的数据的管理权。", click("orgpermchange", 1004L).get(0));
        // A data rule allowing only number 0001 makes 1002 fail, so the result page lists its
        // error and the list plus that page are all that is open.
        sql("insert into t_perm_datarule (fuserid, fpermitemid, fproperty, fcompare, fvalue) values (?, ?, ?, ?, ?)",
                1, "4730fc9f000000ac", "number", "=", "0001");
        click("orgpermchange", 1001L, 1002L);
        assertEquals("bos_operationresult", child().getFormShowParameter().getFormId());
        assertEquals("[0002：很抱歉，您没有“管理权转让”操作所需的数据规则权限，请联系管理员。]", params().get("errorMsg").toString());
        assertEquals(2, SessionManager.getCurrent().getViews().size());
    }

    @Test
    void personaliseOpensTheRecordOrSaysWhyNot() {
        open("bd_bebank");
        // 1008 of another creator opens in edit with personalise flags and its strategy 3.
        click("bar_individuation", 1008L);
        BillShowParameter p = (BillShowParameter) child().getFormShowParameter();
        assertEquals("bd_bebank 1008 EDIT {isPersonalizeData=true, isPersonalizedModify=true, ctrlstrategy=3}",
                p.getFormId() + " " + p.getPkId() + " " + p.getStatus() + " " + p.getCustomParams());
        child().close();
        // Refusals: own data, global-share and in-scope-share strategies, data already
        // personalised by someone else, several rows, and no permission.
        assertEquals("tip: 0001：当前组织不能个性化自己创建的数据。", click("bar_individuation", 1001L).get(0));
        assertEquals("tip: “控制策略”为“全局共享”的数据不允许个性化。", click("bar_individuation", 1004L).get(0));
        assertEquals("tip: “控制策略”为“管控范围内共享”的数据不允许个性化。", click("bar_individuation", 1005L).get(0));
        assertEquals("tip: 该数据已被其他用户个性化，请刷新列表。", click("bar_individuation", 1003L).get(0));
        assertEquals("tip: 不支持同时个性化多条数据，请选择一条数据。", click("bar_individuation", 1008L, 1001L).get(0));
        sql("delete from t_perm_grant");
        assertEquals(String.format(NO_PERM, "个性化"), click("bar_individuation", 1008L).get(0));
    }

    @Test
    void personalisedSaveStoresTheUseOrgsCopyAndKeepsTheRecord() {
        open("bd_bebank");
        click("bar_individuation", 1008L);
        child().getModel().setValue("name", "浦发银行北京");
        child().invokeOperation("save");
        // Saving adds a copy under master 1008 created by org 200 with the new name, leaving 100's
        // record as it was.
        assertEquals("1008 100 浦发银行, 1008 200 浦发银行北京", DB.query(DBRoute.base, "select listagg(concat_ws(' ',"
                + " b.fmasterid, b.fcreateorgid, l.fname), ', ') within group (order by b.fcreateorgid) from t_bd_bebank b"
                + " join t_bd_bebank_l l on l.fid = b.fid where b.fmasterid = ?", new Object[] {1008}, rs -> rs.next() ? rs.getString(1) : null));
        child().close();
        // The list then shows the copy in place of record 1008.
        assertTrue(view.getBillList().getRows().stream().anyMatch(r -> "浦发银行北京".equals(r.get("name"))));
        assertFalse(view.getBillList().getRows().stream().anyMatch(r -> Long.valueOf(1008L).equals(r.get("id"))));
    }

    @Test
    void personalisedModifyOpensOneRecordOfAnotherOrg() {
        open("bd_bebank");
        click("personalizedmodify", 1008L);
        // Personalised modify opens one record of another org in edit.
        assertEquals("bd_bebank (MainNewTabPage) {isPersonalizedModify=true} pk 1008 EDIT/ADDNEW",
                child().getFormShowParameter().toString());
        assertEquals("tip: 只能选择一条数据进行操作。", click("personalizedmodify", 1008L, 1001L).get(0));
        assertEquals("tip: 当前业务组织是该数据的创建组织", click("personalizedmodify", 1001L).get(0));
        sql("delete from t_perm_grant");
        // A grant for a single permission item on org 200 leaves the user without modify rights.
        sql("insert into t_perm_grant (fuserid, forgid, fpermitemid) values (?, ?, ?)", 1, 200, "47150e89000000ac");
        assertEquals("tip: 该用户没有修改权限。", click("personalizedmodify", 1008L).get(0));
    }

    @Test
    void lowerDataQueryOpensAndClearCacheRebuildsTheUseRange() {
        open("bd_bebank");
        click("tbl_lowerdata_search");
        // Lower-data query opens with use org and entity only.
        assertEquals("bd_lowerdata_query {useOrgId=200, entityNumber=bd_bebank}",
                child().getFormShowParameter().getFormId() + " " + params());
        child().close();
        List<String> shown = click("tbl_clearcache");
        // Clear cache refreshes the list and rebuilds the use table, leaving 8 rows for org 200.
        assertEquals(Arrays.asList("list billlistap: 9 rows", "success: 清除缓存完成。"), shown);
        assertEquals(8L, (long) DB.query(DBRoute.base, "select count(*) from t_bd_bebank_U where fuseorgid = ?",
                new Object[] {200}, rs -> rs.next() ? rs.getLong(1) : 0L));
        sql("delete from t_perm_grant");
        assertEquals(String.format(NO_PERM, "查询下级数据"), click("tbl_lowerdata_search").get(0));
    }

    @Test
    void operationsCarryTheOrgAndSubmitOrAuditNeedItToBeTheCreator() {
        open("bd_bebank");
        // Submit and audit need the use org to be the record's creator, so 1008 is refused; for
        // 1001 the operations run with a batch size, and disable also carries the createOrg.
        assertEquals("tip: 使用组织与创建组织相同才能提交。", click("tblsubmit", 1008L).get(0));
        assertEquals("tip: 使用组织与创建组织相同才能审核。", click("tblaudit", 1008L).get(0));
        assertTrue(click("tblsubmit", 1001L).contains("operation submit: success {batchop_batchsize=5000}"));
        assertTrue(click("tbldisable", 1001L).contains("operation disable: success {batchop_batchsize=5000, createOrg=200}"));
        // Disabling 1001 stores fenable '0'.
        assertEquals("0", DB.query(DBRoute.base, "select fenable from t_bd_bebank where fid = ?", new Object[] {1001},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void recordsOpenWithTheOrgAndReadOnlyWithoutOne() {
        open("bd_bebank").showBill(1001L);
        // With one org the record opens in edit with that org; after a two-org search it opens
        // view-only with a null org.
        assertEquals("bd_bebank (MainNewTabPage) {useorgId=200} pk 1001 EDIT", child().getFormShowParameter().toString());
        child().close();
        search("useorg.id", "200", "300");
        view.showBill(1001L);
        assertEquals("bd_bebank (MainNewTabPage) {useorgId=null} pk 1001 VIEW/VIEW", child().getFormShowParameter().toString());
    }

    @Test
    void treeFocusesTheCurrentNodeAgainAfterASearch() {
        ((TreeListView) open("bd_admindivision").getTreeListView()).clickNode("11");
        // After a search the tree refreshes from the root, expands it and refocuses the node
        // clicked before, with an empty tree-list filter cached.
        List<String> shown = search("useorg.id", "200");
        assertEquals(Arrays.asList("tree refresh root", "tree expand root", "tree focus 11"),
                shown.subList(shown.size() - 3, shown.size()));
        assertEquals("[]", cache("treeListFilterParameter"));
    }
}
