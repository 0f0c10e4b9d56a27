// Stand-in for me.cortex.voxy.client.core.model.ModelFactory: which block ids have a baked model,
// and its model id (none are baked here: nothing renders).
package me.cortex.voxy.client.core.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelFactory {
    /** Block id to model id, for the blocks whose model was baked. */
    private final Map<Integer, Integer> modelIds = new ConcurrentHashMap<>();

    public boolean hasModelForBlockId(int blockId) {
        return modelIds.containsKey(blockId);
    }

    /** -1 when the block has no baked model. */
    public int getModelId(int blockId) {
        return modelIds.getOrDefault(blockId, -1);
    }
}
