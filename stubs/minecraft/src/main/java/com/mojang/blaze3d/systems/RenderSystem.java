/*
 * Stand-in for the game's RenderSystem (Minecraft and Fabric are not served): the render system: texture samplers.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static final class SamplerCache {
        public Sampler getClampToEdge(FilterMode filter) {
            return new Sampler(true, filter);
        }
    }

    public record Sampler(boolean clampToEdge, FilterMode filter) {
    }
}
