/*
 * Tests the form plug-ins by opening forms on the host and reading their grid rows, column
 * settings and described state. Each test reloads data and opens a root page with page id "root",
 * which the advice form is pointed at through pageID. It then drains the opened-form and push
 * queues, so later checks see only their own forms and messages. Info is cached under session f1
 * before a form reads it, and a second open of that session shows no rows.
 */
package kd.scmc.im.ai.formplugin;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.scmc.im.ai.TestData;
import kd.scmc.im.ai.action.ImInventoryInfoCacheAction;

class FormPluginsTest {
    @BeforeEach
    void load() {
        TestData.load("inventory.json");
        FormShowParameter root = new FormShowParameter();
        root.setPageId("root");
        FormView.open(root);
        FormView.takeOpened();
        PushServiceHelper.takePushed();
    }

    private static void cache(String action, String key, String json) {
        new ImInventoryInfoCacheAction().invokeAction(action, params("chatSessionId", "f1", key, json));
    }

    /**
     * Custom params come as alternating names and values, and the plug-in is added by class name
     * before the form opens.
     */
    private static FormView open(FormShowParameter parameter, Class<?> plugin, String... customParams) {
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam(customParams[i], customParams[i + 1]);
        }
        parameter.addCustPlugin(plugin.getName());
        return FormView.open(parameter);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    }

    @Test
    void availableInventoryIsShownOnceFromTheCache() {
        cache("cacheAvbInvInfo", "avbInvInfo", "[{\"org\":\"100\",\"material\":200,\"material.name\":\"M3 screw\",\"baseqty\":\"8\"},{\"org\":\"101\"}]");
        DynamicObjectCollection rows = rows(open(new FormShowParameter(), ImAvbInvInfoDisplayFormPlugin.class, "chatSessionid", "f1"));
        assertEquals(2, rows.size());
        // The cached material 200 lands in the reference id field as a long, and the string "8"
        // becomes a BigDecimal.
        assertEquals(200L, rows.get(0).get("materialnum_id"));
        assertEquals("M3 screw", rows.get(0).get("materialname"));
        assertEquals(new BigDecimal("8"), rows.get(0).get("baseqty"));
        // Reopening with the same session finds nothing, because the first open took the cached
        // rows.
        assertTrue(rows(open(new FormShowParameter(), ImAvbInvInfoDisplayFormPlugin.class, "chatSessionid", "f1")).isEmpty());
    }

    @Test
    void allInventoryHidesTheQuantityColumnsThatAreZeroInEveryRow() {
        cache("cacheAllInvInfo", "allInvInfo", "[{\"org\":\"100\",\"material\":\"200\",\"warehouse\":\"300\",\"baseqty\":8,\"lockbaseqty\":2},"
                + "{\"org\":\"100\",\"material\":\"200\",\"warehouse\":\"301\",\"baseqty\":1,\"freezebaseqty\":1}]");
        cache("cacheTransitInvInfo", "transitInvInfo", "{\"pmdata\":[{\"entryrecorg\":\"100\",\"materialmasterid\":\"200\",\"warehouse\":\"300\",\"baseqty\":6}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_allinvdisplay");
        FormView view = open(parameter, ImAllInvInfoDisplayFormPlugin.class, "chatSessionid", "f1");

        // The cached purchase transit for warehouse 300 appears on the first row as
        // purchasingbaseqty 6, and the warehouse reference resolves to its loaded name.
        assertEquals(new BigDecimal(6), rows(view).get(0).get("purchasingbaseqty"));
        assertEquals("Main", ((DynamicObject) rows(view).get(0).get("warehouse")).getString("name"));
        Map<String, Map<String, Object>> columns = ((EntryGrid) view.getControl("entryentity")).getColumnProperties();
        // Only three quantity columns get properties here, and wip is set hidden; with no rows at
        // all the count is six.
        assertEquals(List.of("inspectionbaseqty", "transferingbaseqty", "wipbaseqty"), columns.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(Boolean.FALSE, columns.get("wipbaseqty").get("visible"));

        view = open(parameter, ImAllInvInfoDisplayFormPlugin.class, "chatSessionid", "f1");
        assertTrue(rows(view).isEmpty());
        assertEquals(6, ((EntryGrid) view.getControl("entryentity")).getColumnProperties().size());
    }

    private static FormView openAdvise() {
        // Six advices of types 1, 1, 2, 4, 5 and 6, with type 3 absent; orgid 100 and pageID root
        // go with the form.
        cache("cacheAdviseInfo", "adviseInfo", "[{\"disposqltype\":\"1\",\"s_baseunit\":\"400\",\"ids\":[\"50\"],\"baseqty\":2},"
                + "{\"disposqltype\":\"1\",\"ids\":[\"51\"]},{\"disposqltype\":\"2\",\"ids\":[\"4\",\"5\"]},"
                + "{\"disposqltype\":\"4\",\"ids\":[\"61\"]},{\"disposqltype\":\"5\",\"ids\":[\"70\"]},"
                + "{\"disposqltype\":\"6\",\"org\":\"101\",\"material\":\"200\",\"auxpty\":\"800\",\"warehouse\":\"310\",\"baseunit\":\"400\"}]");
        return open(new FormShowParameter(), ImAdviseFormPlugin.class, "chatSessionid", "f1", "orgid", "100", "pageID", "root");
    }

    @Test
    void adviceRowsAreGroupedByType() {
        DynamicObjectCollection rows = rows(openAdvise());
        // The order field numbers the types present: 1 and 2 stay, while 4, 5 and 6 become 3, 4
        // and 5.
        assertEquals(List.of(1, 1, 2, 3, 4, 5), rows.stream().map(r -> r.get("order")).collect(Collectors.toList()));
        assertEquals(400L, rows.get(0).get("baseunit_id"));
        assertEquals("[\"4\",\"5\"]", rows.get(2).get("relatedid"));
        assertTrue(rows(open(new FormShowParameter(), ImAdviseFormPlugin.class, "chatSessionid", "f1")).isEmpty());
    }

    private static Map<String, Object> click(FormView advise, int row) {
        // Draining first makes the next take return only the form this click opens; each click
        // must open one form and push one message.
        FormView.takeOpened();
        ((EntryGrid) advise.getControl("entryentity")).hyperLinkClick("operate", row);
        List<FormView> opened = FormView.takeOpened();
        assertEquals(1, opened.size());
        assertEquals(1, PushServiceHelper.takePushed().size());
        return opened.get(0).describe();
    }

    @Test
    void operateOpensEachAdviceInTheRootPage() {
        FormView advise = openAdvise();
        // Row 0 is the first type-1 advice, so its list opens with id 50.
        assertEquals(List.of(50), click(advise, 0).get("ids"));
        Map<String, Object> report = click(advise, 2);
        assertEquals("im_real_bal_rpt", report.get("form"));
        // Row 2 is the type-2 advice with ids 4 and 5, so the report filters on those ids and
        // takes inventory org 100 from orgid.
        assertEquals("id in [4, 5]", report.get("query.materialFs"));
        assertEquals(List.of(Map.of("id", 100L)), ((Map<?, ?>) report.get("data")).get("invorg"));
        assertEquals(List.of(61), click(advise, 3).get("ids"));
        assertEquals(List.of(70), click(advise, 4).get("ids"));
        Map<?, ?> transfer = (Map<?, ?>) click(advise, 5).get("data");
        assertEquals("B", transfer.get("transtype"));
        assertEquals(101L, transfer.get("outorg"));
        // The type-6 advice opens a transfer application out of org 101, with the entry's in-org
        // taken from orgid 100 and the material given as 2000.
        assertEquals(List.of(Map.of("inorg", 100L, "material", 2000L, "auxpty", 800L, "warehouse", 310L)), transfer.get("billentry"));
        ((EntryGrid) advise.getControl("entryentity")).hyperLinkClick("detail", 0);
        assertTrue(FormView.takeOpened().isEmpty());
    }

    @Test
    void withoutIdsListsAndReportKeepTheirDefaults() {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pm_purorderbill");
        // With ids blank the purchase list still shows id 60, and the reserve list below, with org
        // isolation off, shows both 50 and 51.
        assertEquals(List.of(60), open(list, ImPurOrderDisplayListPlugin.class, "ids", " ").describe().get("ids"));
        list = new ListShowParameter();
        list.setBillFormId("msmod_reserve_record");
        list.setIsolationOrg(false);
        assertEquals(List.of(50, 51), open(list, ImReserveDisplayListPlugin.class).describe().get("ids"));
        Map<String, Object> report = open(new kd.bos.report.ReportShowParameter(), ImRealTimeRptPlugin.class).describe();
        // With no params, the report's material filter describes as the text "null" and no
        // inventory org is set.
        assertEquals("null", report.get("query.materialFs"));
        assertNull(((Map<?, ?>) report.get("data")).get("invorg"));
    }

    @Test
    void aTransferApplicationWithoutBillInfoHasOneEmptyRow() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_transapply");
        Map<?, ?> data = (Map<?, ?>) open(parameter, ImTransferApplyCreatePlugin.class).describe().get("data");
        // Without bill info, the form data holds a single bill entry with no fields.
        assertEquals(Map.of("billentry", List.of(Map.of())), data);
    }
}
