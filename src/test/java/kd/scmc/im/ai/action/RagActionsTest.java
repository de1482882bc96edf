/*
 * Tests the base data matching against a scheme and the lookup of free user input across six
 * schemes; rag.json is loaded once before all tests and shared by them.
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scmc.im.ai.TestData;

class RagActionsTest {
    @BeforeAll
    static void load() {
        TestData.load("rag.json");
    }

    private static Map<String, String> match(String schemaNum, String fieldValue) {
        // Each call builds a new action, so no instance state carries over between matches.
        return new ImBaseDataRAGAction().invokeAction("matchBaseData", params("schemaNum", schemaNum, "fieldValue", fieldValue));
    }

    @Test
    void anExactTextIsTheOnlyMatch() {
        // An exact hit returns that text alone, with the count as a string.
        Map<String, String> result = match("schema-260122-00001", "M3 screw");
        assertEquals("true", result.get("status"));
        assertEquals("[\"M3 screw\"]", result.get("matchValues"));
        assertEquals("1", result.get("matchCount"));
    }

    @Test
    void otherwiseTheNearestTextsThatMatchFuzzily() {
        // A partial Chinese text and a Latin-letter spelling both resolve to the same single
        // entry.
        Map<String, String> result = match("schema-260122-00001", "螺丝");
        assertEquals("[\"螺丝刀\"]", result.get("matchValues"));
        result = match("schema-260122-00001", "luosidao");
        assertEquals("[\"螺丝刀\"]", result.get("matchValues"));
    }

    @Test
    void anUnknownSchemeFails() {
        Map<String, String> result = match("schema-none", "螺丝");
        assertEquals("false", result.get("status"));
        assertNotNull(result.get("message"));
        // Failure still reports a match count, of zero, alongside a non-null message.
        assertEquals("0", result.get("matchCount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void userInputIsLookedUpInEachOfTheSixSchemes() {
        Map<String, String> result = new ImInputRAGAction().invokeAction("rag", params("userInput", "主仓库的螺丝刀"));
        Map<String, List<String>> texts = SerializationUtils.fromJsonString(result.get("result"), Map.class);
        assertEquals(Set.of("material", "org", "project", "warehouse", "location", "wbs"), texts.keySet());
        // The material list holds four texts for this input, and the warehouse list starts with
        // the warehouse name that the input contains.
        assertEquals(4, texts.get("material").size());
        assertEquals("主仓库", texts.get("warehouse").get(0));
        result = new ImInputRAGAction().invokeAction("rag", params("userInput", "Finished Goods WH"));
        texts = SerializationUtils.fromJsonString(result.get("result"), Map.class);
        assertEquals("Finished Goods WH", texts.get("warehouse").get(0));
        // Blank input gives an empty map, with no result key at all.
        assertTrue(new ImInputRAGAction().invokeAction("rag", params("userInput", " ")).isEmpty());
    }
}
