/*
 * Stand-in for the game's LevelRenderContext (Minecraft and Fabric are not served): what a level render pass hands to listeners.
 */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector) {
    public static final class LevelRenderState {
        public final CameraRenderState cameraRenderState;

        public LevelRenderState(CameraRenderState cameraRenderState) {
            this.cameraRenderState = cameraRenderState;
        }
    }
}
