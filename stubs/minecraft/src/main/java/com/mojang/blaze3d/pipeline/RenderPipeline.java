/*
 * Stand-in for the game's RenderPipeline (Minecraft and Fabric are not served): a render pipeline.
 */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
