/*
 * Stand-in for the game's ResourceManager (Minecraft and Fabric are not served): the resource manager, reading assets from the class path.
 */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public final class ResourceManager {
    /** Opens assets/<namespace>/<path> from the class path. */
    public InputStream open(Identifier id) throws IOException {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }
}
