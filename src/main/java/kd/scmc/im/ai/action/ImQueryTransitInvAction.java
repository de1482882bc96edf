/*
 * Answers an AI action request with the outstanding quantities of purchase orders and
 * manufacturing orders, summed per combination of caller-chosen dimensions. invokeAction parses
 * four JSON parameters and calls getBillDataList once for each bill type. That method builds the
 * select list (getBillSelFields) and the filter (getFilter), queries the rows, and folds them into
 * one record per group (getBillGroupKey, getBillDataMap). Every helper looks up a dimension name
 * on the entry type first and on the header entity second, so entry fields carry the entry-name
 * prefix and header fields stay bare.
 */
package kd.scmc.im.ai.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 信息查询的接口，查询采购订单和生产订单在途量
 */
public class ImQueryTransitInvAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(ImQueryTransitInvAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Status starts as "false" so that every early return reports failure; it becomes "true"
        // only after both queries finish.
        Map<String, String> result = new HashMap<>();
        result.put("status", "false");
        // 采购订单维度过滤条件
        String pmDimParam = params.get("pmdimparam");
        // 生产订单维度过滤条件
        String mmDimParam = params.get("mmdimparam");
        // 采购订单汇总维度
        String pmSumDim = params.get("pmsumdim");
        // 生产订单汇总维度
        String mmSumDim = params.get("mmsumdim");
        // All four parameters are required; if any is empty the method returns status false with
        // no message or data.
        if (StringUtils.isEmpty(pmDimParam) || StringUtils.isEmpty(mmDimParam) ||
                StringUtils.isEmpty(pmSumDim) || StringUtils.isEmpty(mmSumDim)) {
            return result;
        }
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(16);
        try {
            // Any exception from here through both queries is caught below and its message
            // returned under "message".
            Map<String, Object> pmDimMap = SerializationUtils.fromJsonString(pmDimParam, Map.class);
            Map<String, Object> mmDimMap = SerializationUtils.fromJsonString(mmDimParam, Map.class);
            List<String> pmSumDimList = SerializationUtils.fromJsonString(pmSumDim, List.class);
            List<String> mmSumDimList = SerializationUtils.fromJsonString(mmSumDim, List.class);
            // JSON that parses to null or to an empty map or list is rejected here with only a log
            // entry, again without a message.
            if (pmDimMap == null || pmDimMap.isEmpty() || mmDimMap == null || mmDimMap.isEmpty()
                    || pmSumDimList == null || pmSumDimList.isEmpty() || mmSumDimList == null
                    || mmSumDimList.isEmpty()) {
                logger.error("参数pmdimparam或者mmdimparam或者pmsumdim或者mmsumdim不能为空。");
                return result;
            }
            // 获取采购订单数据
            List<Map<String, Object>> pmDataList =
                    getBillDataList("pm_purorderbill", "billentry", pmSumDimList, pmDimMap);
            dataMap.put("pmdata", pmDataList);

            // 获取生产订单数据
            List<Map<String, Object>> mmDataList =
                    getBillDataList("pom_mftorder", "treeentryentity", mmSumDimList, mmDimMap);
            dataMap.put("mmdata", mmDataList);
            // Reached only when both lists were built, so "true" always comes with both "pmdata"
            // and "mmdata".
            result.put("status", "true");
        }catch (Exception e) {
            logger.error(e.getMessage(), e);
            result.put("message", e.getMessage());
            return result;
        }
        // Serialised outside the try, so the error path returns a message but never a "data"
        // entry.
        result.put("data", SerializationUtils.toJsonString(dataMap));
        return result;
    }

    /**
     * 根据单据类型查询单据相关的数据
     * @param formId 单据类型id
     * @param entryKey 分录key
     * @param sumDimList 汇总维度
     * @param dimFilter 维度过滤条件
     * @return 返回单据数据列表
     */
    private List<Map<String, Object>> getBillDataList(String formId, String entryKey, List<String> sumDimList,
                                                         Map<String, Object> dimFilter) {
        // Stays empty and is returned as is when formId matches neither supported bill type.
        List<Map<String, Object>> billDataList = new ArrayList<>();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
        // The casts assume entryKey names an entry property of the bill; another kind of property
        // would throw ClassCastException.
        EntryProp entryProp = (EntryProp)entityType.findProperty(entryKey);
        EntryType entryType = (EntryType)entryProp.getItemType();
        // Day start T anchors the date window used by both bill types: a row passes when T minus
        // 30 days is less than its date and its date is at most T plus 15 days.
        Date date = DateUtils.getDayStartTime(new Date());
        String selFilds = null;
        QFilter filter = null;
        if ("pm_purorderbill".equals(formId)) {
            // These quantity columns are always selected because the outstanding amount is
            // computed from them, whatever dimensions were asked for.
            String qtyKeys = "billentry.qty,billentry.receiveqty,billentry.baseqty,billentry.receivebaseqty";
            selFilds = getBillSelFields(entityType, sumDimList, entryType, qtyKeys);
            // Fixed status codes on the header and on the row restrict the rows, followed by the
            // delivery-date window.
            filter = new QFilter("billstatus", "=", "C")
                    .and("closestatus", "=", "A")
                    .and("billentry.rowclosestatus", "=", "A")
                    .and("billentry.rowterminatestatus", "=", "A")
                    .and("billentry.deliverdate", ">", DateUtils.reduceNDay(date, 30))
                    .and("billentry.deliverdate", "<=", DateUtils.addDay(date, 15));
            // Adds the caller's dimension values as further equality conditions on top of the
            // fixed ones.
            filter = getFilter(dimFilter, entityType, entryType, filter);
        }
        else if ("pom_mftorder".equals(formId)) {
            String qtyKeys = "treeentryentity.qty,treeentryentity.qualifiedqty," +
                    "treeentryentity.unqualifiedqty,treeentryentity.scrapqty," +
                    "treeentryentity.baseqty,treeentryentity.quainwaqty," +
                    "treeentryentity.unquainwaqty,treeentryentity.scrinwaqty";
            selFilds = getBillSelFields(entityType,sumDimList,entryType,qtyKeys);
            // Manufacturing rows are excluded when their business status is "C", and planendtime
            // takes the place of the delivery date in the window.
            filter = new QFilter("treeentryentity.bizstatus", "!=", "C")
                    .and("treeentryentity.planendtime", ">", DateUtils.reduceNDay(date,30))
                    .and("treeentryentity.planendtime", "<=", DateUtils.addDay(date, 15));
            filter = getFilter(dimFilter, entityType, entryType, filter);
        }
        if (filter == null) {
            return billDataList;
        }
        // 查询数据源
        try (DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId,
                selFilds, filter.toArray(),null)) {
            // One output record per distinct group key, so rows sharing every dimension value are
            // summed together.
            Map<String, Map<String, Object>> billDataMaps = new HashMap<>(16);
            for (Row row : balData) {
                String billGroupKey = getBillGroupKey(row, entityType, sumDimList, entryType);
                Map<String, Object> billDataMap = billDataMaps.get(billGroupKey);
                if (billDataMap == null) {
                    // Only the first row of a group fills in the dimension values; later rows of
                    // that group only add to its quantities.
                    billDataMap = getBillDataMap(row, entityType, sumDimList, entryType);
                    billDataMaps.put(billGroupKey, billDataMap);
                }
                BigDecimal qty = (BigDecimal)billDataMap.getOrDefault("qty", BigDecimal.ZERO);
                BigDecimal baseQty = (BigDecimal)billDataMap.getOrDefault("baseqty", BigDecimal.ZERO);
                if ("pm_purorderbill".equals(formId)) {
                    // Adds ordered minus received to the running total, e.g. a row with qty 100
                    // and receiveqty 40 adds 60; a second row in the same group with 50 and 50
                    // adds 0, leaving 60.
                    billDataMap.put("qty",
                            row.getBigDecimal("billentry.qty").subtract(row.getBigDecimal("billentry.receiveqty")).add(qty));
                    billDataMap.put("baseqty",
                            row.getBigDecimal("billentry.baseqty").subtract(row.getBigDecimal("billentry.receivebaseqty")).add(baseQty));
                    // Skips the manufacturing branch for purchase rows.
                    continue;
                }
                if ("pom_mftorder".equals(formId)) {
                    // Subtracts qualified, unqualified and scrap quantities from the planned
                    // quantity, e.g. 200 − 120 − 10 − 5 adds 65; baseqty uses the three inward
                    // quantities instead.
                    billDataMap.put("qty",
                            row.getBigDecimal("treeentryentity.qty").subtract(row.getBigDecimal("treeentryentity.qualifiedqty"))
                                    .subtract(row.getBigDecimal("treeentryentity.unqualifiedqty"))
                                    .subtract(row.getBigDecimal("treeentryentity.scrapqty")).add(qty));
                    billDataMap.put("baseqty",
                            row.getBigDecimal("treeentryentity.baseqty").subtract(row.getBigDecimal("treeentryentity.quainwaqty"))
                                    .subtract(row.getBigDecimal("treeentryentity.unquainwaqty"))
                                    .subtract(row.getBigDecimal("treeentryentity.scrinwaqty")).add(baseQty));
                }
            }
            // Records come from a HashMap, so their order in the list is unspecified.
            billDataList.addAll(billDataMaps.values());
        }
        return billDataList;
    }

    /**
     * Builds the dimension part of one output record. Each key is the bare dimension name even
     * when the row column carries the entry prefix. Basedata dimensions also get ".name" and
     * ".number" keys, which getBillSelFields selected for this reason. A name found on neither
     * type leaves no key.
     */
    private Map<String, Object> getBillDataMap(Row row, MainEntityType entityType, List<String> sumDimList,
                                                EntryType entryType) {
        Map<String, Object> balDataMap = new HashMap<>(16);
        String entryName = entryType.getName();
        for(String dim : sumDimList) {
            IDataEntityProperty eProp = entryType.findProperty(dim);
            if (eProp != null) {
                balDataMap.put(dim, row.getString(entryName + "."+dim));
                // Flexible properties keep only their raw string value; only non-flex basedata
                // gets the extra name and number.
                if (!(eProp instanceof FlexProp)) {
                    if (eProp instanceof BasedataProp) {
                        balDataMap.put(dim + ".name", row.get(entryName + "." + dim + ".name"));
                        balDataMap.put(dim + ".number", row.get(entryName + "." + dim + ".number"));
                    }
                }
            }
            else {
                IDataEntityProperty prop = entityType.findProperty(dim);
                if (prop != null) {
                    balDataMap.put(dim, row.getString(dim));
                    if (!(prop instanceof FlexProp)) {
                        if (prop instanceof BasedataProp) {
                            balDataMap.put(dim + ".name", row.get(dim + ".name"));
                            balDataMap.put(dim + ".number", row.get(dim + ".number"));
                        }
                    }
                }
            }
        }
        return balDataMap;
    }

    /**
     * Joins the string values of each dimension, each followed by "_", e.g. values 101 and 7 give
     * "101_7_". It resolves names in the same entry-then-header order as getBillDataMap, so one
     * key always matches one set of record values.
     */
    private String getBillGroupKey(Row row, MainEntityType entityType, List<String> sumDimList,
                                                EntryType entryType) {
        StringBuilder sb = new StringBuilder();
        String entryName = entryType.getName();
        for(String dim : sumDimList) {
            IDataEntityProperty eProp = entryType.findProperty(dim);
            if (eProp != null) {
                sb.append(row.getString(entryName + "."+dim)).append("_");
            }
            else {
                sb.append(row.getString(dim)).append("_");
            }
        }
        return sb.toString();
    }

    /**
     * Adds one equality condition per dimension entry and returns the extended filter. Null values
     * turn into "" and are skipped along with empty strings. Keys found on neither type are
     * ignored.
     */
    private QFilter getFilter(Map<String, Object> dimMap, MainEntityType entityType, EntryType entryType, QFilter filter) {
        for(Map.Entry<String, Object> entry : dimMap.entrySet()) {
            String key = entry.getKey();
            String value = Objects.toString(entry.getValue(), "");
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            IDataEntityProperty eProp = entryType.findProperty(key);
            if (eProp != null) {
                String eKey = entryType.getName()+"."+key;
                if (eProp instanceof BasedataProp) {
                    // Basedata is compared by its numeric id, so a non-numeric value throws
                    // NumberFormatException, which invokeAction reports as the message.
                    filter = filter.and(eKey, "=", Long.valueOf(value));
                }
                else {
                    filter = filter.and(eKey, "=", value);
                }
            }
            else {
                IDataEntityProperty prop = entityType.findProperty(key);
                if (prop instanceof BasedataProp) {
                    filter = filter.and(key, "=", Long.valueOf(value));
                } else if (prop != null) {
                    filter = filter.and(key, "=", value);
                }
            }
        }
        return filter;
    }

    /**
     * Appends each dimension to the fixed quantity columns as a comma-separated select string,
     * with the entry prefix when the entry type holds the property.
     */
    private String getBillSelFields(MainEntityType entityType, List<String> sumDimList,
                                                EntryType entryType, String qtyKeys) {
        StringBuilder sb = new StringBuilder(qtyKeys);
        String entry = entryType.getName();
        for (String sumDim : sumDimList) {
            IDataEntityProperty eProp = entryType.findProperty(sumDim);
            if (eProp != null) {
                if (eProp instanceof FlexProp) {
                    sb.append(",").append(entry).append(".").append(sumDim);
                } else if (eProp instanceof BasedataProp) {
                    // Basedata also selects name and number so getBillDataMap can read them.
                    sb.append(",").append(entry).append(".").append(sumDim);
                    sb.append(",").append(entry).append(".").append(sumDim).append(".name");
                    sb.append(",").append(entry).append(".").append(sumDim).append(".number");
                } else {
                    sb.append(",").append(entry).append(".").append(sumDim);
                }
            } else {
                // A name found on neither type still falls to the last branch and is appended as
                // given.
                IDataEntityProperty prop = entityType.findProperty(sumDim);
                if (prop instanceof FlexProp) {
                    sb.append(",").append(sumDim);
                } else if (prop instanceof BasedataProp) {
                    sb.append(",").append(sumDim);
                    sb.append(",").append(sumDim).append(".name");
                    sb.append(",").append(sumDim).append(".number");
                } else {
                    sb.append(",").append(sumDim);
                }
            }
        }
        return sb.toString();
    }
}
