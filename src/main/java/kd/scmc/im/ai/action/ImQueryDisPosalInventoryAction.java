/*
 * Answers a query for inventory that could be disposed of by collecting seven kinds of supply:
 * reservation records, three buckets of current-organisation real-time balance, balance in other
 * organisations, open purchase orders and production orders. invokeAction parses JSON filter maps
 * and per-type dimension lists, then calls one collector per source. Each collector queries a
 * DataSet, groups rows by the chosen dimension values, keeps at most count groups, and sums
 * quantities and row ids into each group map. The groups are flattened in type order, serialized
 * to JSON under "data", and returned with a "status" flag.
 */
package kd.scmc.im.ai.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.utils.DateUtils;

public class ImQueryDisPosalInventoryAction implements IGPTAction {
	private static final Log logger = LogFactory.getLog(ImQueryDisPosalInventoryAction.class);
	/**
	 * Fixes the order in which the type lists are concatenated in the output; a type that has no
	 * entry in dataMap adds nothing, because of getOrDefault.
	 */
	private static String disType[]={"1","2","3","4","5","6","7"};// 1预留 ，2待检库存,3在途库存,4采购订单,5生产订单，6其他组织库存,7冻结库存
 	/**
	 * 根据传递参数查询可处置的库存数据
	*/
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        List<Map<String,Object>> resultInfo = new ArrayList<>(16);
        // Status stays "false" unless every collector returns without throwing, so callers see
        // "false" for missing parameters and for any failure.
        result.put("status", "false");
        String reserveDimParam = params.get("reservedimparam");// 预留维度参数
        String invDimParam = params.get("invdimparam");			//实时库存维度参数
        String pmDimParam = params.get("pmdimparam");			//采购订单维度参数
        String mmDimParam = params.get("mmdimparam");			//生产订单维度参数
        String sumDim = params.get("sumdim");// 汇总维度
        String count = params.get("count");// 每类数据保留前N条
        // count is not checked here. A missing or non-numeric count makes parseInt throw inside
        // the try, which reports the exception message with status "false".
        if (StringUtils.isEmpty(reserveDimParam) || StringUtils.isEmpty(invDimParam)
        		|| StringUtils.isEmpty(pmDimParam) || StringUtils.isEmpty(mmDimParam)
        		|| StringUtils.isEmpty(sumDim)) {
            logger.info("参数reservedimparam或者invdimparam或者pmdimparam或者mmdimparam或者sumdim不能为空。");
            return result;
        }
        try {
        	// 数据保留N条
        	int countDim = Integer.parseInt(count);
        	// key:1-5,6-7
        	Map<String,List<Map<String,Object>>> dataMap = new HashMap<>(16);
        	// 预留维度
        	Map<String,Object> reserveDimMap = SerializationUtils.fromJsonString(reserveDimParam, Map.class);
        	// 实时库存维度
        	Map<String,Object> invDimMap = SerializationUtils.fromJsonString(invDimParam, Map.class);
        	// 采购订单维度
        	Map<String,Object> pmDimMap = SerializationUtils.fromJsonString(pmDimParam, Map.class);
        	// 生产订单维度
        	Map<String,Object> mmDimMap = SerializationUtils.fromJsonString(mmDimParam, Map.class);
        	// 汇总到物料维度
        	Map<String,List<String>> sumDimMap = SerializationUtils.fromJsonString(sumDim, Map.class);
        	// 1预留 ，2待检库存,3在途库存,4采购订单,5生产订单，6其它组织库存（单独处理 只保留现有组织下的数据N条），7冻结库存
        	dataMap.put("1", this.getReserveInfo(reserveDimMap, sumDimMap.get("1"),countDim));
        	// Fills keys "2", "3", "6" and "7" in one pass, because all four come from the same
        	// real-time balance entity.
        	dataMap.putAll(getInvDataMap(invDimMap,sumDimMap,countDim));
        	dataMap.put("4", this.getBillDataList("pm_purorderbill", "billentry", sumDimMap.get("4"),pmDimMap,countDim));
        	dataMap.put("5", this.getBillDataList("pom_mftorder", "treeentryentity", sumDimMap.get("5"),mmDimMap,countDim));
        	result.put("status", "true");
        	// Each element is a group map carrying its dimension values, "disposqltype", "detail",
        	// "ids", "qty" and "baseqty". Types with more than one source row in a group hold the
        	// summed quantities.
        	for (String type : disType) {
        		resultInfo.addAll(dataMap.getOrDefault(type, Collections.EMPTY_LIST));
			}
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result.put("message", e.getMessage());
            return result;
        }
		//返回值带上维度
		result.put("data", SerializationUtils.toJsonString(resultInfo));
        return result;
    }

	/**
	 * 获取实时库存数据
	 * @param dimMap
	 * @param sumDimMap  2待检库存，3在途库存，6其它组织库存，7冻结库存
	 * @param countDim
	 * @return
	 */
	private Map<String,List<Map<String,Object>>> getInvDataMap(Map<String,Object> dimMap, Map<String,List<String>> sumDimMap,int countDim){
		Map<String,List<Map<String,Object>>> invDataMaps = new HashMap<>(16);
		// Either input being empty returns an empty map, so types 2, 3, 6 and 7 are then simply
		// absent from the output.
		if(dimMap.isEmpty()||sumDimMap.isEmpty())
			return invDataMaps;
		// 获取实时库存实体
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
		// 待检库存：2	在途库存：3	冻结库存：7	其他组织库存：6
		List<String> preSumDim = sumDimMap.get("2");
		List<String> transitSumDim = sumDimMap.get("3");
		List<String> freezeSumDim = sumDimMap.get("7");
		List<String> otherSumDim = sumDimMap.get("6");

		//获取实时库存维度字段
		Set<String> sumDimSet = new HashSet<>(16);
		// Every list from keys 2, 3, 7 and 6 must be present, because addAll on a missing list
		// throws and is reported by invokeAction. The union is used so that one query returns
		// every column any bucket needs.
		sumDimSet.addAll(preSumDim);	//2
		sumDimSet.addAll(transitSumDim);//3
		sumDimSet.addAll(freezeSumDim);	//7
		sumDimSet.addAll(otherSumDim);	//6
		// Uses a set so that a dimension shared by several buckets is selected only once.
		String selFilds = getBalSelFields(entityType,sumDimSet);
		// invstatus is always needed to route rows, but it is appended only when it is not already
		// a dimension, which avoids selecting the same column twice.
		if(!sumDimSet.contains("invstatus")){
			selFilds += ",invstatus";
		}
		selFilds += ",id,qty,baseqty,qty2nd,lockqty,lockbaseqty,lockqty2nd";
		//1、当前组织数据 处理
		QFilter dimFilter = getSelFilter(dimMap,new QFilter("baseqty", ">", BigDecimal.ZERO),entityType);
		// 查询当前组织实时库存维度数据，排除指定库存状态
		DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(),"im_inv_realbalance",selFilds,
				new QFilter[] {dimFilter,
						new QFilter("invstatus", "!=", 691928582720825344L)},
				null);
		// Rows are grouped into three independent buckets keyed by each bucket's own dimension
		// list. Each bucket has its own countDim cap.
		try {
			// key:freezeGroupId balDataMap
			Map<String,Map<String,Object>> freezeDataMaps = new HashMap<>(16);
			// key:preGroupId balDataMap
			Map<String,Map<String,Object>> preDataMaps = new HashMap<>(16);
			// key:transitGroupId balDataMap
			Map<String,Map<String,Object>> transitDataMaps = new HashMap<>(16);
			// key:供应商id List<preGroupId>
			Map<Long,List<String>> supIdMap = new HashMap<>(16);
			String freezeGroupId;
			String preGroupId;
			String transitGroupId;
			Long invStatus;
			Map<String, Object> balDataMap;
			// No order is given to the query, so which groups survive the cap depends on the order
			// in which the DataSet yields rows.
			for (Row row : balData) {
				// The status compared below is a single value, so a row can match at most one
				// branch. A continue in one branch therefore never skips work that another branch
				// would have done.
				invStatus = row.getLong("invstatus");
				//冻结库存 invstatus == 691930486079203328L
				if (invStatus == 691930486079203328L && !freezeSumDim.isEmpty()) {
					freezeGroupId = getBalGroupKey(row, freezeSumDim);
					balDataMap = freezeDataMaps.get(freezeGroupId);
					if(balDataMap == null) {
						// Caps the number of distinct groups, not rows. For example, with countDim
						// 2 and row keys A, B, C, A, groups A (two rows) and B are kept, and C is
						// dropped. Later rows of an existing group are still summed.
						if(freezeDataMaps.size() >= countDim) {
							continue;
						}
						balDataMap = getBalDataMap(entityType,row, freezeSumDim);
						freezeDataMaps.put(freezeGroupId, balDataMap);
						balDataMap.put("disposqltype", "7");
						balDataMap.put("detail", ResManager.loadKDString("冻结库存：仓库“{0}”", "ImQueryDisPosalInventoryAction_1",
								"scmc-im-ai",new Object[] {row.get("warehouse.name")}));
					}
					// Runs for new and existing groups alike, so every matching row adds its
					// quantities and id.
					this.buildBalQtyAndIds(row, balDataMap);
				}

				//待检库存 invstatus == 691930349319792640L
				if (invStatus == 691930349319792640L && !preSumDim.isEmpty()) {
					preGroupId = getBalGroupKey(row, preSumDim);
					balDataMap = preDataMaps.get(preGroupId);
					if(balDataMap == null) {
						if(preDataMaps.size() >= countDim) {
							continue;
						}
						balDataMap = getBalDataMap(entityType,row, preSumDim);
						preDataMaps.put(preGroupId, balDataMap);
						balDataMap.put("disposqltype", "2");
						// Only groups with a positive owner get a detail text later. Other type-2
						// groups are returned without "detail".
						Long owner = row.getLong("owner");
						// Collects group keys per owner id so that one supplier query can fill the
						// details of every type-2 group for that owner.
						if(owner > 0) {
							List<String> preGroupKeys = supIdMap.get(owner);
							if(preGroupKeys == null) {
								preGroupKeys = new ArrayList<>(16);
								supIdMap.put(owner, preGroupKeys);
							}
							preGroupKeys.add(preGroupId);
						}
						//详情在supId查询后设置
					}
					this.buildBalQtyAndIds(row, balDataMap);
				}

				//在途库存 invstatus == 1083822835358873600L
				if (invStatus == 1083822835358873600L && !transitSumDim.isEmpty()) {
					transitGroupId = getBalGroupKey(row, transitSumDim);
					balDataMap = transitDataMaps.get(transitGroupId);
					if(balDataMap == null) {
						if(transitDataMaps.size() >= countDim) {
							continue;
						}
						balDataMap = getBalDataMap(entityType,row, transitSumDim);
						transitDataMaps.put(transitGroupId, balDataMap);
						balDataMap.put("disposqltype", "3");
						balDataMap.put("detail", ResManager.loadKDString("在途库存：在途仓库“{0}”", "ImQueryDisPosalInventoryAction_3",
								"scmc-im-ai",new Object[] { row.get("warehouse.name") }));
					}
					this.buildBalQtyAndIds(row, balDataMap);
				}
			}
			//查询供应商名称设置到待检库存详情字段中
			if(!supIdMap.isEmpty()) {
				// Single batched lookup of supplier names by the collected owner ids. It runs only
				// after the loop, because the group keys must already exist.
				DataSet supplierData = QueryServiceHelper.queryDataSet(ImQueryDisPosalInventoryAction.class.getName()+".getInvDataMap","bd_supplier",
						"id,name",new QFilter("id", "in", supIdMap.keySet()).toArray(),null);
				try {
					Long supplierId ;
					List<String> preGroupKeys;
					for (Row supplier : supplierData) {
						supplierId = supplier.getLong("id");
						preGroupKeys = supIdMap.get(supplierId);
						// The warehouse name is read from the group map, so it is filled only when
						// warehouse is a basedata dimension in the type-2 list.
						for (String perGroupId : preGroupKeys) {
							balDataMap = preDataMaps.get(perGroupId);
							balDataMap.put("detail", ResManager.loadKDString("待检库存：仓库“{0}”，供应商“{1}”",
									"ImQueryDisPosalInventoryAction_2", "scmc-im-ai", new Object[] { balDataMap.get("warehouse.name"),
											supplier.getString("name")}));
						}
					}
				}finally {
					if (supplierData != null) {
						supplierData.close();
					}
				}
			}
			//2、其它组织数据 处理
			invDataMaps.put("7", new ArrayList<>(freezeDataMaps.values()));
			invDataMaps.put("2", new ArrayList<>(preDataMaps.values()));
			invDataMaps.put("3", new ArrayList<>(transitDataMaps.values()));

			// A copy without "org" is used so that the other-organisation filter keeps every other
			// dimension but not the current organisation. dimMap must contain "org", since its
			// value is parsed as the current organisation id.
			Map<String,Object> otherDimMap = new HashMap<>(dimMap);
			otherDimMap.remove("org");
			invDataMaps.put("6", this.getOtherOrgBalData(Long.valueOf(dimMap.get("org").toString()),
					getSelFilter(otherDimMap,new QFilter("baseqty", ">", BigDecimal.ZERO),entityType),otherSumDim,entityType,countDim));
		} finally {
			if (balData != null) {
				balData.close();
			}
		}
		return invDataMaps;
	}

	/**
	 * 构造量、id返回数据
	 * @param row
	 * @param balDataMap
	 */
	private void buildBalQtyAndIds(Row row,Map<String,Object> balDataMap){
		// Creates the id list lazily on the first row of a group, so every group map ends up with
		// "ids" holding one id per merged row.
		List<String> ids = (List<String>)balDataMap.get("ids");
		if(ids == null) {
			ids = new ArrayList<>(16);
			balDataMap.put("ids", ids);
		}
		ids.add(row.getString("id"));

		// Running totals start at zero for a new group. For example, an existing qty of 5 plus a
		// row qty of 3 gives 8. Only qty, baseqty and qty2nd are accumulated.
		BigDecimal qty = (BigDecimal)balDataMap.getOrDefault("qty", BigDecimal.ZERO);
		BigDecimal baseQty = (BigDecimal)balDataMap.getOrDefault("baseqty", BigDecimal.ZERO);
		BigDecimal qty2nd = (BigDecimal)balDataMap.getOrDefault("qty2nd", BigDecimal.ZERO);
		// 可用数量
		balDataMap.put("qty",row.getBigDecimal("qty").add(qty));
		balDataMap.put("baseqty",row.getBigDecimal("baseqty").add(baseQty));
		balDataMap.put("qty2nd",row.getBigDecimal("qty2nd").add(qty2nd));
	}

	/**
	 * 获取预留记录数据
	 * @param reserveDimMap
	 * @param sumDim
	 * @return
	 */
	private List<Map<String,Object>> getReserveInfo(Map<String,Object> reserveDimMap,List<String> sumDim,int countDim){
		List<Map<String,Object>> reserveInfo = new ArrayList<>(16);
		// An empty filter map or an empty dimension list returns an empty list, so type 1 then
		// contributes nothing.
		if(reserveDimMap.isEmpty()||sumDim.isEmpty())
			return reserveInfo;
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");

		// 预留过滤维度
		QFilter dimFilter = getSelFilter(reserveDimMap,new QFilter("base_qty", ">", BigDecimal.ZERO),entityType);

		// 根据预留过滤维度查询数据--查询预留记录数据
		String selFields = "id,qty,base_qty as baseqty ,qty2nd," + getBalSelFields(entityType,sumDim);
		// base_qty is aliased to baseqty so that buildBalQtyAndIds can read it with the same name
		// it uses for balance rows.
		DataSet reserveData = QueryServiceHelper.queryDataSet("kd.scmc.im.ai.action.ImQueryDisPosalInventoryAction.getReserveInfo",
				"msmod_reserve_record",selFields,dimFilter.toArray(),null);
		try {
			// key:预留groupKey,预留详情对象
			Map<String,Map<String,Object>> reserveDataMaps = new HashMap<>(16);
			// 数据汇总，汇总字段选择汇总字段
			String groupKey;
			Map<String, Object> reserveInfoMap;
			for (Row row : reserveData) {
				groupKey = this.getBalGroupKey(row, sumDim);
				reserveInfoMap = reserveDataMaps.get(groupKey);
				if(reserveInfoMap == null) {
					// Same group cap as for balance rows. The detail text and base unit are taken
					// from the first row of each group only.
					if(reserveDataMaps.size() >= countDim) {
						continue;
					}
					reserveInfoMap = getBalDataMap(entityType,row, sumDim);
					reserveDataMaps.put(groupKey, reserveInfoMap);
					//新增基本单位字段
					reserveInfoMap.put("baseunit.name", row.getString("s_baseunit.name"));
					//新增单据详情字段、数据源类型字段1
					reserveInfoMap.put("disposqltype", "1");
					// Bill number and bill object name are formatted into the detail text from the
					// first row that created the group.
					reserveInfoMap.put("detail", ResManager.loadKDString("预留记录：{0}{1}", "ImQueryDisPosalInventoryAction_0",
							"scmc-im-ai",new Object[] {row.get("bill_no"),row.get("bill_obj.name")}));
				}
				this.buildBalQtyAndIds(row, reserveInfoMap);
			}
			reserveInfo.addAll(reserveDataMaps.values());
		} finally {
			if (reserveData != null) {
				reserveData.close();
			}
		}
		return reserveInfo;
	}

	/**
	 * 获取过滤条件
	 * @param reserveDimMap
	 * @param dimFilter
	 * @return
	 */
	private QFilter getSelFilter(Map<String,Object> reserveDimMap,QFilter dimFilter,MainEntityType entityType){
		String key;
		IDataEntityProperty prop;
		String value;
		// Only keys that are properties of the entity and have non-empty values narrow the filter.
		// Anything else is skipped silently.
		for (Map.Entry<String, Object> dimEntry : reserveDimMap.entrySet()) {
			key = dimEntry.getKey();
			prop = entityType.findProperty(key);
			value = Objects.toString(dimEntry.getValue(), "");
			// 值为空不做过滤
			if (!StringUtils.isNotEmpty(value) || prop == null) {
				continue;
			}
			// Basedata values are compared as Long ids, so a non-numeric value for such a key
			// throws NumberFormatException, which invokeAction reports. Other values are compared
			// as strings.
			if (prop instanceof BasedataProp) {
				dimFilter = dimFilter.and(key, "=", Long.valueOf(value));
			} else {
				dimFilter = dimFilter.and(key, "=", value);
			}
		}
		return dimFilter;
	}

	/**
	 * 构造汇总维度数据
	 * @param entityType
	 * @param row
	 * @param sumDimList
	 * @return
	 */
	private Map<String,Object> getBalDataMap(MainEntityType entityType,Row row,List<String> sumDimList) {
		Map<String,Object> balDataMap = new HashMap<>(16);
		IDataEntityProperty prop;
		for (String dim : sumDimList) {
			// Dimensions unknown to the entity are left out of the group map, matching
			// getBalSelFields, which does not select them.
			prop = entityType.findProperty(dim);
			if (prop ==null) {
				continue;
			}
			// The raw value is stored as a string, whatever the column type.
			balDataMap.put(dim, row.getString(dim));
			// Flex dimensions keep only their raw value. Basedata dimensions also copy the name
			// and number that getBalSelFields selected.
			if(prop instanceof FlexProp) {
			}else if (prop instanceof BasedataProp) {// 名称、字段
				balDataMap.put(dim+".name", row.get(dim+".name"));
				balDataMap.put(dim+".number", row.get(dim+".number"));
			}
		}
		return balDataMap;
	}

	/**
	 * 获取分类key
	 * @param row
	 * @param sumDimList
	 * @return
	 */
	private String getBalGroupKey(Row row,List<String> sumDimList) {
		// Builds the key by appending each dimension value and an underscore. For example,
		// material 100 and a null lot give "100_null_". An empty list gives "", which merges every
		// row into one group.
		StringBuilder sb = new StringBuilder();
		for(String dim : sumDimList) {
			sb.append(row.getString(dim)).append("_");
		}
		return sb.toString();
	}

	/**
	 * 获取选择字段
	 * @param entityType
	 * @param sumDimList
	 * @return
	 */
	private String getBalSelFields(MainEntityType entityType,Collection<String> sumDimList) {
		// A comma is added only before the second and later included items, so skipped unknown
		// dimensions leave no stray separators. For example, basedata material plus plain lot
		// gives "material,material.name,material.number,lot".
		StringBuilder sb = new StringBuilder();
		IDataEntityProperty prop;
		int i = 0;
		for(String dim : sumDimList) {
			prop = entityType.findProperty(dim);
			if(prop == null) continue;
			if(i > 0) 	sb.append(",");
			if(prop instanceof FlexProp) {// 辅助属性
				sb.append(dim);
			}else if(prop instanceof BasedataProp){// 基础资料
				sb.append(dim).append(",").append(dim).append(".name").append(",").append(dim).append(".number");
			}else {
				sb.append(dim);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Aggregates balance rows of the other permitted organisations into type-6 groups, capped at
	 * countDim like the other buckets.
	 */
	private List<Map<String,Object>> getOtherOrgBalData(Long orgId,QFilter dimFilter,List<String> sumDimList,MainEntityType entityType,int countDim){
		List<Map<String,Object>> balDataList = new ArrayList<>(16);
		// An empty dimension list returns no type-6 data without querying the permitted
		// organisations.
		if(sumDimList.isEmpty()) return balDataList;
		// 根据库存组织查询业务有权限的库存组织（库存组织使用期限内、业务有效期），不包括当前组织
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(NewInvOrgHelper.getPermissionOrgsByAppId("im_real_bal_rpt", "im"));
		// The current organisation is removed from the permitted ids. If no other organisation
		// remains, no query is run.
		List<Long> orgIds = new ArrayList<>(16);
		Long permissionOrgId;
		for (Map<String, String> permissionOrg : permissionOrgs) {
			permissionOrgId = Long.valueOf(permissionOrg.get("id"));
			if(permissionOrgId.equals(orgId)) {
				continue;
			}
			orgIds.add(permissionOrgId);
		}
		if(orgIds.isEmpty()) {// 没有其它组织
			return balDataList;
		}
		// Restricts rows to the other organisations, to one fixed status id (the one excluded from
		// the current-organisation query) and to three fixed type ids. The dimension filter and a
		// positive base quantity are then added.
		QFilter balFilter = new QFilter("org", "in", orgIds);
		balFilter = balFilter.and("invstatus", "=", 691928582720825344L); // 库存状态可用
		balFilter = balFilter.and("invtype", "in",
				new Long[] { 688884099724930048L, 688884005529250816L, 688884312753630208L }); // 库存类型
		if (dimFilter != null) {
			balFilter = balFilter.and(dimFilter);
		}
		balFilter = balFilter.and("baseqty", ">", BigDecimal.ZERO);
		// Only the type-6 dimension list is selected, unlike the current-organisation query, which
		// selects the union of all lists.
		String selFilds = getBalSelFields(entityType,sumDimList)+",id,qty,baseqty,qty2nd,lockqty,lockbaseqty,lockqty2nd";
		DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(),"im_inv_realbalance",selFilds,balFilter.toArray(),null);
		try {
			// key:otherGroupKey,otherDataMaps对象
			Map<String,Map<String,Object>> otherDataMaps = new HashMap<>(16);
			// 数据汇总，汇总字段为传递的汇总字段
			String groupKey;
			Map<String, Object> balDataMap;
			for (Row row : balData) {
				groupKey = this.getBalGroupKey(row, sumDimList);
				balDataMap = otherDataMaps.get(groupKey);
				if(balDataMap == null) {
					// Applies the same countDim cap to distinct groups. Later rows of an already
					// kept group still add their quantities.
					if(otherDataMaps.size() >= countDim) {// 保留N条
						continue;
					}
					balDataMap = getBalDataMap(entityType,row, sumDimList);
					otherDataMaps.put(groupKey, balDataMap);
					balDataMap.put("disposqltype", "6");
					balDataMap.put("detail", ResManager.loadKDString("其他组织库存：库存组织“{0}”，仓库“{1}”", "ImQueryDisPosalInventoryAction_4",
							"scmc-im-ai",new Object[] {row.get("org.name"),row.get("warehouse.name")}));
				}
				this.buildBalQtyAndIds(row, balDataMap);
			}
			balDataList.addAll(otherDataMaps.values());
		} finally {
			if (balData != null) {
				balData.close();
			}
		}
		return balDataList;
	}

	/**
	 * Collects type-4 or type-5 groups from a bill entity. Header fields and entry fields are
	 * addressed differently, so the four helpers below all consult entryType first.
	 */
	private List<Map<String,Object>> getBillDataList(String formId,String entryKey,List<String> sumDim,Map<String, Object> dimFilter,int countDim) {
		List<Map<String,Object>> billDataList = new ArrayList<>();
		// Either input being empty returns an empty list without any query.
		if(sumDim.isEmpty()||dimFilter.isEmpty()) return billDataList;
		// 获取单据实体
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
		// entryKey must name an entry property of formId, because its item type is used to decide
		// which dimensions live on the entry.
		EntryProp entryProp = (EntryProp) entityType.findProperty(entryKey);
		EntryType entryType = (EntryType) entryProp.getItemType();
		// 获取选择字段、过滤对象
		Date date = DateUtils.getDayStartTime(new Date());
		// Selected fields and filter are built per form. Any other formId returns an empty list.
		String selFilds = null;
		QFilter filter = null;
		if("pm_purorderbill".equals(formId)) {// 采购订单 单据状态C	关闭状态A	行关闭状态A	行终止状态A
			// 当前日期-30天<交货日期≤当前日期+15天
			String qtyKeys = "id,billentry.qty,billentry.receiveqty,billentry.baseqty,billentry.receivebaseqty";
			selFilds = getBillSelFields(entityType,sumDim,entryType,qtyKeys);
			// The date window is measured from the start of today, D: a date of D-30 is excluded
			// and D+15 is included. Only bills and lines in the listed statuses are queried.
			filter = new QFilter("billstatus", "=", "C")
					.and("closestatus", "=", "A")
					.and("billentry.rowclosestatus", "=", "A")
					.and("billentry.rowterminatestatus", "=", "A")
					.and("billentry.deliverdate", ">", DateUtils.reduceNDay(date , 30))
					.and("billentry.deliverdate", "<=", DateUtils.addDay(date , 15));
			// The caller's dimension filters are added after the status and date conditions.
			filter = getFilter(dimFilter, entityType, entryType, filter);
		}else if("pom_mftorder".equals(formId)){ // 生产订单 行业务状态不为C
			// 当前日期-30天<计划完工日期≤当前日期+15天
			String qtyKeys = "id,treeentryentity.qty,treeentryentity.qualifiedqty,treeentryentity.unqualifiedqty,treeentryentity.scrapqty,"
					+ "treeentryentity.baseqty,treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty";
			selFilds = getBillSelFields(entityType,sumDim,entryType,qtyKeys);
            // Uses the same window as purchase orders, applied to the line planned end time, and
            // keeps every line whose business status is not C.
            filter = new QFilter("treeentryentity.bizstatus", "!=", "C")
            		.and("treeentryentity.planendtime", ">", DateUtils.reduceNDay(date , 30))
            		.and("treeentryentity.planendtime", "<=", DateUtils.addDay(date , 15));
            filter = getFilter(dimFilter, entityType, entryType, filter);
		}else {
			return billDataList;
		}

		// Each row is one entry line, so a bill with several matching lines can add several ids to
		// one group.
		DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(),formId,selFilds,filter.toArray(),null);
		try {
			// 根据分组字段
			//key:billGroupKey
			Map<String, Map<String, Object>> billDataMaps = new HashMap<>(16);
			String billGroupKey;
			Map<String, Object> billDataMap;
			for (Row row : balData) {
				// The key must use the same prefixing as getBillSelFields, or it would read
				// columns that were never selected.
				billGroupKey = getBillGroupKey(row,entityType,sumDim,entryType);
				billDataMap = billDataMaps.get(billGroupKey);
				if(billDataMap == null) {
					// Distinct groups beyond countDim are dropped. The detail and base unit come
					// from the first line of a kept group.
					if(billDataMaps.size() >= countDim) {// 保留N条
						continue;
					}
					billDataMap = getBillDataMap(row,entityType,sumDim, entryType);
					// 设置名称
					if("pm_purorderbill".equals(formId)) {
						//新增数据源类型字段4
						billDataMap.put("disposqltype", "4");
						//新增基本单位字段
						billDataMap.put("baseunit.name", row.getString("billentry.baseunit.name"));
						billDataMap.put("detail", ResManager.loadKDString("采购订单：{0}", "ImQueryDisPosalInventoryAction_5",
								"scmc-im-ai",new Object[] {row.get("billno")}));
					}else if ("pom_mftorder".equals(formId)) {
						billDataMap.put("disposqltype", "5");
						//新增基本单位字段
						billDataMap.put("baseunit.name", row.getString("treeentryentity.baseunit.name"));
						billDataMap.put("detail", ResManager.loadKDString("生产工单：{0}", "ImQueryDisPosalInventoryAction_6",
								"scmc-im-ai",new Object[] {row.get("billno")}));
					}
					billDataMaps.put(billGroupKey, billDataMap);
				}
				// Each line id is appended, so a group's id count equals the number of lines
				// merged into it.
				List<String> ids = (List<String>)billDataMap.get("ids");
				if(ids == null) {
					ids = new ArrayList<>(16);
					billDataMap.put("ids", ids);
				}
				ids.add(row.getString("id"));
				BigDecimal qty = (BigDecimal)billDataMap.getOrDefault("qty", BigDecimal.ZERO);
				BigDecimal baseQty = (BigDecimal)billDataMap.getOrDefault("baseqty", BigDecimal.ZERO);
				// Purchase lines add ordered minus received. For example, 100 ordered and 40
				// received add 60. Production lines add qty minus qualified, unqualified and
				// scrap. For example, 100−70−5−5 adds 20. Base quantities use the matching base
				// fields.
				if("pm_purorderbill".equals(formId)) {
					// 可用数量=qty-receiveqty
					billDataMap.put("qty",row.getBigDecimal("billentry.qty").subtract(row.getBigDecimal("billentry.receiveqty")).add(qty));
					billDataMap.put("baseqty",row.getBigDecimal("billentry.baseqty").subtract(row.getBigDecimal("billentry.receivebaseqty")).add(baseQty));
				}else if ("pom_mftorder".equals(formId)) {
					// 可用数量=qty-qualifiedqty-unqualifiedqty-scrapqty
					billDataMap.put("qty",row.getBigDecimal("treeentryentity.qty")
							.subtract(row.getBigDecimal("treeentryentity.qualifiedqty"))
							.subtract(row.getBigDecimal("treeentryentity.unqualifiedqty"))
							.subtract(row.getBigDecimal("treeentryentity.scrapqty"))
							.add(qty));
					billDataMap.put("baseqty", row.getBigDecimal("treeentryentity.baseqty")
							.subtract(row.getBigDecimal("treeentryentity.quainwaqty"))
							.subtract(row.getBigDecimal("treeentryentity.unquainwaqty"))
							.subtract(row.getBigDecimal("treeentryentity.scrinwaqty"))
							.add(baseQty));
				}
			}
			billDataList.addAll(billDataMaps.values());
		} finally {
			if (balData != null) {
				balData.close();
			}
		}
		return billDataList;
	}

	// 不是基础资料的字段名就是选择的字段名
	private Map<String,Object> getBillDataMap(Row row,MainEntityType entityType,List<String> sumDimList,EntryType entryType) {
		// Entry dimensions are read with the entry-name prefix but stored under the plain
		// dimension name, so callers see the same keys for header and entry fields.
		Map<String,Object> balDataMap = new HashMap<>(16);
		String entryName = entryType.getName();
		IDataEntityProperty eProp,prop;
		for (String dim : sumDimList) {
			// The entry is checked before the header, so a name that exists on both is taken from
			// the entry line.
			eProp = entryType.findProperty(dim);
			if(eProp !=null) {
				balDataMap.put(dim, row.getString(entryName+"."+ dim));
				if(eProp instanceof FlexProp) {
				} else if(eProp instanceof BasedataProp) {// 名称、字段
					balDataMap.put(dim+".name", row.get(entryName+"."+ dim + ".name"));
					balDataMap.put(dim+".number", row.get(entryName+"."+ dim + ".number"));
				}
				continue;
			}else {
				// Only reached when the entry lacks the field. Header fields unknown to the entity
				// add nothing to the map.
				prop = entityType.findProperty(dim);
			}
			if(prop != null) {
				balDataMap.put(dim, row.getString(dim));
				if(prop instanceof FlexProp) {

				} else if(prop instanceof BasedataProp) {// 名称
					balDataMap.put(dim+".name", row.get(dim+".name"));
					balDataMap.put(dim+".number", row.get(dim+".number"));
				}
			}
		}
		return balDataMap;
	}

	// 获取单据分组key，分录字段带分录名前缀
	private String getBillGroupKey(Row row,MainEntityType entityType,List<String> sumDimList,EntryType entryType) {
		// Mirrors getBillDataMap: the entry is looked up first and the entry-name prefix is used,
		// so grouping uses the same values that are stored.
		StringBuilder sb = new StringBuilder();
		String entryName = entryType.getName();
		for(String dim : sumDimList) {
			if(entryType.findProperty(dim) != null) {
				sb.append(row.getString(entryName+"." + dim)).append("_");
			}else{
				sb.append(row.getString(dim)).append("_");
			}
		}
		return sb.toString();
	}

	// 根据维度字段分别字段选择字段，基础资料需要选择其name、number字段
	private String getBillSelFields(MainEntityType entityType,List<String> sumDimList,EntryType entryType,String qtyKeys) {
		// Starts from the fixed quantity and id fields and appends one or three columns per
		// dimension, always preceded by a comma.
		StringBuilder sb = new StringBuilder(qtyKeys);
		IDataEntityProperty eProp;
		IDataEntityProperty prop;

		String entry = entryType.getName();
		for(String sumDim : sumDimList) {
			eProp = entryType.findProperty(sumDim);
			if(eProp !=null) {
				if(eProp instanceof FlexProp) {// 辅助属性
					sb.append(",").append(entry).append(".").append(sumDim);
				}else if(eProp instanceof BasedataProp){// 基础资料
					sb.append(",").append(entry).append(".").append(sumDim)
					.append(",").append(entry).append(".").append(sumDim).append(".name")
					.append(",").append(entry).append(".").append(sumDim).append(".number");
				}else {
					sb.append(",").append(entry).append(".").append(sumDim);
				}
			}else {
				// A header dimension unknown to the entity is still appended as its plain name,
				// through the final else.
				prop = entityType.findProperty(sumDim);
				if(prop  instanceof FlexProp) {// 辅助属性
					sb.append(",").append(sumDim);
				}else if(prop instanceof BasedataProp){// 基础资料
					sb.append(",").append(sumDim)
					.append(",").append(sumDim).append(".name")
					.append(",").append(sumDim).append(".number");
				}else {
					sb.append(",").append(sumDim);
				}
			}
		}
		return sb.toString();
	}

	// 构造字段对象过滤条件
	private QFilter getFilter(Map<String,Object> dimMap, MainEntityType entityType, EntryType entryType, QFilter filter) {
		IDataEntityProperty eProp;
		IDataEntityProperty prop;
		String eKey;
		String key;
		String value;
		// Adds one equality condition per non-empty value and returns the combined filter. Keys
		// found on neither the entry nor the header are ignored.
		for (Map.Entry<String, Object> entry : dimMap.entrySet()) {
			key = entry.getKey();
			value = Objects.toString(entry.getValue(), "");
			if(StringUtils.isEmpty(value)) {
				continue;
			}
			eProp = entryType.findProperty(key);
			if (eProp != null) {
				// Entry fields are filtered with the entry-name prefix. Basedata values are parsed
				// as Long, so a non-numeric value throws and is reported by invokeAction.
				eKey = entryType.getName()+"."+key;
				if(eProp instanceof BasedataProp) {
					filter = filter.and(eKey, "=", Long.valueOf(value));
				}else{
					filter = filter.and(eKey, "=", value);
				}
				continue;
			} else {
				prop = entityType.findProperty(key);
			}
			if (prop instanceof BasedataProp) {
				filter = filter.and(key, "=", Long.valueOf(value));
			} else if(prop != null){
				filter = filter.and(key, "=", value);
			}
		}
		return filter;
	}
}
