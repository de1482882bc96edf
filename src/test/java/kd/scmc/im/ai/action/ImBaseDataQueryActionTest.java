/*
 * Tests the base data lookup by form id and search text; each test reloads the inventory fixture.
 * data() checks the success flag before parsing the JSON list in the data field, so a failed call
 * stops the test there.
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

class ImBaseDataQueryActionTest {
    private final ImBaseDataQueryAction action = new ImBaseDataQueryAction();

    @BeforeEach
    void load() {
        TestData.load("inventory.json");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> data(Map<String, String> result) {
        assertEquals("true", result.get("status"));
        return SerializationUtils.fromJsonString(result.get("data"), List.class);
    }

    @Test
    void permittedOrgsMatchingNumberOrNameComeWithTheUsersOrgFirst() {
        List<Map<String, Object>> orgs = data(action.invokeAction("q", params("formid", "bos_org", "desc", "Head office")));
        assertEquals(2, orgs.size());
        // The first org's id parses as a number and the next as a string, so these checks pin the
        // JSON types too, not just the values.
        assertEquals(100, orgs.get(0).get("id"));
        assertEquals("102", orgs.get(1).get("id"));

        orgs = data(action.invokeAction("q", params("formid", "bos_org", "desc", "1002")));
        assertEquals(List.of(Map.of("id", "101", "number", "1002", "name", "Branch")), orgs);
    }

    @Test
    void materialsAreThoseTheUseOrgSees() {
        assertEquals(List.of(Map.of("id", "202", "number", "MAT-001", "name", "M3 screw")),
                data(action.invokeAction("q", params("formid", "bd_material", "desc", "MAT-001", "useorg", "101"))));
        // Without a use org no material is visible, which gives an empty list rather than a
        // failure.
        assertEquals(List.of(), data(action.invokeAction("q", params("formid", "bd_material", "desc", "MAT-001"))));
    }

    @Test
    void otherFormsMatchOnNumberOrName() {
        assertEquals(List.of(Map.of("id", "300", "number", "WH-01", "name", "Main")),
                data(action.invokeAction("q", params("formid", "bd_warehouse", "desc", "Main"))));
    }

    @Test
    void emptyFormIdOrDescIsRefused() {
        Map<String, String> result = action.invokeAction("q", params("desc", "Main"));
        // A refused call still has status, message and data keys, with data as the empty JSON
        // array; the message texts are compared exactly.
        assertEquals(Map.of("status", "false", "message", "参数fromid不能为空。", "data", "[]"), result);
        result = action.invokeAction("q", params("formid", "bd_warehouse", "desc", ""));
        assertEquals(Map.of("status", "false", "message", "参数desc不能为空。", "data", "[]"), result);
    }
}
