// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.terrain;

import net.minecraft.core.world.World;

/**
 * Renders one 16x16x16 region of the world, from its block origin posX/posY/posZ.
 */
public class ChunkRenderer {
    private static int nextId;

    public final World world;
    public int id;
    public int posX;
    public int posY;
    public int posZ;
    /**
     * The region's centre.
     */
    public double xm;
    public double ym;
    public double zm;
    public boolean dirty = true;

    public ChunkRenderer(World world, int posX, int posY, int posZ) {
        this.world = world;
        this.id = nextId++;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.xm = posX + 8.0D;
        this.ym = posY + 8.0D;
        this.zm = posZ + 8.0D;
    }

    public void setDirty() {
        dirty = true;
    }
}
