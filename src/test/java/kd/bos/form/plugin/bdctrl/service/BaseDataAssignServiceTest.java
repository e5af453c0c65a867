/*
 * Checks the constructor arguments of the old-model assign service, each rejected with a
 * KDBizException carrying a fixed message. It also checks that an assign call with no data returns
 * an empty result and writes no control log.
 */
package kd.bos.form.plugin.bdctrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostTest;

/** The old-model assign service: what it rejects, and an empty call. */
class BaseDataAssignServiceTest extends HostTest {

    @Override
    protected String[] seeds() {
        return new String[] {"bank-seed.sql", "assign-seed.sql"};
    }

    /**
     * The exact message is compared, so any change in wording fails the test.
     */
    static void rejects(String message, Executable call) {
        assertEquals(message, assertThrows(KDBizException.class, call).getMessage());
    }

    @Test
    void rejectsBadArgumentsAndAssignsNothingForNoData() {
        Set<Long> orgs = new HashSet<>(Collections.singleton(200L));
        Map<Long, Set<Long>> none = new HashMap<>();
        // A blank entity name counts as missing.
        rejects("entity can not be null.", () -> new BaseDataAssignService(" ", 100L, "2", orgs, none));
        rejects("assignOrgId can not be null.", () -> new BaseDataAssignService("bd_bebank", null, "2", orgs, none));
        // Strategy 3 is refused as not an assign type, while 1 and 2 are accepted; strategy 1 also
        // needs a non-empty assign map.
        rejects("strategy is not assign type.", () -> new BaseDataAssignService("bd_bebank", 100L, "3", orgs, none));
        rejects("'orgIds' can not be empty.", () -> new BaseDataAssignService("bd_bebank", 100L, "2", new HashSet<>(), none));
        rejects("gradually strategy type's data, 'assignMap' can not be empty.",
                () -> new BaseDataAssignService("bd_bebank", 100L, "1", orgs, none));
        assertTrue(new BaseDataAssignService("bd_bebank", 100L, "2", orgs, none).executeAssign(Collections.emptyList()).isEmpty());
        // Zero log rows proves the empty call did no work.
        assertEquals(0, (int) DB.query(DBRoute.base, "select count(*) from t_bd_ctrllog", rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
