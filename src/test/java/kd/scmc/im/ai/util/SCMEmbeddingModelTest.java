/*
 * Loads the rag.json fixture through TestData, then checks SCMEmbeddingModel instances from
 * getInstance. batchEmbed must return one vector per text, the same vector embed gives for that
 * text, in input order. Each instance's toString must report the model number and dimension the
 * test expects for it.
 */
package kd.scmc.im.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scmc.im.ai.TestData;

class SCMEmbeddingModelTest {
    @Test
    void batchEmbedGivesOneVectorPerTextInOrder() {
        TestData.load("rag.json");
        SCMEmbeddingModel model = SCMEmbeddingModel.getInstance(5001);
        assertEquals(512, model.dimension());
        List<List<Double>> vectors = model.batchEmbed(List.of("螺丝刀", "Main"));
        // Comparing against separate embed calls shows that batching changes neither the vectors
        // nor their order.
        assertEquals(List.of(model.embed("螺丝刀"), model.embed("Main")), vectors);
        assertEquals(List.of(), model.batchEmbed(List.of()));
    }

    @Test
    void settingsComeFromTheSchemesModelElseFromTheNewestParameter() {
        TestData.load("rag.json");
        assertEquals("SCMEmbeddingModel{modelNumber='bge-small-zh', dimension=512}", SCMEmbeddingModel.getInstance(5001).toString());
        assertEquals("SCMEmbeddingModel{modelNumber='bge-zh', dimension=768}", SCMEmbeddingModel.getInstance(5002).toString());
        assertEquals("SCMEmbeddingModel{modelNumber='bge-zh', dimension=768}", SCMEmbeddingModel.getInstance(5003).toString());
    }
}
