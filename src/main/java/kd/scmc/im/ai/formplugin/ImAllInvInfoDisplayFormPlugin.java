/*
 * Shows one row per available-inventory record cached for a chat session and adds per-row
 * purchasing and in-process quantities taken from a second cached entry. afterCreateNewData reads
 * both entries. collectTransitInfos turns the second entry into two maps keyed by
 * org_material_auxpty_warehouse, and buildEntries looks up each row under the same key. Quantity
 * columns that are zero on every row are hidden, and both cache entries are removed afterward,
 * even on failure.
 */
package kd.scmc.im.ai.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.ai.util.ValueConvertUtil;

/**
 * 全部库存需要额外统计预占,检验,调拨中,采购在途,生产在制、冻结库存
 */
public class ImAllInvInfoDisplayFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ImAllInvInfoDisplayFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The chatSessionid custom parameter selects the allInv_ and transitInv_ cache entries; a
        // missing or blank entry yields no rows or no transit quantities.
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        IAppCache appCache = AppCache.get("im");
        try {
            String allInvInfo = appCache.get("allInv_" + chatSessionId, String.class);
            List<Map<String,Object>> allInfos = new ArrayList<>(16);
            if(StringUtils.isNotBlank(allInvInfo)) {
                allInfos = SerializationUtils.fromJsonString(allInvInfo,List.class);
            }

            // collectTransitInfos must fill these maps before buildEntries reads them, which is
            // why the two calls run in this order.
            Map<String,BigDecimal> pmQtyMap = new HashMap<>(16);
            Map<String,BigDecimal> mmQtyMap = new HashMap<>(16);
            collectTransitInfos(appCache,chatSessionId,pmQtyMap,mmQtyMap);

            buildEntries(allInfos,pmQtyMap,mmQtyMap);

            // Pushes the rows built in the model to the grid; this step is skipped if building
            // throws.
            this.getView().updateView("entryentity");

        } catch (Exception exp) {
            logger.error(exp);
        } finally {
            // Both entries are removed in finally, so each is read at most once per session id.
            appCache.remove("allInv_" + chatSessionId);
            appCache.remove("transitInv_" + chatSessionId);
        }
    }

    private void buildEntries(List<Map<String, Object>> allInfos, Map<String, BigDecimal> pmQtyMap,
            Map<String, BigDecimal> mmQtyMap) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Every quantity column starts out marked hidden and is unmarked once any row has a
        // non-zero value; with no rows at all, all six stay hidden.
        Set<String> needHideColumns = new HashSet<>(Arrays.asList("reservebaseqty","inspectionbaseqty","freezebaseqty","transferingbaseqty","purchasingbaseqty","wipbaseqty"));
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        for(Map<String,Object> avbInfo :allInfos) {
            // The key is built by plain string concatenation, so a missing value becomes the text
            // null. Org 100, material 200, no auxpty and warehouse 300 give 100_200_null_300,
            // which matches only a transit key built with the same missing part.
            String key = avbInfo.get("org") + "_" + avbInfo.get("material") + "_" + avbInfo.get("auxpty") + "_" + avbInfo.get("warehouse");
            DynamicObject entry = entries.addNew();
            entry.set("org_id",ValueConvertUtil.getLongValue(avbInfo.get("org")));
            entry.set("materialnum_id",ValueConvertUtil.getLongValue(avbInfo.get("material")));
            // The material name is read from the flat material.name key of the cached map.
            entry.set("materialname",avbInfo.get("material.name"));
            entry.set("assistprop_id",ValueConvertUtil.getLongValue(avbInfo.get("auxpty")));
            entry.set("warehouse_id",ValueConvertUtil.getLongValue(avbInfo.get("warehouse")));
            // 可用库存
            entry.set("avbbaseqty",ValueConvertUtil.getBigDecimalValue(avbInfo.get("baseqty")));
            entry.set("baseunit_id",ValueConvertUtil.getLongValue(avbInfo.get("baseunit")));
            // 预占数量
            BigDecimal reserveBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("lockbaseqty"));
            // compareTo ignores scale, so 0.00 counts as zero and does not unhide the column.
            if(reserveBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("reservebaseqty");
            }
            entry.set("reservebaseqty",reserveBaseQty);
            // 检验中数量
            BigDecimal inspectionBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("prebaseqty"));
            if(inspectionBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("inspectionbaseqty");
            }
            entry.set("inspectionbaseqty",inspectionBaseQty);
            // 冻结库存
            BigDecimal freezeBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("freezebaseqty"));
            if(freezeBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("freezebaseqty");
            }
            entry.set("freezebaseqty",freezeBaseQty);
            // 调拨中
            BigDecimal transferingBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("transitbaseqty"));
            if(transferingBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("transferingbaseqty");
            }
            entry.set("transferingbaseqty",transferingBaseQty);
            // 采购在途
            BigDecimal purchasingBaseQty = pmQtyMap.getOrDefault(key,BigDecimal.ZERO);
            if(purchasingBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("purchasingbaseqty");
            }
            entry.set("purchasingbaseqty",purchasingBaseQty);
            // 在制量
            BigDecimal wipBaseQty = mmQtyMap.getOrDefault(key,BigDecimal.ZERO);
            if(wipBaseQty.compareTo(BigDecimal.ZERO)!=0){
                needHideColumns.remove("wipbaseqty");
            }
            entry.set("wipbaseqty",wipBaseQty);
        }
        if(!needHideColumns.isEmpty()) {
            EntryGrid entryGrid = this.getControl("entryentity");
            for(String needHideColumn :needHideColumns) {
                entryGrid.setColumnProperty(needHideColumn,"visible",Boolean.FALSE);
            }
        }
        // References for the id fields set above are loaded once, after all rows exist.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] { dataEntity }, dataEntity.getDataEntityType());
    }

    /**
     * Parses the transitInv_ entry as a map whose pmdata and mmdata lists each become a quantity
     * map; a blank entry or a missing list leaves the matching map empty.
     */
    private void collectTransitInfos(IAppCache appCache, String chatSessionId, Map<String, BigDecimal> pmQtyMap,
            Map<String, BigDecimal> mmQtyMap) {

        String transitInvInfo = appCache.get("transitInv_" + chatSessionId, String.class);
        Map<String,Object> transitInfos = new HashMap<>(16);
        if(StringUtils.isNotBlank(transitInvInfo)) {
           transitInfos = SerializationUtils.fromJsonString(transitInvInfo, Map.class);
        }
        List<Map<String,Object>> pmInfos = (List<Map<String,Object>>) transitInfos.get("pmdata");
        List<Map<String,Object>> mmInfos = (List<Map<String,Object>>) transitInfos.get("mmdata");
        // 采购
        if(pmInfos != null) {
            for(Map<String,Object> pmInfo :pmInfos) {
                // Purchase records place entryrecorg and materialmasterid in the org and material
                // positions of the key that buildEntries uses.
                String key = pmInfo.get("entryrecorg") + "_" + pmInfo.get("materialmasterid") + "_" + pmInfo.get("auxpty") + "_" + pmInfo.get("warehouse");
                BigDecimal qty = ValueConvertUtil.getBigDecimalValue(pmInfo.get("baseqty"));
                // put overwrites, so when two records share a key only the last quantity is kept,
                // not their sum.
                pmQtyMap.put(key, qty);
            }
        }
        // 在制
        if(mmInfos != null) {
            for(Map<String,Object> mmInfo :mmInfos) {
                // Production records fill the same key positions from inwardept, materielmasterid
                // and auxproperty, and duplicates overwrite in the same way.
                String key = mmInfo.get("inwardept") + "_" + mmInfo.get("materielmasterid") + "_" + mmInfo.get("auxproperty") + "_" + mmInfo.get("warehouse");
                BigDecimal qty = ValueConvertUtil.getBigDecimalValue(mmInfo.get("baseqty"));
                mmQtyMap.put(key, qty);
            }
        }
    }
}
