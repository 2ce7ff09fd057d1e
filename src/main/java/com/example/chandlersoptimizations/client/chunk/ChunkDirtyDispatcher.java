/*
 * Holds at most one listener in a volatile static field and forwards each non-null dirty renderer
 * to it. Activating replaces any earlier listener, and deactivating clears the field only if the
 * caller's listener is still the current one.
 */
package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Activation hook that forwards chunk renderer dirty events to the active listener.
 */
public final class ChunkDirtyDispatcher {
    public interface Listener {
        void onRendererDirty(ChunkRenderer renderer);
    }

    private static volatile Listener listener;

    private ChunkDirtyDispatcher() {
    }

    public static void activate(Listener newListener) {
        listener = newListener;
    }

    public static void deactivate(Listener expectedListener) {
        if (listener == expectedListener) {
            listener = null;
        }
    }

    public static void rendererDirty(ChunkRenderer renderer) {
        // The field is read once into a local so that a concurrent deactivate cannot null it
        // between the check and the call.
        Listener activeListener = listener;
        if (activeListener != null && renderer != null) {
            activeListener.onRendererDirty(renderer);
        }
    }
}
