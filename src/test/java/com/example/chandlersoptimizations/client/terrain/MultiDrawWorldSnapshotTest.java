/*
 * Checks MultiDrawWorldSnapshot against a live World. Reads are expected within a two-block border
 * around the captured box and to throw past it. Positions above the world should answer the same
 * defaults as the world. Light values packed in nibbles must read back per cell, and lit interior
 * surfaces must take their lightmap coordinate from their neighbours.
 */
package com.example.chandlersoptimizations.client.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;

import org.junit.jupiter.api.Test;

class MultiDrawWorldSnapshotTest {
    private final World world = new World(32);

    @Test
    void throwsOutsideTheCapturedBoxButNotItsBorder() {
        // The box is x, y and z 0 to 15, so x -2 and z 17 lie two blocks and one block outside it,
        // still within the border.
        world.setBlockWithMetadata(-2, 4, 17, Blocks.stone.id, 0);
        MultiDrawWorldSnapshot snapshot = MultiDrawWorldSnapshot.capture(world, 0, 0, 0, 16, 16, 16);

        assertEquals(Blocks.stone.id, snapshot.getBlockId(-2, 4, 17));
        // x -3 is one block past the border on the low side, and z 18 and x 18 are one past it on
        // the high side.
        assertThrows(IllegalArgumentException.class, () -> snapshot.getBlockId(-3, 4, 0));
        assertThrows(IllegalArgumentException.class, () -> snapshot.getSavedLightValue(LightLayer.Sky, 0, 4, 18));
        assertThrows(IllegalArgumentException.class, () -> snapshot.getBlockTemperature(18, 0));
    }

    @Test
    void answersDefaultsOutsideTheWorldsHeight() {
        // The world is 32 high, so y 31 is its top layer. Capturing from y 16 puts y 32 and 33 in
        // the border above the world.
        world.setBlockWithMetadata(3, 31, 3, Blocks.chest.id, 2);
        world.setTileEntity(3, 31, 3, new TileEntity());
        world.skyDarken = 4;
        MultiDrawWorldSnapshot snapshot = MultiDrawWorldSnapshot.capture(world, 0, 16, 0, 16, 16, 16);

        assertEquals(2, snapshot.getBlockMetadata(3, 31, 3));
        assertEquals(0, snapshot.getBlockId(3, 32, 3));
        assertEquals(0, snapshot.getBlockMetadata(3, 32, 3));
        assertNull(snapshot.getTileEntity(3, 32, 3));
        // y 40 lies past the box's border yet is expected to give null rather than throw, so
        // out-of-height reads answer their default first.
        assertNull(snapshot.getBlockBiome(3, 40, 3));
        assertEquals(world.worldType.getBrightnessRamp()[11], snapshot.getLightBrightness(3, 33, 3));
    }

    @Test
    void readsEvenIndicesFromTheLowNibbleAndOddFromTheHigh() {
        // 3 and 12 are 0011 and 1100 in binary. If the wrong half of a shared byte were read, the
        // value would come back wrong.
        world.setSavedLightValue(LightLayer.Sky, 0, 0, 0, 3);
        world.setSavedLightValue(LightLayer.Sky, 1, 0, 0, 12);
        world.setSavedLightValue(LightLayer.Block, 1, 0, 0, 7);
        MultiDrawWorldSnapshot snapshot = MultiDrawWorldSnapshot.capture(world, 0, 0, 0, 16, 16, 16);

        assertEquals(3, snapshot.getSavedLightValue(LightLayer.Sky, 0, 0, 0));
        assertEquals(12, snapshot.getSavedLightValue(LightLayer.Sky, 1, 0, 0));
        assertEquals(0, snapshot.getSavedLightValue(LightLayer.Block, 0, 0, 0));
        assertEquals(7, snapshot.getSavedLightValue(LightLayer.Block, 1, 0, 0));
    }

    @Test
    void litInteriorSurfacesTakeNeighbourLightTheLightmapFromBelowToo() {
        world.setBlockWithMetadata(5, 5, 5, Blocks.slab.id, 0);
        world.setSavedLightValue(LightLayer.Block, 5, 4, 5, 9);
        world.setSavedLightValue(LightLayer.Block, 6, 5, 5, 2);
        world.setSavedLightValue(LightLayer.Sky, 5, 6, 5, 4);
        MultiDrawWorldSnapshot snapshot = MultiDrawWorldSnapshot.capture(world, 0, 0, 0, 16, 16, 16);

        assertEquals(world.getLightmapCoord(4, 9), snapshot.getLightmapCoord(5, 5, 5, 0));
        assertEquals(world.worldType.getBrightnessRamp()[4], snapshot.getLightBrightness(5, 5, 5));
        // The air below at x 6 is not a lit surface, so it keeps its own zero light even though
        // the neighbouring cells hold 9 and 2.
        assertEquals(world.getLightmapCoord(0, 0), snapshot.getLightmapCoord(6, 4, 5, 0));
    }
}
