// Stand-in for the platform's query service: reads the rows of the stand-in host's database.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostDatabase;
import kd.bos.orm.query.QFilter;

/**
 * Both queries read HostDatabase rows; queryOne keeps only the first row, or returns null when
 * none match.
 */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(HostDatabase.select(entityName, selectFields, filters, orderBys));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = HostDatabase.select(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : new DynamicObject(new DynamicObjectType(entityName), rows.get(0));
    }
}
