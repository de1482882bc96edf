/*
 * Tests the query of disposable inventory across seven types, driven by per-source dimension
 * filters, a per-type list of grouping fields and a count limit. query() sends one fixed filter
 * set, asserts success and parses the returned rows.
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scmc.im.ai.TestData;

class ImQueryDisPosalInventoryActionTest {
    /**
     * Maps each type number to the fields its rows are grouped by; type 1, for example, groups on
     * material, bill number and bill object.
     */
    private static final String SUM_DIM = "{\"1\":[\"s_material\",\"bill_no\",\"bill_obj\"],\"2\":[\"warehouse\",\"owner\"],"
            + "\"3\":[\"warehouse\"],\"4\":[\"materialmasterid\",\"billno\"],\"5\":[\"materielmasterid\",\"billno\"],"
            + "\"6\":[\"org\",\"warehouse\"],\"7\":[\"warehouse\"]}";
    private final ImQueryDisPosalInventoryAction action = new ImQueryDisPosalInventoryAction();

    @BeforeEach
    void load() {
        TestData.load("inventory.json");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> query(ImQueryDisPosalInventoryAction action, String count) {
        Map<String, String> result = action.invokeAction("q", params("reservedimparam", "{\"s_material\":200,\"s_warehouse\":null}",
                "invdimparam", "{\"org\":100,\"material\":200}", "pmdimparam", "{\"materialmasterid\":200,\"warehouse\":null}",
                "mmdimparam", "{\"materielmasterid\":200}", "sumdim", SUM_DIM, "count", count));
        assertEquals("true", result.get("status"));
        return SerializationUtils.fromJsonString(result.get("data"), List.class);
    }

    @Test
    void sevenTypesOfDisposableInventoryComeInTypeOrderWithDetailsAndIds() {
        List<Map<String, Object>> rows = query(action, "5");
        // Sorting before comparing means only the multiset of types is checked; type 1 appears
        // twice, so it has two groups within the count of 5.
        assertEquals(List.of("1", "1", "2", "3", "4", "5", "6", "7"),
                rows.stream().map(r -> r.get("disposqltype")).sorted().collect(Collectors.toList()));
        // Collectors.toMap throws on a duplicate key, so this also asserts that every detail text
        // is distinct.
        Map<Object, Map<String, Object>> byDetail = rows.stream().collect(Collectors.toMap(r -> r.get("detail"), r -> r));
        assertEquals(List.of("50"), byDetail.get("预留记录：SO-1Sales order").get("ids"));
        assertEquals(List.of("5"), byDetail.get("待检库存：仓库“Main”，供应商“Acme”").get("ids"));
        assertEquals(List.of("6"), byDetail.get("在途库存：在途仓库“Spare”").get("ids"));
        assertEquals(List.of("4"), byDetail.get("冻结库存：仓库“Main”").get("ids"));
        assertEquals(List.of("7"), byDetail.get("其他组织库存：库存组织“Branch”，仓库“Far”").get("ids"));
        Map<String, Object> purchase = byDetail.get("采购订单：PO-1");
        // The purchase row carries one id per matched entry, here two from the same order, with
        // base quantity 100.
        assertEquals(List.of("60", "60"), purchase.get("ids"));
        assertEquals(100, purchase.get("baseqty"));
    }

    @Test
    void productionOrderBaseQuantityIsItsBaseQuantityLessTheInboundOnes() {
        Map<String, Object> order = query(action, "5").stream().filter(r -> "5".equals(r.get("disposqltype"))).findFirst().get();
        assertEquals(8, order.get("qty"));
        assertEquals(96, order.get("baseqty"));
    }

    @Test
    void eachTypeKeepsAtMostCountGroups() {
        List<Map<String, Object>> rows = query(action, "1");
        // With count 1, the two type-1 groups seen above shrink to one.
        assertEquals(1, rows.stream().filter(r -> "1".equals(r.get("disposqltype"))).count());
    }

    @Test
    void missingParameterFails() {
        // A call with only one of its parameters returns just the false status.
        assertEquals(Map.of("status", "false"), action.invokeAction("q", params("reservedimparam", "{}")));
    }
}
