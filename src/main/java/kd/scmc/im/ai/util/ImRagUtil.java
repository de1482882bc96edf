/*
 * Retrieves the texts most similar to a query from the vector collection of an entity-relation
 * graph schema. query resolves the schema id from its number and embeds the query with that
 * schema's SCMEmbeddingModel. It then runs a top-K vector search, optionally limited to the given
 * labels.
 */
package kd.scmc.im.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.vdb.Filter;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImRagUtil {
	public static List<String> query(String schemeNum, int topK, String query, String... labels) throws Exception {
		QFilter qFilter = new QFilter("number", "=", schemeNum);
		DynamicObject graphScheme = QueryServiceHelper.queryOne("gai_ergraph_entity_schema", "id", qFilter.toArray());
		long schemaId = graphScheme.getLong("id");
		String collectionName = "ERGraph" + schemaId;
		
		List<String> retList = new ArrayList<>(1);
        // Try-with-resources closes the client. Exceptions from the lookup, the embedding or the
        // search propagate to the caller.
        try (VDBClient vdbClient = VDBManager.getDefaultClient()) {
        	SCMEmbeddingModel embeddingModel = SCMEmbeddingModel.getInstance(schemaId);
        	List<Double> queryVector = embeddingModel.embed(query);  // 转换为 double[]
        	double[] queryVectorArray = queryVector.stream().mapToDouble(Double::doubleValue).toArray();
        	
        	// 2. 搜索
        	String destVectorFieldName = "vector";
            String[] selectFields = {"text"};
            // 构建过滤条件
        	Filter filter = null;
        	// When no labels are given, the search is not filtered by label.
        	if (labels != null && labels.length > 0) {
        		filter = Filter.in("label", labels);
        	}
            CollectionData result = vdbClient.search(collectionName, destVectorFieldName, queryVectorArray, topK, selectFields, filter);
            // The element at index 2 of each row is taken as the result text, in the order the
            // search returns the rows.
            for (Object[] row : result.getData()) {
                retList.add((String)row[2]);
            }
        }
        
        return retList;
    }
}
