// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render;

import net.minecraft.core.world.WorldSource;

/**
 * Holds the world that block models read while they render.
 */
public class RenderBlocks {
    public WorldSource blockAccess;

    public RenderBlocks(WorldSource blockAccess) {
        this.blockAccess = blockAccess;
    }
}
