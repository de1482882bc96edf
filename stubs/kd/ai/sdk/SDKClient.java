// Stand-in for the AI SDK's client: its embedding service runs a Chinese embedding model in-process.
package kd.ai.sdk;

import kd.ai.sdk.service.EmbeddingService;

public class SDKClient {
    private static final EmbeddingService EMBEDDING_SERVICE = new EmbeddingService();

    public static SDKClient create() {
        return new SDKClient();
    }

    public EmbeddingService getEmbeddingService() {
        return EMBEDDING_SERVICE;
    }
}
