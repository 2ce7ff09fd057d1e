// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;

/**
 * A block type. T is the block's logic in the game; the stand-in has none.
 */
public class Block<T> {
    public final int id;
    public boolean isLitInteriorSurface;
    private final Material material;
    private final boolean solidRender;
    private final boolean cubeShaped;

    public Block(int id, Material material, boolean solidRender, boolean cubeShaped) {
        this.id = id;
        this.material = material;
        this.solidRender = solidRender;
        this.cubeShaped = cubeShaped;
    }

    public Material getMaterial() {
        return material;
    }

    public boolean isSolidRender() {
        return solidRender;
    }

    public boolean isCubeShaped() {
        return cubeShaped;
    }
}
