// Stand-in for the AI SDK's embedding request and its builder.
package kd.ai.sdk.model.embedding;

import java.util.List;

public class EmbeddingRequest {
    public enum VectorMetricType {
        COSINE
    }

    private String model;
    private VectorMetricType metricType;
    private int dimensions;
    private List<String> inputs;

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getInputs() {
        return inputs;
    }

    public static class Builder {
        private final EmbeddingRequest request = new EmbeddingRequest();

        public Builder model(String model) {
            request.model = model;
            return this;
        }

        public Builder metricType(VectorMetricType metricType) {
            request.metricType = metricType;
            return this;
        }

        public Builder dimensions(int dimensions) {
            request.dimensions = dimensions;
            return this;
        }

        public Builder inputs(List<String> inputs) {
            request.inputs = inputs;
            return this;
        }

        public EmbeddingRequest build() {
            return request;
        }
    }
}
