/*
 * Holds a NativeImage as a dynamic GPU texture labelled fugu-chat-thumb and lets callers switch
 * its sampler between linear and nearest filtering.
 */
package dev.fugu.companion.fabric.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * ネイティブ画像をGPUテクスチャ化して持つ。フィルタは後から切り替えられる。
 */
final class ThumbTexture extends DynamicTexture {

	ThumbTexture(NativeImage pixels) {
		super(() -> "fugu-chat-thumb", pixels);
	}

	/** テクスチャのフィルタをLINEAR（true）またはNEAREST（false）へ切り替える。 */
	void filter(boolean linear) {
		// Swaps in a clamp-to-edge sampler from the shared cache; the pixel data is left
		// unchanged.
		this.sampler = RenderSystem.getSamplerCache()
			.getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST);
	}
}
