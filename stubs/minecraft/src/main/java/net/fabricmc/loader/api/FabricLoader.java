/*
 * Stand-in for the game's FabricLoader (Minecraft and Fabric are not served): the mod loader: the mods the host loaded.
 */
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host registers each mod it loads from its fabric.mod.json. */
    public void addMod(String id, String version) {
        versions.put(id, version);
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = versions.get(id);
        return version == null ? Optional.empty() : Optional.of(new ModContainer(version));
    }

    public record ModContainer(String version) {
        public ModContainer getMetadata() {
            return this;
        }

        public ModContainer getVersion() {
            return this;
        }

        public String getFriendlyString() {
            return version;
        }
    }
}
