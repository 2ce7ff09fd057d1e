// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.world.type;

public class WorldType {
    /**
     * Brightness for each light level 0..15, from a dim floor up to full.
     */
    public float[] getBrightnessRamp() {
        float[] ramp = new float[16];
        for (int light = 0; light < ramp.length; light++) {
            ramp[light] = 0.05F + 0.95F * light / 15.0F;
        }
        return ramp;
    }
}
