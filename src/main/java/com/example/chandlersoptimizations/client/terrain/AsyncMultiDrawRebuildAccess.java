/*
 * Declares the mod-prefixed accessors for a rebuild object's async mesh state: a deferral switch,
 * whether a rebuild was deferred or is still pending, and the worker's queue counts, free slots
 * and busy flag.
 */
package com.example.chandlersoptimizations.client.terrain;

public interface AsyncMultiDrawRebuildAccess {
    void chandlersoptimizations$setAsyncMeshDeferralAllowed(boolean allowed);

    boolean chandlersoptimizations$wasAsyncMeshRebuildDeferred();

    boolean chandlersoptimizations$hasPendingAsyncMesh();

    boolean chandlersoptimizations$canScheduleAsyncMesh();

    int chandlersoptimizations$getAsyncMeshPendingBuilds();

    int chandlersoptimizations$getAsyncMeshCompletedBuilds();

    int chandlersoptimizations$getAsyncMeshAvailableSlots();

    boolean chandlersoptimizations$isAsyncMeshWorkerBusy();
}
