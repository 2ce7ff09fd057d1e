// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.world.biome;

public class Biome {
    public static final Biome plains = new Biome();
}
