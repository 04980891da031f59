/*
 * Stand-in for the game's SubmitNodeCollector (Minecraft and Fabric are not served): what a level frame submits, reported line by line.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Vector3f;

public class SubmitNodeCollector {
    /** Counts the vertices the geometry writes and reports the quad with its texture. */
    public void submitCustomGeometry(PoseStack poseStack, RenderTypes.RenderType type, CustomGeometryRenderer renderer) {
        // This stub runs the renderer at once against a vertex counter and only reports the
        // result, while the game's collector keeps the submission and draws it later in the frame.
        int[] vertices = {0};
        VertexConsumer counter = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                vertices[0]++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }
        };
        renderer.render(poseStack.last(), counter);
        Vector3f at = poseStack.last().pose().getTranslation(new Vector3f());
        Minecraft.report(String.format("world geometry %s %d vertices at %.2f,%.2f,%.2f",
                type.texture(), vertices[0], at.x, at.y, at.z));
    }

    public void submitText(PoseStack poseStack, float x, float y, String text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        // Only the text is used and nothing is drawn; every other argument is ignored.
        Minecraft.report("world text " + text);
    }

    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
