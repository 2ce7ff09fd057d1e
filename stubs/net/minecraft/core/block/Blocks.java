// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;

public final class Blocks {
    public static final Block<?>[] blocksList = new Block<?>[16384];
    public static final boolean[] isEntityTile = new boolean[16384];

    /**
     * Only these five blocks are registered in this stub, whereas the game registers its full set
     * of blocks.
     */
    public static final Block<Object> stone = register(new Block<Object>(1, Material.stone, true, true), false);
    public static final Block<Object> dirt = register(new Block<Object>(2, Material.stone, true, true), false);
    public static final Block<Object> glass = register(new Block<Object>(3, Material.glass, false, true), false);
    public static final Block<Object> chest = register(new Block<Object>(4, Material.wood, false, true), true);
    public static final Block<Object> slab = register(new Block<Object>(5, Material.stone, false, false), false);

    static {
        slab.isLitInteriorSurface = true;
    }

    private Blocks() {
    }

    private static Block<Object> register(Block<Object> block, boolean entityTile) {
        blocksList[block.id] = block;
        isEntityTile[block.id] = entityTile;
        return block;
    }

    public static Block<?> getBlock(int id) {
        return id > 0 && id < blocksList.length ? blocksList[id] : null;
    }
}
