/*
 * Mixin accessor that gives other code read access to AbstractContainerScreen's protected leftPos
 * and imageWidth fields, where the container window really sits and how wide it is.
 */
package dev.fugu.companion.fabric.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the container window's left edge and width.
 */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor("leftPos")
    int fugu$leftPos();

    @Accessor("imageWidth")
    int fugu$imageWidth();
}
