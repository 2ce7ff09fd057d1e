// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.enums;

public enum LightLayer {
    Sky,
    Block
}
