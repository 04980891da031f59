/*
 * Holds the mod id that other client classes use to look up this mod's installed metadata.
 */
package dev.fugu.companion.fabric;

/** Shared mod identity. */
public final class FuguCompanionMod {
    public static final String MOD_ID = "fugu-companion";

    private FuguCompanionMod() {}
}
