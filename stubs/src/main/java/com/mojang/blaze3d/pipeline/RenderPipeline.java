// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline: a named drawing pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
