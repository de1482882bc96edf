/*
 * Tests the messages that the form action builds from inventory the cache action stored for a chat
 * session. Inventory data is loaded fresh before each test, and each test caches under its own
 * session id, then reads it back through the form action. The cache action takes the session under
 * "chatSessionId" while the form action takes "chatSessionid", so each call spells the key its own
 * way.
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.im.ai.TestData;

class ImAIFormActionTest {
    private final ImAIFormAction action = new ImAIFormAction();
    private final ImInventoryInfoCacheAction cache = new ImInventoryInfoCacheAction();

    @BeforeEach
    void load() {
        TestData.load("inventory.json");
    }

    @Test
    void rootPageIdIsHandedBack() {
        assertEquals(Map.of("pageID", "root"), action.invokeAction("p1", "getRootPageId", params("ROOT_PAGE_ID", "root")));
    }

    @Test
    void allInvMessageSumsCurrentAndOtherInventoryAndNamesTheirColumns() {
        cache.invokeAction("cacheAllInvInfo", params("chatSessionId", "a1", "allInvInfo",
                "[{\"org\":\"100\",\"material\":\"200\",\"warehouse\":\"300\",\"baseqty\":8,\"lockbaseqty\":2,\"baseunit.name\":\"pcs\"},"
                        + "{\"org\":\"101\",\"material\":\"200\",\"warehouse\":\"310\",\"baseqty\":\"5\"}]"));
        cache.invokeAction("cacheTransitInvInfo", params("chatSessionId", "a1", "transitInvInfo",
                "{\"pmdata\":[{\"entryrecorg\":\"100\",\"materialmasterid\":\"200\",\"warehouse\":\"300\",\"baseqty\":6}],"
                        + "\"mmdata\":[{\"inwardept\":\"101\",\"materielmasterid\":\"200\",\"warehouse\":\"310\",\"baseqty\":1}]}"));

        // For org 100 the available figure is its own baseqty 8; the other figure 14 equals the
        // remaining fixture amounts: lock 2, org 101's 5 (given as a string), purchase transit 6
        // and production transit 1.
        Map<String, String> result = action.invokeAction("p1", "getAllInvMsg", params("chatSessionid", "a1", "org", "100"));

        assertEquals("true", result.get("hasOtherInv"));
        String message = result.get("message");
        assertTrue(message.contains("可用库存：8pcs，其它库存：14pcs"), message);
        for (String column : new String[] { "预占数量", "采购在途", "在制量" }) {
            assertTrue(message.contains(column), message);
        }
    }

    @Test
    void allInvWithoutOtherInventoryOrWithABadOrgHasNone() {
        cache.invokeAction("cacheAllInvInfo", params("chatSessionId", "a2", "allInvInfo", "[{\"org\":\"100\",\"baseqty\":8}]"));
        // Only org 100's own row is cached, and org "x" matches nothing, so both calls return just
        // the false flag with no message.
        assertEquals(Map.of("hasOtherInv", "false"), action.invokeAction("p1", "getAllInvMsg", params("chatSessionid", "a2", "org", "100")));
        assertEquals(Map.of("hasOtherInv", "false"), action.invokeAction("p1", "getAllInvMsg", params("chatSessionid", "a2", "org", "x")));
    }

    @Test
    void adviseMessageCountsTheCachedAdvices() {
        cache.invokeAction("cacheAdviseInfo", params("chatSessionId", "a3", "adviseInfo", "[{\"disposqltype\":\"1\"},{\"disposqltype\":\"4\"}]"));
        assertTrue(action.invokeAction("p1", "getAdviseMsg", params("chatSessionid", "a3")).get("message").contains("2条处理建议"));
        // A session with nothing cached gives an empty map, not a message.
        assertTrue(action.invokeAction("p1", "getAdviseMsg", params("chatSessionid", "none")).isEmpty());
    }
}
