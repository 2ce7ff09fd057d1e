/*
 * Immutable input to one mesh-preparation pass: a generation number, a world snapshot, X/Z
 * translation offsets, lightmap settings and a consumption flag. blockCount and blockIdAt read the
 * snapshot's core blocks directly, so both throw if the snapshot is null. The other accessors only
 * return stored values.
 */
package com.example.chandlersoptimizations.client.terrain;

final class MultiDrawMeshPrepSnapshot {
    private final long generation;
    private final MultiDrawWorldSnapshot worldSnapshot;
    private final int translationX;
    private final int translationZ;
    private final boolean lightmapEnabled;
    private final int initialLightmapCoordinate;
    private final boolean consumption;

    MultiDrawMeshPrepSnapshot(
            long generation,
            MultiDrawWorldSnapshot worldSnapshot,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate,
            boolean consumption) {
        this.generation = generation;
        this.worldSnapshot = worldSnapshot;
        this.translationX = translationX;
        this.translationZ = translationZ;
        this.lightmapEnabled = lightmapEnabled;
        this.initialLightmapCoordinate = initialLightmapCoordinate;
        this.consumption = consumption;
    }

    long generation() {
        return generation;
    }

    int blockCount() {
        return worldSnapshot.coreBlockCount();
    }

    int blockIdAt(int index) {
        return worldSnapshot.coreBlockIdAt(index);
    }

    MultiDrawWorldSnapshot worldSnapshot() {
        return worldSnapshot;
    }

    int translationX() {
        return translationX;
    }

    int translationZ() {
        return translationZ;
    }

    boolean lightmapEnabled() {
        return lightmapEnabled;
    }

    int initialLightmapCoordinate() {
        return initialLightmapCoordinate;
    }

    boolean consumption() {
        return consumption;
    }
}
