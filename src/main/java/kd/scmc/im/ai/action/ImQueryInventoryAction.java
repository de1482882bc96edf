/*
 * Answers an inventory-balance query for one org and one material by reading im_inv_realbalance
 * through QueryServiceHelper. The balance rows are grouped by the requested summary dimensions,
 * and the per-status quantities are added up within each group. invokeAction parses the JSON
 * parameters, builds one QFilter from them and folds each row into a map keyed by getBalGroupKey.
 * getBalSelFields and getBalDataMap share the same rule for which columns each dimension
 * contributes. When avbparam is "1", getOtherOrgBalData reuses the dimension filter to append
 * available balances from other permitted orgs, capped at ten groups.
 */
package kd.scmc.im.ai.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * @Description 库存查询技能
 */
public class ImQueryInventoryAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(ImQueryInventoryAction.class);

    /**
     * Returns a map whose "status" is "true" only when the query finished, with the grouped rows
     * JSON-serialized under "data". On failure "status" stays "false", and a thrown exception's
     * message goes under "message".
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        // Starting from failure means every early return below reports "false" without further
        // work.
        result.put("status", "false");
        // Collects the current org's group maps first, then any other-org group maps.
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        // 维度参数
        String dimParam = params.get("dimparam");
        // 查询方式："0"只查可用库存，"1"同时返回其他组织的可用库存
        String avbParam = params.get("avbparam");
        // 汇总维度
        String sumDim = params.get("sumdim");
        // All three parameters are required; a missing or empty one returns immediately with no
        // "message".
        if (StringUtils.isEmpty(dimParam) || StringUtils.isEmpty(avbParam) || StringUtils.isEmpty(sumDim)) {
            return result;
        }
        try {
            // dimparam must be a JSON object and sumdim a JSON array of field names; malformed
            // JSON throws and is reported by the catch block.
            Map<String, Object> dimMap = SerializationUtils.fromJsonString(dimParam, Map.class);
            List<String> sumDimList = SerializationUtils.fromJsonString(sumDim, List.class);
            // A missing "org" or "material" entry makes toString throw, and a non-numeric one
            // makes Long.valueOf throw; both end in the catch block.
            Long orgId = Long.valueOf(dimMap.get("org").toString());
            Long materialId = Long.valueOf(dimMap.get("material").toString());
            // An empty summary list would give every row the same empty group key, so the call
            // stops here as a failure.
            if (sumDimList.isEmpty() || orgId == 0 || materialId == 0) {
                logger.info("参数汇总维度或者org或者material不能为空。");
                return result;
            }
            QFilter balFilter = new QFilter("org", "=", orgId).and("material", "=", materialId);
            // 只查可用库存时限定业务状态和库存类型
            if ("0".equals(avbParam)) {
                // With avbparam "0", only rows of this status and these three invtype ids are
                // read. As a result, only the first status branch in the loop can match, and the
                // lock totals are never returned.
                balFilter = balFilter.and("invstatus", "=", 691928582720825344L);
                balFilter = balFilter.and("invtype", "in",
                        new Long[] { 688884099724930048L, 688884005529250816L,
                                688884312753630208L });
            }
            QFilter dimFilter = null;
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
            for (Map.Entry<String, Object> dimEntry : dimMap.entrySet()) {
                String key = dimEntry.getKey();
                IDataEntityProperty prop = entityType.findProperty(key);
                String value = Objects.toString(dimEntry.getValue(), "");
                // org and material are skipped because balFilter already holds them. Entries with
                // empty values are ignored, and so are keys the entity does not define.
                if (StringUtils.isNotEmpty(value) && prop != null && !key.equals("org") && !key.equals("material")) {
                    if (prop instanceof BasedataProp) {
                        // Basedata fields are compared by numeric id, so a non-numeric value
                        // throws NumberFormatException and fails the whole call.
                        dimFilter = dimFilter == null ? new QFilter(key, "=", Long.valueOf(value))
                                : dimFilter.and(key, "=", Long.valueOf(value));
                    } else {
                        dimFilter = dimFilter == null ? new QFilter(key, "=", value) : dimFilter.and(key, "=", value);
                    }
                }
            }
            if (dimFilter != null) {
                balFilter = balFilter.and(dimFilter);
            }
            // baseqty>0
            balFilter = balFilter.and("baseqty", ">", BigDecimal.ZERO);
            // The select list carries all six quantity columns plus the columns of each summary
            // dimension.
            String selFilds = getBalSelFields(entityType, sumDimList);
            // 按业务状态分别处理，查询字段需要添加业务状态
            if (!sumDimList.contains("invstatus")) {
                // invstatus must be selected even when it is not a summary dimension, because
                // every row is routed by row.getLong("invstatus") below.
                selFilds += ",invstatus";
            }
            // try-with-resources closes the DataSet even if grouping throws.
            try (DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_inv_realbalance",
                    selFilds, balFilter.toArray(), null)) {
                // Holds one accumulator map per distinct group key, so rows that share all summary
                // dimension values merge into one result entry.
                Map<String, Map<String, Object>> balDataMaps = new HashMap<>(16);
                for (Row row : balData) {
                    Long invStatus = row.getLong("invstatus");
                    String balGroupKey = getBalGroupKey(row, sumDimList);
                    Map<String, Object> balDataMap = balDataMaps.get(balGroupKey);
                    if (balDataMap == null) {
                        // The first row of a group creates a map holding only the dimension
                        // values; quantity keys appear only once a matching status adds them.
                        balDataMap = getBalDataMap(entityType, row, sumDimList);
                        balDataMaps.put(balGroupKey, balDataMap);
                    }
                    // 可用数量 = 数量 - 预留量，累加
                    if (invStatus == 691928582720825344L) {
                        BigDecimal qty = (BigDecimal) balDataMap.getOrDefault("qty", BigDecimal.ZERO);
                        BigDecimal baseQty = (BigDecimal) balDataMap.getOrDefault("baseqty", BigDecimal.ZERO);
                        BigDecimal qty2nd = (BigDecimal) balDataMap.getOrDefault("qty2nd", BigDecimal.ZERO);
                        // Example: an earlier total of 5, then a row with qty 10 and lockqty 3,
                        // gives 10 - 3 + 5 = 12.
                        balDataMap.put("qty", row.getBigDecimal("qty").subtract(row.getBigDecimal("lockqty")).add(qty));
                        balDataMap.put("baseqty",
                                row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty")).add(baseQty));
                        balDataMap.put("qty2nd",
                                row.getBigDecimal("qty2nd").subtract(row.getBigDecimal("lockqty2nd")).add(qty2nd));
                        // 非只查可用库存时同时返回预留量
                        if (!"0".equals(avbParam)) {
                            BigDecimal lockQty = (BigDecimal) balDataMap.getOrDefault("lockqty", BigDecimal.ZERO);
                            BigDecimal lockBaseQty = (BigDecimal) balDataMap.getOrDefault("lockbaseqty", BigDecimal.ZERO);
                            BigDecimal lockQty2nd = (BigDecimal) balDataMap.getOrDefault("lockqty2nd", BigDecimal.ZERO);
                            // Lock totals grow only from rows of the same status as the available
                            // quantities, and only when avbparam is not "0".
                            balDataMap.put("lockqty", row.getBigDecimal("lockqty").add(lockQty));
                            balDataMap.put("lockbaseqty", row.getBigDecimal("lockbaseqty").add(lockBaseQty));
                            balDataMap.put("lockqty2nd", row.getBigDecimal("lockqty2nd").add(lockQty2nd));
                        }
                    }
                    // Rows of this status add their full quantities to the freeze keys, with no
                    // lock subtraction.
                    if (invStatus == 691930486079203328L) {
                        BigDecimal freezeQty = (BigDecimal) balDataMap.getOrDefault("freezeqty", BigDecimal.ZERO);
                        BigDecimal freezeBaseQty = (BigDecimal) balDataMap.getOrDefault("freezebaseqty", BigDecimal.ZERO);
                        BigDecimal freezeQty2nd = (BigDecimal) balDataMap.getOrDefault("freezeqty2nd", BigDecimal.ZERO);
                        balDataMap.put("freezeqty", row.getBigDecimal("qty").add(freezeQty));
                        balDataMap.put("freezebaseqty", row.getBigDecimal("baseqty").add(freezeBaseQty));
                        balDataMap.put("freezeqty2nd", row.getBigDecimal("qty2nd").add(freezeQty2nd));
                    }
                    // Same rule as above, feeding the pre keys.
                    if (invStatus == 691930349319792640L) {
                        BigDecimal preQty = (BigDecimal) balDataMap.getOrDefault("preqty", BigDecimal.ZERO);
                        BigDecimal preBaseQty = (BigDecimal) balDataMap.getOrDefault("prebaseqty", BigDecimal.ZERO);
                        BigDecimal preQty2nd = (BigDecimal) balDataMap.getOrDefault("preqty2nd", BigDecimal.ZERO);
                        balDataMap.put("preqty", row.getBigDecimal("qty").add(preQty));
                        balDataMap.put("prebaseqty", row.getBigDecimal("baseqty").add(preBaseQty));
                        balDataMap.put("preqty2nd", row.getBigDecimal("qty2nd").add(preQty2nd));
                    }
                    // Same rule again, feeding the transit keys.
                    if (invStatus == 1083822835358873600L) {
                        BigDecimal transitQty = (BigDecimal) balDataMap.getOrDefault("transitqty", BigDecimal.ZERO);
                        BigDecimal transitBaseQty = (BigDecimal) balDataMap.getOrDefault("transitbaseqty", BigDecimal.ZERO);
                        BigDecimal transitQty2nd = (BigDecimal) balDataMap.getOrDefault("transit2nd", BigDecimal.ZERO);
                        balDataMap.put("transitqty", row.getBigDecimal("qty").add(transitQty));
                        balDataMap.put("transitbaseqty", row.getBigDecimal("baseqty").add(transitBaseQty));
                        balDataMap.put("transit2nd", row.getBigDecimal("qty2nd").add(transitQty2nd));
                    }
                }
                // HashMap values come back in no defined order, so the groups in the output are
                // unordered.
                dataList.addAll(balDataMaps.values());
                // 添加返回其他组织数据
                if ("1".equals(avbParam)) {
                    // The same dimFilter is passed on so that other-org rows match the caller's
                    // dimensions.
                    dataList.addAll(getOtherOrgBalData(orgId, materialId, dimFilter, sumDimList, entityType));
                }
            }
            result.put("status", "true");
        } catch (Exception ex) {
            // ex.getMessage() can be null, in which case "message" holds null.
            logger.error(ex.getMessage(), ex);
            result.put("message", ex.getMessage());
            return result;
        }
        // Reached only on success; the list may be empty when no row matched.
        result.put("data", SerializationUtils.toJsonString(dataList));
        return result;
    }

    /**
     * 获取余额数据
     */
    private Map<String, Object> getBalDataMap(MainEntityType entityType, Row row, List<String> sumDimList) {
        // Builds a fresh map per group from one row. Each summary dimension the entity defines
        // goes in as a string; undefined ones are skipped, matching getBalSelFields.
        Map<String, Object> balDataMap = new HashMap<>(16);
        for (String dim : sumDimList) {
            IDataEntityProperty prop = entityType.findProperty(dim);
            if (prop != null) {
                balDataMap.put(dim, row.getString(dim));
                // Only non-flex basedata fields had ".name" and ".number" selected, so only those
                // are read here.
                if (!(prop instanceof FlexProp) && prop instanceof BasedataProp) {
                    balDataMap.put(dim + ".name", row.get(dim + ".name"));
                    balDataMap.put(dim + ".number", row.get(dim + ".number"));
                }
            }
        }
        return balDataMap;
    }

    /**
     * 获取余额分录分组key值
     */
    private String getBalGroupKey(Row row, List<String> sumDimList) {
        // Example: sumdim ["warehouse","lot"] with values 101 and "A1" gives "101_A1_". A null
        // value appends "null".
        StringBuilder sb = new StringBuilder();
        for (String dim : sumDimList) {
            sb.append(row.getString(dim)).append("_");
        }
        return sb.toString();
    }

    /**
     * 获取查询字段
     */
    private String getBalSelFields(MainEntityType entityType, List<String> sumDimList) {
        // The six quantity columns always come first because the accumulation code reads all of
        // them from every row.
        StringBuilder sb = new StringBuilder();
        sb.append("qty").append(",").append("baseqty").append(",")
                .append("qty2nd").append(",").append("lockqty").append(",")
                .append("lockbaseqty").append(",").append("lockqty2nd");
        for (String dim : sumDimList) {
            IDataEntityProperty prop = entityType.findProperty(dim);
            if (prop != null) {
                if (prop instanceof FlexProp) {
                    sb.append(",").append(dim);
                } else if (prop instanceof BasedataProp) {
                    // For a basedata dimension d this appends d, d.name and d.number, which
                    // getBalDataMap later copies into the group map.
                    sb.append(",").append(dim).append(",").append(dim).append(".name").append(",").append(dim).append(".number");
                } else {
                    sb.append(",").append(dim);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取其他组织余额
     */
    private List<Map<String, Object>> getOtherOrgBalData(Long orgId, Long materialId, QFilter dimFilter, List<String> sumDimList, MainEntityType entityType) {
        List<Map<String, Object>> balDataList = new ArrayList<>(16);
        // Org rows come from NewInvOrgHelper for the "im_real_bal_rpt" form in the "im" app; each
        // "id" must parse as a Long.
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(NewInvOrgHelper.getPermissionOrgsByAppId("im_real_bal_rpt", "im"));
        List<Long> orgIds = new ArrayList<>(16);
        for (Map<String, String> permissionOrg : permissionOrgs) {
            Long permissionOrgId = Long.valueOf(permissionOrg.get("id"));
            // The requesting org is excluded because its rows are already in the main result.
            if (!permissionOrgId.equals(orgId)) {
                orgIds.add(permissionOrgId);
            }
        }
        // With no other orgs there is nothing to query, so an empty list is returned.
        if (orgIds.isEmpty()) {
            return balDataList;
        }
        // Other orgs are always limited to the available status and invtypes, whatever avbparam
        // would allow for the main query.
        QFilter balFilter = new QFilter("org", "in", orgIds).and("material", "=", materialId);
        balFilter = balFilter.and("invstatus", "=", 691928582720825344L);
        balFilter = balFilter.and("invtype", "in",
                new Long[] { 688884099724930048L, 688884005529250816L,
                        688884312753630208L });
        if (dimFilter != null) {
            balFilter = balFilter.and(dimFilter);
        }
        balFilter = balFilter.and("baseqty", ">", BigDecimal.ZERO);

        // invstatus is not appended because the filter already fixes it to a single value.
        String selFilds = getBalSelFields(entityType, sumDimList);
        try (DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_inv_realbalance",
                selFilds, balFilter.toArray(), null)) {
            Map<String, Map<String, Object>> balDataMaps = new HashMap<>(16);
            for (Row row : balData) {
                String balGroupKey = getBalGroupKey(row, sumDimList);
                Map<String, Object> balDataMap = balDataMaps.get(balGroupKey);
                // Only the first ten distinct keys met while iterating become groups. Rows of
                // later keys are skipped, but rows for the existing ten keep accumulating.
                if (balDataMap == null) {
                    // 最多返回10个分组
                    if (balDataMaps.size() < 10) {
                        balDataMap = getBalDataMap(entityType, row, sumDimList);
                        balDataMaps.put(balGroupKey, balDataMap);
                    } else {
                        continue;
                    }
                }
                BigDecimal qty = (BigDecimal) balDataMap.getOrDefault("qty", BigDecimal.ZERO);
                BigDecimal baseQty = (BigDecimal) balDataMap.getOrDefault("baseqty", BigDecimal.ZERO);
                BigDecimal qty2nd = (BigDecimal) balDataMap.getOrDefault("qty2nd", BigDecimal.ZERO);
                // Same available-quantity rule as the main query: qty minus lockqty added to the
                // running total. No lock, freeze or other status totals are kept.
                balDataMap.put("qty", row.getBigDecimal("qty").subtract(row.getBigDecimal("lockqty")).add(qty));
                balDataMap.put("baseqty", row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty")).add(baseQty));
                balDataMap.put("qty2nd", row.getBigDecimal("qty2nd").subtract(row.getBigDecimal("lockqty2nd")).add(qty2nd));
            }
            // Each group map holds dimension values and the three available quantities, without
            // the org field unless org is a summary dimension.
            balDataList.addAll(balDataMaps.values());
        }
        return balDataList;
    }
}
