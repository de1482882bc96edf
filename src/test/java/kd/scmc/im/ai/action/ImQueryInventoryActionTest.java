/*
 * Tests the inventory query for org 100 and material 200, grouped by org and warehouse, with
 * avbparam "0" asking for available stock only and "1" for the split by status. byOrgAndWarehouse
 * keys each returned row as "org/warehouse", for example "100/300".
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scmc.im.ai.TestData;

class ImQueryInventoryActionTest {
    private final ImQueryInventoryAction action = new ImQueryInventoryAction();

    @BeforeEach
    void load() {
        TestData.load("inventory.json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> byOrgAndWarehouse(String avbParam) {
        Map<String, String> result = action.invokeAction("q", params("dimparam", "{\"org\":100,\"material\":200,\"warehouse\":null}",
                "avbparam", avbParam, "sumdim", "[\"org\",\"warehouse\"]"));
        assertEquals("true", result.get("status"));
        List<Map<String, Object>> rows = SerializationUtils.fromJsonString(result.get("data"), List.class);
        return rows.stream().collect(Collectors.toMap(r -> r.get("org") + "/" + r.get("warehouse"), r -> r));
    }

    private static void assertQty(Object expected, Object actual) {
        // compareTo ignores scale, so 13 and 13.00 count as equal, whatever numeric type the JSON
        // parser returns.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())), actual + " != " + expected);
    }

    @Test
    void availableOnlySumsAvailableStockLessReservedPerGroup() {
        Map<String, Map<String, Object>> groups = byOrgAndWarehouse("0");
        // Only one group comes back in available mode, and its row also carries the warehouse
        // name.
        assertEquals(1, groups.size());
        assertQty(13, groups.get("100/300").get("baseqty"));
        assertEquals("Main", groups.get("100/300").get("warehouse.name"));
    }

    @Test
    void fullQuerySplitsByStatusAndAddsOtherOrgs() {
        Map<String, Map<String, Object>> groups = byOrgAndWarehouse("1");
        // The full query adds group 100/301, whose baseqty 9 and transit 6 are checked, and org
        // 101's warehouse 310, which lies outside the filtered org.
        assertEquals(3, groups.size());
        Map<String, Object> main = groups.get("100/300");
        assertQty(13, main.get("baseqty"));
        assertQty(2, main.get("lockbaseqty"));
        assertQty(3, main.get("freezebaseqty"));
        assertQty(4, main.get("prebaseqty"));
        assertQty(6, groups.get("100/301").get("transitbaseqty"));
        assertQty(9, groups.get("100/301").get("baseqty"));
        assertQty(7, groups.get("101/310").get("baseqty"));
    }

    @Test
    void missingOrZeroParametersFail() {
        // The first call lacks sumdim and the second has org 0; both give exactly the false status
        // and nothing else.
        assertEquals(Map.of("status", "false"), action.invokeAction("q", params("dimparam", "{\"org\":100,\"material\":200}", "avbparam", "0")));
        assertEquals(Map.of("status", "false"), action.invokeAction("q", params("dimparam", "{\"org\":0,\"material\":200}",
                "avbparam", "0", "sumdim", "[\"org\"]")));
    }
}
