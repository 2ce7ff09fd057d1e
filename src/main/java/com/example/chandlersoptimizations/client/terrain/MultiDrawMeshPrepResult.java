/*
 * Gathers what one mesh-preparation pass saw and produced, so that two passes can be compared
 * cheaply. A Builder is fed one record call per block, then recordMesh and recordSnapshot, and
 * build freezes the totals into an immutable result. The block hash is order-sensitive, and both
 * vertex passes are reduced to a count and a hash through MultiDrawVertexData.hash. matches
 * compares two results on those counts and hashes. When asked, build also keeps a shadow copy of
 * the mesh.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.Collections;

import net.minecraft.client.render.terrain.VertexData;

final class MultiDrawMeshPrepResult {
    /**
     * Set from build's argument. matches ignores it, so results from different generations can
     * still match.
     */
    private final long generation;
    private final int nonAirBlocks;
    private final int solidCandidates;
    private final int translucentCandidates;
    private final int otherCandidates;
    private final long candidateHash;
    private final long workerNanos;
    /**
     * Comes from build's caller. It is separate from meshComplete, which is true only when
     * recordMesh received a non-null mesh.
     */
    private final boolean complete;
    private final int solidVertices;
    private final int translucentVertices;
    private final long solidHash;
    private final long translucentHash;
    private final boolean renderedSolid;
    private final boolean renderedTranslucent;
    private final boolean meshComplete;
    /**
     * Null unless the builder was told to retain the mesh and a mesh was actually recorded.
     */
    private final MultiDrawChunkMesh shadowMesh;
    private final boolean containsTileEntities;

    MultiDrawMeshPrepResult(
            long generation,
            int nonAirBlocks,
            int solidCandidates,
            int translucentCandidates,
            int otherCandidates,
            long candidateHash,
            long workerNanos,
            boolean complete,
            int solidVertices,
            int translucentVertices,
            long solidHash,
            long translucentHash,
            boolean renderedSolid,
            boolean renderedTranslucent,
            boolean meshComplete,
            MultiDrawChunkMesh shadowMesh,
            boolean containsTileEntities) {
        this.generation = generation;
        this.nonAirBlocks = nonAirBlocks;
        this.solidCandidates = solidCandidates;
        this.translucentCandidates = translucentCandidates;
        this.otherCandidates = otherCandidates;
        this.candidateHash = candidateHash;
        this.workerNanos = workerNanos;
        this.complete = complete;
        this.solidVertices = solidVertices;
        this.translucentVertices = translucentVertices;
        this.solidHash = solidHash;
        this.translucentHash = translucentHash;
        this.renderedSolid = renderedSolid;
        this.renderedTranslucent = renderedTranslucent;
        this.meshComplete = meshComplete;
        this.shadowMesh = shadowMesh;
        this.containsTileEntities = containsTileEntities;
    }

    long generation() {
        return generation;
    }

    /**
     * Equals nonAirBlocks, because record increments exactly one of the three counters for each
     * non-air block it counts.
     */
    int candidateCount() {
        return solidCandidates + translucentCandidates + otherCandidates;
    }

    long workerNanos() {
        return workerNanos;
    }

    boolean isComplete() {
        return complete;
    }

    /**
     * Both results must be complete and mesh-complete, so an incomplete result never matches, not
     * even itself. Generation, workerNanos, containsTileEntities and the shadow mesh are not
     * compared.
     */
    boolean matches(MultiDrawMeshPrepResult other) {
        return other != null && complete && other.complete
            && nonAirBlocks == other.nonAirBlocks
            && solidCandidates == other.solidCandidates
            && translucentCandidates == other.translucentCandidates
            && otherCandidates == other.otherCandidates
            && candidateHash == other.candidateHash
            && meshComplete && other.meshComplete
            && solidVertices == other.solidVertices
            && translucentVertices == other.translucentVertices
            && solidHash == other.solidHash
            && translucentHash == other.translucentHash
            && renderedSolid == other.renderedSolid
            && renderedTranslucent == other.renderedTranslucent;
    }

    int solidVertices() {
        return solidVertices;
    }

    int translucentVertices() {
        return translucentVertices;
    }

    MultiDrawChunkMesh shadowMesh() {
        return shadowMesh;
    }

    long solidHash() {
        return solidHash;
    }

    long translucentHash() {
        return translucentHash;
    }

    boolean containsTileEntities() {
        return containsTileEntities;
    }

    static final class Builder {
        static final long HASH_OFFSET = 0xcbf29ce484222325L;
        static final long HASH_PRIME = 0x100000001b3L;

        private int nonAirBlocks;
        private int solidCandidates;
        private int translucentCandidates;
        private int otherCandidates;
        /**
         * Seed for the FNV-1a chain. An empty pass leaves the hash at this value, not zero.
         */
        private long candidateHash = HASH_OFFSET;
        private VertexData solidData;
        private VertexData translucentData;
        private boolean renderedSolid;
        private boolean renderedTranslucent;
        private boolean meshComplete;
        private boolean retainMesh;
        private boolean containsTileEntities;

        /**
         * A blockId of zero or below is treated as air and skipped entirely: it is neither counted
         * nor hashed. Render pass 0 counts as solid, 1 as translucent, and any other value as
         * other.
         */
        void record(int localIndex, int blockId, int renderPass) {
            if (blockId <= 0) {
                return;
            }
            ++nonAirBlocks;
            if (renderPass == 0) {
                ++solidCandidates;
            } else if (renderPass == 1) {
                ++translucentCandidates;
            } else {
                ++otherCandidates;
            }
            // Index, id and pass are mixed in that order for every block. The same blocks at
            // different indices, or recorded in a different order, therefore give a different
            // hash.
            candidateHash = mix(candidateHash, localIndex);
            candidateHash = mix(candidateHash, blockId);
            candidateHash = mix(candidateHash, renderPass);
        }

        /**
         * Overwrites any earlier mesh state. A null mesh clears both vertex buffers and both
         * rendered flags and leaves meshComplete false.
         */
        void recordMesh(MultiDrawChunkMesh mesh, boolean retainMesh) {
            this.solidData = mesh == null ? null : mesh.solidData;
            this.translucentData = mesh == null ? null : mesh.translucentData;
            this.renderedSolid = mesh != null && mesh.hasRenderedSolidBlock;
            this.renderedTranslucent = mesh != null && mesh.hasRenderedTranslucentBlock;
            this.meshComplete = mesh != null;
            this.retainMesh = retainMesh;
        }

        void recordSnapshot(MultiDrawWorldSnapshot snapshot) {
            // A null snapshot counts as having no tile entities.
            this.containsTileEntities = snapshot != null && snapshot.containsTileEntities();
        }

        /**
         * Nothing is reset here, so calling build twice repeats the same totals. Missing vertex
         * data yields a count of 0 and, through MultiDrawVertexData.hash, a hash of 0.
         */
        MultiDrawMeshPrepResult build(long generation, long workerNanos, boolean complete) {
            MultiDrawChunkMesh retainedMesh = null;
            // The retained mesh is built from the recorded VertexData references, with an empty
            // list and false for its last two arguments.
            if (retainMesh && meshComplete) {
                retainedMesh = new MultiDrawChunkMesh(
                    solidData,
                    translucentData,
                    renderedSolid,
                    renderedTranslucent,
                    Collections.emptyList(),
                    false);
            }
            return new MultiDrawMeshPrepResult(
                generation,
                nonAirBlocks,
                solidCandidates,
                translucentCandidates,
                otherCandidates,
                candidateHash,
                workerNanos,
                complete,
                solidData == null ? 0 : solidData.vertexCount,
                translucentData == null ? 0 : translucentData.vertexCount,
                MultiDrawVertexData.hash(solidData),
                MultiDrawVertexData.hash(translucentData),
                renderedSolid,
                renderedTranslucent,
                meshComplete,
                retainedMesh,
                containsTileEntities);
        }

        // One FNV-1a step over the unsigned 32-bit value.
        private static long mix(long hash, int value) {
            // Masking keeps a negative int from sign-extending: -1 is mixed in as 0xffffffff
            // rather than as all 64 bits set.
            hash ^= value & 0xffffffffL;
            return hash * HASH_PRIME;
        }
    }
}
