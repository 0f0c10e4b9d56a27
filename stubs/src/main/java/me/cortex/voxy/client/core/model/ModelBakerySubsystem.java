// Stand-in for me.cortex.voxy.client.core.model.ModelBakerySubsystem: the model service of a
// render system, holding its model factory.
package me.cortex.voxy.client.core.model;

public class ModelBakerySubsystem {
    public final ModelFactory factory = new ModelFactory();
}
