// Stand-in for one vector of the AI SDK's embedding response.
package kd.ai.sdk.model.embedding;

import java.util.List;

public class Embedding {
    private final List<Float> embedding;

    public Embedding(List<Float> embedding) {
        this.embedding = embedding;
    }

    public List<Float> getEmbedding() {
        return embedding;
    }
}
