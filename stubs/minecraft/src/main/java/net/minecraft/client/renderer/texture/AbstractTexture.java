/*
 * Stand-in for the game's AbstractTexture (Minecraft and Fabric are not served): a texture.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

public abstract class AbstractTexture implements AutoCloseable {
    protected RenderSystem.Sampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    @Override
    public void close() {
    }
}
