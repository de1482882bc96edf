/*
 * Wraps the AI SDK embedding service with a model number and vector dimension chosen per graph
 * schema. getInstance resolves these settings in order: built-in defaults, then a global parameter
 * record, then the schema's own model, with each later source overriding the earlier ones. The
 * resulting instance sends texts to the service with the cosine metric. Every getInstance call
 * reads the database and builds a new instance with its own SDK client.
 */
package kd.scmc.im.ai.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.embedding.EmbeddingRequest;
import kd.ai.sdk.model.embedding.EmbeddingResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SCMEmbeddingModel {

    private static final Log logger = LogFactory.getLog(SCMEmbeddingModel.class);

    /**
     * Fallback settings, used when neither the parameter record nor the schema's model supplies
     * any.
     */
    private static final String DEFAULT_MODEL_NUMBER = "AZURE_EMBEDDING_ADA_002";
    private static final int DEFAULT_DIMENSION = 1536;

    private static final String FORM_GAI_N2A_PARAM_CONFIG = "gai_n2a_param_config";
    private static final String FORM_GAI_ERGRAPH_ENTITY_SCHEMA = "gai_ergraph_entity_schema";
    private static final String FORM_AICC_EMBEDDING_CONFIG = "aicc_embedding_config";

    private final SDKClient client;
    private final String modelNumber;
    private final int dimension;

    private SCMEmbeddingModel(String modelNumber, int dimension) {
        this.client = SDKClient.create();
        this.modelNumber = modelNumber;
        this.dimension = dimension;
    }

    public static SCMEmbeddingModel getInstance(long schemaId) {
        String modelNumber = DEFAULT_MODEL_NUMBER;
        int dimension = DEFAULT_DIMENSION;

        // The parameter record named "embading" holds JSON with model_number and dims. When that
        // record is non-empty, both values replace the defaults.
        String embeddingConfig = getParamConfigValue("embading");
        if (StringUtils.isNotEmpty(embeddingConfig)) {
            JSONObject embeddingConfigJo = JSONObject.parseObject(embeddingConfig);
            modelNumber = embeddingConfigJo.getString("model_number");
            dimension = embeddingConfigJo.getInteger("dims");
        }

        // The schema's model takes priority. When it has an embedding config, the dimension comes
        // from that config and the model number from the model record itself.
        DynamicObject schemaDo = BusinessDataServiceHelper.loadSingle(schemaId, FORM_GAI_ERGRAPH_ENTITY_SCHEMA, "id,model");
        DynamicObject modelDo = schemaDo.getDynamicObject("model");
        if (modelDo != null) {
            DynamicObject embeddingConfigDo = modelDo.getDynamicObject("embeddingconfig");
            // The model's embedding config is reloaded to read its dimension field. A model
            // without an embeddingconfig keeps the settings above.
            if (embeddingConfigDo != null) {
                embeddingConfigDo = BusinessDataServiceHelper.loadSingle(embeddingConfigDo.getPkValue(), FORM_AICC_EMBEDDING_CONFIG, "id,number,name,dimension");
            }
            if (embeddingConfigDo != null) {
                dimension = embeddingConfigDo.getInt("dimension");
                modelNumber = modelDo.getString("number");
            }
        }

        SCMEmbeddingModel instance = new SCMEmbeddingModel(modelNumber, dimension);

        logger.info("schemaId: {} ergraph embeddingModel:{}", schemaId, instance.toString());

        return instance;
    }

    /**
     * A null or empty string yields an empty vector without a service call. Otherwise the text is
     * sent as a one-element batch and its single vector is returned.
     */
    public List<Double> embed(String text) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }

        return batchEmbed(Collections.singletonList(text)).get(0);
    }

    public List<List<Double>> batchEmbed(List<String> texts) {
        // Null or empty input returns no vectors without calling the service.
        if (texts == null || texts.isEmpty()) {
            return new ArrayList<>();
        }

        // The model and dimension come from getInstance. The service returns float components,
        // which are widened to double below.
        EmbeddingRequest request = EmbeddingRequest.builder()
                .model(modelNumber)
                .metricType(EmbeddingRequest.VectorMetricType.COSINE)
                .dimensions(dimension)
                .inputs(texts)
                .build();
        EmbeddingResponse response = client.getEmbeddingService().createEmbedding(request);
        // One vector per input, in the order of the inputs.
        return response.getData().stream()
                .map(data -> data.getEmbedding().stream().map(Float::doubleValue).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    public int dimension() {
        return this.dimension;
    }

    /**
     * Reads the newest parameter record with the given name, taking one row by descending id. A
     * non-empty value_tag wins over value, and no matching record gives an empty string.
     */
    private static String getParamConfigValue(String name) {
        DynamicObject[] configDos = BusinessDataServiceHelper.load(
                FORM_GAI_N2A_PARAM_CONFIG,
                "name,value,value_tag",
                new QFilter[]{new QFilter("name", "=", name)},
                "id desc",
                1
        );

        if (configDos == null || configDos.length == 0) {
            return "";
        }

        DynamicObject configDo = configDos[0];
        String valueTag = configDo.getString("value_tag");
        if (StringUtils.isNotEmpty(valueTag)) {
            return valueTag;
        }
        return configDo.getString("value");
    }

    /**
     * getInstance's log line uses this to record the resolved settings.
     */
    @Override
    public String toString() {
        return "SCMEmbeddingModel{" +
                "modelNumber='" + modelNumber + '\'' +
                ", dimension=" + dimension +
                '}';
    }

}
