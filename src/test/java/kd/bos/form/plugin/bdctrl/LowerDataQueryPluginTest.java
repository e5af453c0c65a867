/*
 * Opens the lower-data query for the bank records of org 100 and checks the listed ids and the
 * list's row summary, both unfiltered and after a search.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Search;
import kd.bos.mvc.base.BaseView;

/** The lower-data query (bd_lowerdata_query, LowerDataQueryPlugin) of org 100 and its control units 200, 300, 310. */
class LowerDataQueryPluginTest extends AssignTestBase {

    static BaseView query() {
        return open("bd_lowerdata_query", "entityNumber", "bd_bebank", "useOrgId", 100L);
    }

    @Test
    void listsSharedRegisteredAndStrategy6RecordsOfTheOrgAndItsUnits() {
        BaseView v = query();
        // Only 1002, 1004 and 1005 qualify, in that order.
        assertEquals(Arrays.asList(1002L, 1004L, 1005L), rows(v, "billlistap"));
        assertTrue(v.getShown().contains("list billlistap: 3 rows, count 3"));
    }

    @Test
    void searchesWithinThem() {
        BaseView v = query();
        v.<Search>getControl("searchap").enter("B04");
        assertEquals(Arrays.asList(1004L), rows(v, "billlistap"));
        assertTrue(v.getShown().contains("list billlistap: 1 rows, count 1"));
        // An empty search clears the filter and brings back all three records.
        v.<Search>getControl("searchap").enter("");
        assertEquals(3, rows(v, "billlistap").size());
    }
}
