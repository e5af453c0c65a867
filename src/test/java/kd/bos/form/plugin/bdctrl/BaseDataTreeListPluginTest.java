/*
 * Drives the administrative-division list page through the form runtime and checks what its tree,
 * toolbar items, filter controller and field-strategy helpers show or write to the store. Each
 * test starts in a fresh session with the list open. click() optionally picks a tree node, selects
 * rows and fires a toolbar item, returning only the page messages that this click added. tree()
 * flattens the tree model depth first for comparison with an expected id list, and enabled() reads
 * stored enable flags. child() returns the most recently opened page, so it must be read right
 * after the click that opened a form.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The division tree list (BaseDataListPlugin + BaseDataTreeListPlugin), its filter controller and the field-strategy
 * utilities, through the form runtime (bdlist-seed.sql, bdtree-seed.sql; login org 200).
 */
class BaseDataTreeListPluginTest extends HostTest {
    /**
     * The list page every test acts on; openTree replaces it before each test, so no state carries
     * over between tests through it.
     */
    private ListView view;

    @Override
    protected String[] seeds() {
        return new String[] {"bdlist-seed.sql", "bdtree-seed.sql"};
    }

    @BeforeEach
    void openTree() {
        // Resetting first leaves the session holding only pages this test opens, which child()
        // relies on when it takes the last view.
        SessionManager.reset();
        view = open("bd_admindivision");
    }

    /**
     * Only the bill form id is set, and the runtime's result is cast to ListView; the lookup test
     * also uses this to open a second list.
     */
    static ListView open(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) FormRuntime.open(p);
    }

    /** Clicks the node (when given), selects the rows, clicks the item; what the page showed meanwhile. */
    List<String> click(String node, String item, Object... ids) {
        // A null node skips the tree click, so the selection applies under whichever node is
        // current.
        if (node != null) {
            ((TreeListView) view.getTreeListView()).clickNode(node);
        }
        // Counts the messages already shown so only those added by this selection and click are
        // returned; e.g. 4 earlier messages and 2 new ones give subList(4, 6), the 2 new.
        int from = view.getShown().size();
        view.select(ids);
        view.itemClick(item);
        // Copied because subList is a view backed by the page's own list.
        return new ArrayList<>(view.getShown().subList(from, view.getShown().size()));
    }

    /** The tree's node ids, depth first. */
    String tree() {
        List<String> ids = new ArrayList<>();
        // Starts at the root's children, so the root node itself (clicked as "root" elsewhere) is
        // never listed.
        collect(view.getTreeListView().getTreeModel().getRoot().getChildren(), ids);
        return ids.toString();
    }

    /**
     * Pre-order recursion: a node's id, then its whole subtree, then its next sibling; a null
     * child list is treated as a leaf.
     */
    static void collect(List<TreeNode> nodes, List<String> ids) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            ids.add(n.getId());
            collect(n.getChildren(), ids);
        }
    }

    /**
     * One query per id, flags joined in argument order; ids 11, 12, 13 all enabled give "111".
     */
    static String enabled(long... ids) {
        List<String> states = new ArrayList<>();
        for (long id : ids) {
            states.add(QueryServiceHelper.queryOne("bd_admindivision", "enable", new QFilter[] {new QFilter("id", "=", id)})
                    .getString("enable"));
        }
        return String.join("", states);
    }

    static BaseView child() {
        // The last value of the session's view map is taken as the newest page, which holds only
        // if the map keeps the order pages were opened in.
        List<BaseView> views = new ArrayList<>(SessionManager.getCurrent().getViews().values());
        return views.get(views.size() - 1);
    }

    @Test
    void treeShowsTheNodesInTheOrgsUseRange() {
        // Node 34 shows only when both orgs are searched, not under 200 alone or 300 alone.
        assertEquals("[11, 12, 13, 33, 15, 16, 31, 21, 22, 41, 51, 52]", tree());
        view.getFilterContainer().search("useorg.id", "300");
        assertEquals("[21, 22, 41]", tree());
        view.getFilterContainer().search("useorg.id", "200", "300");
        assertEquals("[11, 12, 13, 33, 34, 15, 16, 31, 21, 22, 41, 51, 52]", tree());
    }

    @Test
    void backAtOneOrgTheTreeDropsTheOtherOrgsNodes() {
        view.getFilterContainer().search("useorg.id", "200", "300");
        // Narrowing back to 300 must rebuild the tree rather than keep nodes from the wider
        // search.
        view.getFilterContainer().search("useorg.id", "300");
        assertEquals("[21, 22, 41]", tree());
    }

    @Test
    void addingAChildChecksTheParent() {
        // Each refusal surfaces as the first new message of its click: a disabled parent,
        // differing create orgs under the shared strategy, subordinate or personalised data in
        // another org, and for copy a combined failure with one line per org.
        assertEquals("tip: 上级13：该数据被禁用，请先启用再新增下级明细。", click("15", "tblnew").get(0));
        assertEquals("tip: “共享” 型策略下，所有层级的创建组织必须相同。", click("21", "tblnew").get(0));
        assertEquals("tip: 31在组织：“北京分部”存在下级资料或个性化记录，不允许添加下级资料。", click("31", "tblnew").get(0));
        assertEquals("message: 新增失败 | 12在组织：“华南公司”存在个性化数据，不允许添加下级资料。\r\n"
                + "12在组织：“北京分部”存在个性化数据，不允许添加下级资料。\r\n", click("33", "tblcopy").get(0));
        // Node 13 passes the checks, so the new form opens carrying the parent id and the use org
        // 200 in its parameters.
        click("13", "tblnew");
        assertEquals("bd_admindivision (MainNewTabPage) {tree_parent_id={value=13, key=parent}, useorgId=200} pk null ADDNEW",
                child().getFormShowParameter().toString());
        // Closed so the next child() can't return this form again.
        child().close();
        assertTrue(click("root", "tblnew").contains("operation new: success {batchop_batchsize=5000}"));
    }

    @Test
    void disablingANodeWithDescendantsAsksFirst() {
        // The confirm names 11 as having descendants; until it is answered, 11, 12 and 13 stay
        // enabled, and answering yes disables all three.
        assertEquals("confirm: 禁用提示 | 本次禁用将禁用行政区划的所有下级基础资料，包含下级组织创建的下级资料，以下数据：[11],有下级数据，是否继续？ [YesNo]",
                click(null, "tbldisable", 11L).get(0));
        assertEquals("111", enabled(11, 12, 13));
        view.answer(true);
        assertEquals("000", enabled(11, 12, 13));
        // Node 16 skips the confirm and goes straight to the operation, whose options carry
        // createOrg 200.
        assertTrue(click(null, "tbldisable", 16L).contains("operation disable: success {batchop_batchsize=5000, createOrg=200}"));
        assertEquals("0", enabled(16));
    }

    @Test
    void personalisingTreeDataNeedsAnotherOrgsLeaf() {
        // Refusals in order: global shared strategy (22), shared within the control range (41),
        // data the current org created (13), and data with descendants (51); only 52 opens the
        // personalising edit form.
        assertEquals("tip: “控制策略”为“全局共享”的数据不允许个性化。", click(null, "bar_individuation", 22L).get(0));
        assertEquals("tip: “控制策略”为“管控范围内共享”的数据不允许个性化。", click(null, "bar_individuation", 41L).get(0));
        assertEquals("tip: 1102：当前组织不能个性化自己创建的数据。", click(null, "bar_individuation", 13L).get(0));
        assertEquals("tip: 50：存在下级资料，不允许个性化。", click(null, "bar_individuation", 51L).get(0));
        click(null, "bar_individuation", 52L);
        assertEquals("bd_admindivision (MainNewTabPage) {isPersonalizeData=true, isPersonalizedModify=true, ctrlstrategy=2}"
                + " pk 52 EDIT/EDIT", child().getFormShowParameter().toString());
    }

    @Test
    void strategyChangeOfTreeDataIsValidatedFirst() {
        // Node 21 is refused because the strategy change is limited to the current org's own data;
        // 16 asks to confirm changing all descendants, and yes opens the change form flagged as
        // tree data.
        assertEquals("tip: 只能变更当前组织创建的数据的控制策略。", click(null, "bdctrlchange", 21L).get(0));
        assertTrue(click(null, "bdctrlchange", 16L).get(0).contains("本次变更将变更所有的下级资料"));
        view.answer(true);
        assertEquals("1", child().getFormShowParameter().getCustomParams().get("isTreeTypeData"));
    }

    @Test
    void deleteSelectionTakesTheDescendantsOfTheSameCreateOrgsChildrenFirst() {
        // get() throws if no BaseDataTreeListPlugin is attached to the view.
        BaseDataTreeListPlugin plugin = (BaseDataTreeListPlugin) view.getPlugins().stream()
                .filter(p -> p instanceof BaseDataTreeListPlugin).findFirst().get();
        view.select(11L, 31L);
        // The selection 11 and 31 comes back with 31 first, then 13 and 12 ahead of 11 itself.
        assertEquals("[31, 13, 12, 11]", plugin.deleteOperation(new BeforeDoOperationEventArgs(view,
                view.getSelectedRows())).toString());
    }

    @Test
    void deleteOfANodeDeletesItsDescendantsToo() {
        click(null, "tbldel", 11L);
        // After deleting 11 the remaining rows lack 11, 12 and 13.
        assertEquals("[15, 16, 21, 22, 31, 33, 41, 51, 52]", view.getBillList().getRows().stream().map(r -> r.get("id"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void lookupOfDivisionsIsLimitedToTheUseOrgsRangeAndTheDataRule() {
        // The extra seed is loaded, then the session reset so child() finds only the bank page and
        // its lookup.
        DB.runScript("bdtree-f7-seed.sql");
        SessionManager.reset();
        open("bd_bebank").getFilterContainer().f7("province");
        ListView lookup = (ListView) child();
        // The core filter pairs a number prefix with the use org's id range, and the rows are the
        // ids that meet both.
        assertTrue(lookup.getShown().contains(
                "core filters [(number like 1%), (id in [11, 12, 13, 15, 16, 21, 22, 31, 33, 41, 51, 52])]"));
        assertEquals("[11, 12, 13, 15, 16, 33]", lookup.getBillList().getRows().stream().map(r -> r.get("id"))
                .collect(Collectors.toList()).toString());
        // A core-filter event from a freshly opened division list yields no filters at all.
        BaseDataCustomControllerEvent noOrg = open("bd_admindivision").newCoreFilterEvent();
        new BasedataFilterController().buildBaseDataCoreFilter(noOrg);
        assertEquals("[]", noOrg.getQfilters().toString());
    }

    @Test
    void newModelLookupOfDivisionsListsOnlyWhatTheUseOrgMayUse() {
        open("bd_bebank").getFilterContainer().f7("province");
        // Without the extra seed, the lookup lists every division in the use org's range.
        assertEquals("[11, 12, 13, 15, 16, 21, 22, 31, 33, 41, 51, 52]", ((ListView) child()).getBillList().getRows()
                .stream().map(r -> r.get("id")).collect(Collectors.toList()).toString());
    }

    @Test
    void fieldStrategiesOfTheOrgShowOnFormsAndLists() {
        Map<String, Boolean> share = new HashMap<>();
        Map<String, Boolean> update = new HashMap<>();
        BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy("bd_admindivision", 200L, share, update);
        // Both maps are keyed by field; the TreeMap sorts keys so the string form is stable. Here
        // country is shared but not updatable, and fullname is neither.
        assertEquals("{country=true, ctrlstrategy=true, fullname=false, name=true}", new TreeMap<>(share).toString());
        assertEquals("{country=false, ctrlstrategy=true, fullname=false, name=true}", new TreeMap<>(update).toString());

        // Fullname, not shared, is hidden; level, absent from the maps, stays visible.
        BdCtrlStrtgyUtils.setListVisibleByBdCtrlStrtgy("bd_admindivision", 200L, view);
        assertFalse(view.isVisible("fullname"));
        assertTrue(view.isVisible("level") && view.isVisible("name"));

        view.showBill(52L);
        BaseView form = child();
        // For record 52 in edit status at org 200 this returns true, leaving name editable while
        // country, ctrlstrategy and parent are locked.
        assertTrue(BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy("bd_admindivision", 200L, form, OperationStatus.EDIT));
        assertFalse(form.isVisible("fullname"));
        assertTrue(form.isEnabled("name"));
        assertFalse(form.isEnabled("country") || form.isEnabled("ctrlstrategy") || form.isEnabled("parent"));
        // At org 300 it returns false, and the last message shows number locked.
        assertFalse(BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy("bd_admindivision", 300L, form, OperationStatus.EDIT));
        assertEquals("enabled number: false", form.getShown().get(form.getShown().size() - 1));
    }
}
