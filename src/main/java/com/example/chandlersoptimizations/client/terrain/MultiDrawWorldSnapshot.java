/*
 * Copies a box of world data, a core region plus a two-block border, into flat arrays so that mesh
 * building can read blocks, light, biomes, climate and tile entities through WorldSource without
 * going back to live chunks. The constructor takes arrays from a shared size-keyed pool, copies
 * the brightness ramp and lightmap table, then calls capture to fill the per-column and per-block
 * arrays from the chunks. Linear core indices map to world coordinates through coreXAt, coreYAt,
 * coreZAt and coreBlockIdAt. Once releaseBuffers has run, the arrays belong to the pool and the
 * snapshot must not be read again. Reads outside the captured box throw.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;
import net.minecraft.core.world.WorldSource;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkSection;
import net.minecraft.core.world.season.SeasonManager;

final class MultiDrawWorldSnapshot implements WorldSource {
    // Extra blocks captured on every side of the core region so neighbour lookups stay in bounds.
    private static final int BORDER = 2;
    /**
     * Caps the pool; a release made while eight buffer sets are already pooled is simply dropped
     * and left to the garbage collector.
     */
    private static final int MAX_POOLED_BUFFERS = 8;
    /**
     * Shared by every snapshot; each access synchronizes on the deque itself.
     */
    private static final ArrayDeque<Buffers> BUFFER_POOL = new ArrayDeque<>();

    /**
     * Corner of the captured box, which is the core corner minus BORDER on each axis.
     */
    private final int minX;
    private final int minY;
    private final int minZ;
    /**
     * Corner and extent of the region whose blocks are meshed; the core* index helpers walk only
     * this region.
     */
    private final int coreMinX;
    private final int coreMinY;
    private final int coreMinZ;
    private final int coreSizeX;
    private final int coreSizeY;
    private final int coreSizeZ;
    /**
     * Extent of the whole box; for example, a 16-block core gives 20.
     */
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /**
     * Positions with y outside 0 to worldHeight-1 are never captured and are answered with
     * defaults.
     */
    private final int worldHeight;
    /**
     * Subtracted from stored sky light in rawLightValue but not in getSavedLightValue.
     */
    private final int skyDarken;
    private final boolean retro;
    /**
     * Per-block arrays of length sizeX*sizeY*sizeZ, laid out by index(); they are borrowed from
     * the pool.
     */
    private final short[] blockIds;
    private final byte[] metadata;
    private final byte[] skyLight;
    private final byte[] blockLight;
    private final TileEntity[] tileEntities;
    private final Biome[] biomes;
    /**
     * Per-column arrays of length sizeX*sizeZ, laid out by columnIndex.
     */
    private final double[] temperatures;
    private final double[] humidities;
    private final float[] brightnessRamp;
    /**
     * A 16x16 table indexed by sky*16+block.
     */
    private final int[] lightmapCoordinates;
    private final SeasonManager seasonManager;
    private final boolean containsTileEntities;
    /**
     * Set by rawLightValue whenever it returns a positive level; only resetAccessedLitChunk clears
     * it.
     */
    private boolean accessedLitChunk;
    /**
     * Blocks a second release, which would put the same arrays into the pool twice and hand them
     * to two snapshots.
     */
    private boolean buffersReleased;

    private MultiDrawWorldSnapshot(World world, int coreMinX, int coreMinY, int coreMinZ, int coreSizeX, int coreSizeY, int coreSizeZ) {
        this.coreMinX = coreMinX;
        this.coreMinY = coreMinY;
        this.coreMinZ = coreMinZ;
        this.coreSizeX = coreSizeX;
        this.coreSizeY = coreSizeY;
        this.coreSizeZ = coreSizeZ;
        this.minX = coreMinX - BORDER;
        this.minY = coreMinY - BORDER;
        this.minZ = coreMinZ - BORDER;
        this.sizeX = coreSizeX + BORDER * 2;
        this.sizeY = coreSizeY + BORDER * 2;
        this.sizeZ = coreSizeZ + BORDER * 2;
        this.worldHeight = world.getHeightBlocks();
        this.skyDarken = world.skyDarken;
        this.retro = world.isRetro();
        this.seasonManager = world.getSeasonManager();

        // For a 16x16x16 core the box is 20x20x20, so volume is 8000 and there are 400 columns.
        int volume = sizeX * sizeY * sizeZ;
        float[] worldBrightnessRamp = world.worldType.getBrightnessRamp();
        // A pooled set is reused only when all three lengths match exactly, so the ramp copy below
        // fits.
        Buffers buffers = acquireBuffers(volume, sizeX * sizeZ, worldBrightnessRamp.length);
        this.blockIds = buffers.blockIds;
        this.metadata = buffers.metadata;
        this.skyLight = buffers.skyLight;
        this.blockLight = buffers.blockLight;
        this.tileEntities = buffers.tileEntities;
        this.biomes = buffers.biomes;
        this.temperatures = buffers.temperatures;
        this.humidities = buffers.humidities;
        this.brightnessRamp = buffers.brightnessRamp;
        this.lightmapCoordinates = buffers.lightmapCoordinates;
        // The ramp is copied into the pooled array because that array outlives this snapshot and
        // is reused by later ones.
        System.arraycopy(worldBrightnessRamp, 0, this.brightnessRamp, 0, worldBrightnessRamp.length);
        captureLightmapCoordinates(world, lightmapCoordinates);
        // Must run after every buffer field is assigned, because capture writes into them.
        this.containsTileEntities = capture(world);
    }

    static MultiDrawWorldSnapshot capture(World world, int coreMinX, int coreMinY, int coreMinZ, int coreSizeX, int coreSizeY, int coreSizeZ) {
        return new MultiDrawWorldSnapshot(world, coreMinX, coreMinY, coreMinZ, coreSizeX, coreSizeY, coreSizeZ);
    }

    int coreBlockCount() {
        return coreSizeX * coreSizeY * coreSizeZ;
    }

    /**
     * Indices run x fastest, then z, then y; with a 16-block core, index 300 gives x=12, z=2, y=1.
     */
    int coreBlockIdAt(int localIndex) {
        int localX = localIndex % coreSizeX;
        int yz = localIndex / coreSizeX;
        int localZ = yz % coreSizeZ;
        int localY = yz / coreSizeZ;
        return getBlockId(coreMinX + localX, coreMinY + localY, coreMinZ + localZ);
    }

    boolean containsTileEntities() {
        return containsTileEntities;
    }

    void resetAccessedLitChunk() {
        accessedLitChunk = false;
    }

    boolean accessedLitChunk() {
        return accessedLitChunk;
    }

    /**
     * After this call the arrays may be cleared and refilled by the next capture, so the snapshot
     * is dead.
     */
    void releaseBuffers() {
        if (buffersReleased) {
            return;
        }
        buffersReleased = true;
        // Wraps the same arrays in a fresh holder; nothing is copied.
        releaseBuffers(new Buffers(blockIds, metadata, skyLight, blockLight, tileEntities, biomes, temperatures, humidities, brightnessRamp, lightmapCoordinates));
    }

    /**
     * Uses the same decomposition as coreBlockIdAt.
     */
    int coreXAt(int localIndex) {
        return coreMinX + localIndex % coreSizeX;
    }

    int coreYAt(int localIndex) {
        int yz = localIndex / coreSizeX;
        return coreMinY + yz / coreSizeZ;
    }

    int coreZAt(int localIndex) {
        int yz = localIndex / coreSizeX;
        return coreMinZ + yz % coreSizeZ;
    }

    /**
     * Resolves the needed chunks once, then fills the per-column climate and then every block
     * slot; returns true if at least one non-null tile entity was stored.
     */
    private boolean capture(World world) {
        // floorDiv rounds toward negative infinity, so x=-18 lands in chunk -2, where plain
        // division would give -1.
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(minX + sizeX - 1, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(minZ + sizeZ - 1, 16);
        // With minX=-2 and sizeX=20, the chunk range is -1 to 1, giving three columns of chunks.
        Chunk[][] chunks = new Chunk[maxChunkX - minChunkX + 1][maxChunkZ - minChunkZ + 1];
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks[chunkX - minChunkX][chunkZ - minChunkZ] = world.getChunkFromChunkCoords(chunkX, chunkZ);
            }
        }
        // Climate is read per column and does not depend on y.
        for (int localZ = 0; localZ < sizeZ; localZ++) {
            int worldZ = minZ + localZ;
            for (int localX = 0; localX < sizeX; localX++) {
                int worldX = minX + localX;
                Chunk chunk = chunks[Math.floorDiv(worldX, 16) - minChunkX][Math.floorDiv(worldZ, 16) - minChunkZ];
                // Masking gives the in-chunk offset even for negatives; -18 & 15 is 14.
                int chunkX = worldX & 15;
                int chunkZ = worldZ & 15;
                int columnIndex = localZ * sizeX + localX;
                temperatures[columnIndex] = chunk.getBlockTemperature(chunkX, chunkZ);
                humidities[columnIndex] = chunk.getBlockHumidity(chunkX, chunkZ);
            }
        }
        boolean foundTileEntity = false;
        for (int localY = 0; localY < sizeY; localY++) {
            int worldY = minY + localY;
            for (int localZ = 0; localZ < sizeZ; localZ++) {
                int worldZ = minZ + localZ;
                for (int localX = 0; localX < sizeX; localX++) {
                    int worldX = minX + localX;
                    int index = index(localX, localY, localZ);
                    // Slots above or below the world keep the zeros and nulls left by clear or
                    // fresh allocation.
                    if (worldY < 0 || worldY >= worldHeight) {
                        continue;
                    }
                    Chunk chunk = chunks[Math.floorDiv(worldX, 16) - minChunkX][Math.floorDiv(worldZ, 16) - minChunkZ];
                    int chunkX = worldX & 15;
                    int chunkZ = worldZ & 15;
                    ChunkSection section = chunk.getSection(worldY >> 4);
                    int sectionY = worldY & 15;
                    int sectionIndex = ChunkSection.makeBlockIndex(chunkX, sectionY, chunkZ);
                    // Keeps the low 14 bits of the stored value as the block id; a section without
                    // a block array reads as air.
                    int blockId = section.blocks == null ? 0 : section.blocks[sectionIndex] & 16383;
                    blockIds[index] = (short) blockId;
                    // Metadata is stored only for non-air blocks; other slots stay zero.
                    if (blockId > 0 && section.data != null && section.data.data != null) {
                        metadata[index] = section.data.data[sectionIndex];
                    }
                    skyLight[index] = (byte) readNibble(section.skylightMap == null ? null : section.skylightMap.data, sectionIndex);
                    blockLight[index] = (byte) readNibble(section.blocklightMap == null ? null : section.blocklightMap.data, sectionIndex);
                    biomes[index] = section.getBiome(chunkX, sectionY, chunkZ);
                    // Tile entities are looked up only for ids flagged in Blocks.isEntityTile.
                    if (blockId > 0 && Blocks.isEntityTile[blockId]) {
                        TileEntity tileEntity = chunk.getTileEntity(chunkX, worldY, chunkZ);
                        tileEntities[index] = tileEntity;
                        foundTileEntity |= tileEntity != null;
                    }
                }
            }
        }
        return foundTileEntity;
    }

    /**
     * Fills all 256 sky/block combinations so later lookups need no world access.
     */
    private static void captureLightmapCoordinates(World world, int[] coordinates) {
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                coordinates[sky * 16 + block] = world.getLightmapCoord(sky, block);
            }
        }
    }

    /**
     * Linear search for an exact size match; a match is removed and cleared under the lock, and
     * otherwise a new set is allocated outside it.
     */
    private static Buffers acquireBuffers(int volume, int columnCount, int brightnessRampLength) {
        synchronized (BUFFER_POOL) {
            for (Iterator<Buffers> iterator = BUFFER_POOL.iterator(); iterator.hasNext(); ) {
                Buffers buffers = iterator.next();
                if (buffers.matches(volume, columnCount, brightnessRampLength)) {
                    iterator.remove();
                    buffers.clear();
                    return buffers;
                }
            }
        }
        return new Buffers(volume, columnCount, brightnessRampLength);
    }

    /**
     * Object references are dropped before pooling so that pooled arrays do not keep tile entities
     * or biomes reachable.
     */
    private static void releaseBuffers(Buffers buffers) {
        buffers.clearReferences();
        synchronized (BUFFER_POOL) {
            if (BUFFER_POOL.size() < MAX_POOLED_BUFFERS) {
                BUFFER_POOL.addLast(buffers);
            }
        }
    }

    // Light values are packed two per byte, even indices in the low nibble.
    private static int readNibble(byte[] data, int index) {
        // A missing light array reads as level 0.
        if (data == null) {
            return 0;
        }
        // Index 5 reads byte 2 and takes its high nibble.
        int packed = data[index >> 1] & 255;
        return (index & 1) == 0 ? packed & 15 : (packed >> 4) & 15;
    }

    /**
     * Layout is y-major, then z, then x; with sizeX=sizeZ=20, local (1,2,3) maps to (2*20+3)*20+1
     * = 861.
     */
    private int index(int localX, int localY, int localZ) {
        return (localY * sizeZ + localZ) * sizeX + localX;
    }

    /**
     * Accepts any position in the box including its border, so callers may look at most BORDER
     * blocks past the core.
     */
    private int indexForWorldPosition(int x, int y, int z) {
        int localX = x - minX;
        int localY = y - minY;
        int localZ = z - minZ;
        if (localX < 0 || localX >= sizeX || localY < 0 || localY >= sizeY || localZ < 0 || localZ >= sizeZ) {
            throw new IllegalArgumentException("Mesh snapshot access outside captured bounds: " + x + "," + y + "," + z);
        }
        return index(localX, localY, localZ);
    }

    private int columnIndex(int x, int z) {
        int localX = x - minX;
        int localZ = z - minZ;
        if (localX < 0 || localX >= sizeX || localZ < 0 || localZ >= sizeZ) {
            throw new IllegalArgumentException("Mesh snapshot column access outside captured bounds: " + x + "," + z);
        }
        return localZ * sizeX + localX;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        // Heights outside the world return air before the bounds check, so these rows never throw.
        if (y < 0 || y >= worldHeight) {
            return 0;
        }
        // The mask reads the stored short as unsigned.
        return blockIds[indexForWorldPosition(x, y, z)] & 65535;
    }

    @Override
    public Block<?> getBlock(int x, int y, int z) {
        return Blocks.getBlock(getBlockId(x, y, z));
    }

    @Override
    public TileEntity getTileEntity(int x, int y, int z) {
        if (y < 0 || y >= worldHeight) {
            return null;
        }
        return tileEntities[indexForWorldPosition(x, y, z)];
    }

    @Override
    public float getBrightness(int x, int y, int z, int blockLightValue) {
        // The computed level is never negative, because block light is at least zero; the clamp
        // also bounds the supplied value.
        int light = Math.max(getLightValue(x, y, z), blockLightValue);
        return brightnessRamp[Math.max(0, Math.min(15, light))];
    }

    @Override
    public int getLightmapCoord(int x, int y, int z, int blockLightValue) {
        int sky = getSavedLightValue(LightLayer.Sky, x, y, z);
        int block = Math.max(getSavedLightValue(LightLayer.Block, x, y, z), blockLightValue);
        // On lit interior surfaces both layers are raised to the brightest of the six neighbours,
        // including the one below.
        if (isLitInteriorSurface(x, y, z)) {
            sky = maxNeighborLight(LightLayer.Sky, x, y, z, sky, true);
            block = maxNeighborLight(LightLayer.Block, x, y, z, block, true);
        }
        return getLightmapCoord(sky, block);
    }

    @Override
    public int getLightmapCoord(int skylight, int blocklight) {
        // Clamping keeps the table index within 0 to 255.
        int sky = Math.max(0, Math.min(15, skylight));
        int block = Math.max(0, Math.min(15, blocklight));
        return lightmapCoordinates[sky * 16 + block];
    }

    @Override
    public float getLightBrightness(int x, int y, int z) {
        // No clamp is applied here; getLightValue returns 0 to 15.
        return brightnessRamp[getLightValue(x, y, z)];
    }

    private int getLightValue(int x, int y, int z) {
        // Lit interior surfaces take the brightest of the block above and the four side blocks,
        // but not the one below.
        if (isLitInteriorSurface(x, y, z)) {
            int light = rawLightValue(x, y + 1, z);
            light = Math.max(light, rawLightValue(x + 1, y, z));
            light = Math.max(light, rawLightValue(x - 1, y, z));
            light = Math.max(light, rawLightValue(x, y, z + 1));
            return Math.max(light, rawLightValue(x, y, z - 1));
        }
        return rawLightValue(x, y, z);
    }

    private int rawLightValue(int x, int y, int z) {
        if (y < 0) {
            return 0;
        }
        // Above the world, full sky minus darkening is used; with skyDarken 4 that gives 11.
        if (y >= worldHeight) {
            return Math.max(0, 15 - skyDarken);
        }
        // Sky can go negative here; stored sky 5 with skyDarken 11 gives -6, and the max with
        // block light lifts it back to at least 0.
        int sky = (skyLight[indexForWorldPosition(x, y, z)] & 15) - skyDarken;
        int block = blockLight[indexForWorldPosition(x, y, z)] & 15;
        int light = Math.max(sky, block);
        if (light > 0) {
            accessedLitChunk = true;
        }
        return light;
    }

    private boolean isLitInteriorSurface(int x, int y, int z) {
        // Positions outside the world count as lit interior surfaces, so their light is taken from
        // neighbours.
        if (y < 0 || y >= worldHeight) {
            return true;
        }
        Block<?> block = getBlock(x, y, z);
        return block != null && block.isLitInteriorSurface;
    }

    /**
     * With includeBottom set, all six face neighbours are checked; every caller shown passes true.
     */
    private int maxNeighborLight(LightLayer layer, int x, int y, int z, int initial, boolean includeBottom) {
        int light = Math.max(initial, getSavedLightValue(layer, x, y + 1, z));
        if (includeBottom) {
            light = Math.max(light, getSavedLightValue(layer, x, y - 1, z));
        }
        light = Math.max(light, getSavedLightValue(layer, x + 1, y, z));
        light = Math.max(light, getSavedLightValue(layer, x - 1, y, z));
        light = Math.max(light, getSavedLightValue(layer, x, y, z + 1));
        return Math.max(light, getSavedLightValue(layer, x, y, z - 1));
    }

    @Override
    public int getBlockMetadata(int x, int y, int z) {
        if (y < 0 || y >= worldHeight) {
            return 0;
        }
        return metadata[indexForWorldPosition(x, y, z)] & 255;
    }

    @Override
    public Material getBlockMaterial(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block == null ? Material.air : block.getMaterial();
    }

    @Override
    public boolean isBlockOpaqueCube(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block != null && block.isSolidRender();
    }

    @Override
    public boolean isBlockNormalCube(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block != null && block.getMaterial().blocksMotion() && block.isCubeShaped();
    }

    @Override
    public double getBlockTemperature(int x, int z) {
        // Climate is per column, so any y maps to the same value.
        return temperatures[columnIndex(x, z)];
    }

    @Override
    public double getBlockHumidity(int x, int z) {
        return humidities[columnIndex(x, z)];
    }

    @Override
    public SeasonManager getSeasonManager() {
        return seasonManager;
    }

    @Override
    public Biome getBlockBiome(int x, int y, int z) {
        if (y < 0 || y >= worldHeight) {
            return null;
        }
        return biomes[indexForWorldPosition(x, y, z)];
    }

    @Override
    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        // y is clamped into the world, so y=-1 reads the stored values at y=0; sky light here is
        // not reduced by skyDarken.
        int clampedY = Math.max(0, Math.min(worldHeight - 1, y));
        int index = indexForWorldPosition(x, clampedY, z);
        return layer == LightLayer.Sky ? skyLight[index] & 15 : blockLight[index] & 15;
    }

    @Override
    public boolean isRetro() {
        return retro;
    }

    /**
     * Holds one snapshot-sized set of arrays and is the unit the pool stores and matches.
     */
    private static final class Buffers {
        private final short[] blockIds;
        private final byte[] metadata;
        private final byte[] skyLight;
        private final byte[] blockLight;
        private final TileEntity[] tileEntities;
        private final Biome[] biomes;
        private final double[] temperatures;
        private final double[] humidities;
        private final float[] brightnessRamp;
        private final int[] lightmapCoordinates;

        private Buffers(int volume, int columnCount, int brightnessRampLength) {
            this(new short[volume], new byte[volume], new byte[volume], new byte[volume], new TileEntity[volume],
                    new Biome[volume], new double[columnCount], new double[columnCount], new float[brightnessRampLength],
                    new int[256]);
        }

        private Buffers(short[] blockIds, byte[] metadata, byte[] skyLight, byte[] blockLight, TileEntity[] tileEntities,
                Biome[] biomes, double[] temperatures, double[] humidities, float[] brightnessRamp, int[] lightmapCoordinates) {
            this.blockIds = blockIds;
            this.metadata = metadata;
            this.skyLight = skyLight;
            this.blockLight = blockLight;
            this.tileEntities = tileEntities;
            this.biomes = biomes;
            this.temperatures = temperatures;
            this.humidities = humidities;
            this.brightnessRamp = brightnessRamp;
            this.lightmapCoordinates = lightmapCoordinates;
        }

        /**
         * Only three lengths are compared because the other arrays are sized from the same three
         * values.
         */
        private boolean matches(int volume, int columnCount, int brightnessRampLength) {
            return blockIds.length == volume && temperatures.length == columnCount
                    && brightnessRamp.length == brightnessRampLength;
        }

        /**
         * Only the per-block arrays are reset; climate, ramp and lightmap arrays are fully
         * rewritten by every constructor.
         */
        private void clear() {
            Arrays.fill(blockIds, (short) 0);
            Arrays.fill(metadata, (byte) 0);
            Arrays.fill(skyLight, (byte) 0);
            Arrays.fill(blockLight, (byte) 0);
            Arrays.fill(tileEntities, null);
            Arrays.fill(biomes, null);
        }

        /**
         * Drops object references only; primitive arrays are zeroed later by clear when the set is
         * reused.
         */
        private void clearReferences() {
            Arrays.fill(tileEntities, null);
            Arrays.fill(biomes, null);
        }
    }
}
