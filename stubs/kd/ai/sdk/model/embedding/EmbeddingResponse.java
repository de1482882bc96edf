// Stand-in for the AI SDK's embedding response: one vector per input, in order.
package kd.ai.sdk.model.embedding;

import java.util.List;

public class EmbeddingResponse {
    private final List<Embedding> data;

    public EmbeddingResponse(List<Embedding> data) {
        this.data = data;
    }

    public List<Embedding> getData() {
        return data;
    }
}
