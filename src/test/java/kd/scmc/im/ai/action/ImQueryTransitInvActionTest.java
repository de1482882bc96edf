/*
 * Tests the in-transit query that sums open purchase and production order quantities per group.
 * Each source has its own filter and grouping fields, and the result's data holds one list per
 * source under pmdata and mmdata.
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scmc.im.ai.TestData;

class ImQueryTransitInvActionTest {
    private final ImQueryTransitInvAction action = new ImQueryTransitInvAction();

    @BeforeEach
    void load() {
        TestData.load("inventory.json");
    }

    @Test
    @SuppressWarnings("unchecked")
    void openOrderQuantitiesInTheDueWindowAreSummedPerGroup() {
        // Sends the purchase material id as a string and leaves the warehouse blank for purchase
        // and null for production, so these forms are accepted.
        Map<String, String> result = action.invokeAction("q", params("pmdimparam", "{\"materialmasterid\":\"200\",\"warehouse\":\"\"}",
                "mmdimparam", "{\"materielmasterid\":200,\"warehouse\":null}", "pmsumdim", "[\"entryrecorg\",\"materialmasterid\",\"warehouse\"]",
                "mmsumdim", "[\"inwardept\",\"materielmasterid\",\"warehouse\"]"));
        assertEquals("true", result.get("status"));
        Map<String, List<Map<String, Object>>> data = SerializationUtils.fromJsonString(result.get("data"), Map.class);
        assertEquals(List.of(Map.of("entryrecorg", "100", "materialmasterid", "200", "warehouse", "300", "qty", 100, "baseqty", 100)),
                data.get("pmdata"));
        // Production reports qty 8 alongside baseqty 96, the same figures the disposable inventory
        // test expects for type 5.
        assertEquals(List.of(Map.of("inwardept", "100", "materielmasterid", "200", "warehouse", "300", "qty", 8, "baseqty", 96)),
                data.get("mmdata"));
    }

    @Test
    void missingOrEmptyParametersFail() {
        assertEquals(Map.of("status", "false"), action.invokeAction("q", params("pmdimparam", "{\"materialmasterid\":200}")));
        // An empty purchase filter fails even when all the other parameters are present.
        assertEquals(Map.of("status", "false"), action.invokeAction("q", params("pmdimparam", "{}", "mmdimparam", "{\"a\":1}",
                "pmsumdim", "[\"warehouse\"]", "mmsumdim", "[\"warehouse\"]")));
    }

    @Test
    void aNonNumericBaseDataValueFailsWithItsMessage() {
        Map<String, String> result = action.invokeAction("q", params("pmdimparam", "{\"materialmasterid\":\"screw\"}",
                "mmdimparam", "{\"materielmasterid\":200}", "pmsumdim", "[\"warehouse\"]", "mmsumdim", "[\"warehouse\"]"));
        assertEquals("false", result.get("status"));
        // The exception text is returned as the message, here in the form Java's integer parsing
        // gives for a non-numeric string.
        assertEquals("For input string: \"screw\"", result.get("message"));
    }
}
