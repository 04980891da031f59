/*
 * Stand-in for the game's RenderTypes (Minecraft and Fabric are not served): render types.
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public record RenderType(String name, Identifier texture) {
    }
}
