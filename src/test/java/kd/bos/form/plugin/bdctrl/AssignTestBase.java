/*
 * Shared base for the assignment tests: it clears the session before each test, loads the bank and
 * assign seed scripts, and offers helpers that open forms with custom parameters, fetch the newest
 * page, read list row ids, list a use table's data/org pairs and drop every permission grant.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostTest;
import kd.bos.list.BillList;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;

/** Seeds (orgs, banks, use tables) and helpers of the assign, unassigned, lower-data and cancel-assign tests. */
abstract class AssignTestBase extends HostTest {

    @BeforeEach
    void newSession() {
        SessionManager.reset();
    }

    @Override
    protected String[] seeds() {
        return new String[] {"bank-seed.sql", "assign-seed.sql"};
    }

    static BaseView open(FormShowParameter p, Object... params) {
        // Params alternate name and value; an odd count fails on the last name's missing value,
        // and a non-String name fails the cast.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormRuntime.open(p);
    }

    static BaseView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, params);
    }

    /** The last page opened. */
    static BaseView lastPage() {
        // Copies the session's views and takes the final one.
        List<BaseView> views = new ArrayList<>(SessionManager.getCurrent().getViews().values());
        return views.get(views.size() - 1);
    }

    static List<Long> rows(BaseView view, String list) {
        List<Long> ids = new ArrayList<>();
        // Reads the id of each row in the named list control, in list order.
        for (DynamicObject row : ((BillList) view.getControl(list)).getRows()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The "dataId-orgId" pairs of a use table. */
    static TreeSet<String> pairs(String table) {
        // Each row becomes text such as "1007-310"; the TreeSet sorts these strings, so
        // subSet("1007", "1008") picks out the pairs of data 1007.
        return DB.query(DBRoute.base, "select fdataid, fuseorgid from " + table, rs -> {
            TreeSet<String> set = new TreeSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1) + "-" + rs.getLong(2));
            }
            return set;
        });
    }

    static void noPermission() {
        // Removing all grants makes any later permission check in the test fail.
        DB.execute(DBRoute.base, "delete from t_perm_grant");
    }
}
