// Stand-in for the game's interface of the same name; see stubs/ in the README.
package net.minecraft.client.render.camera;

public interface ICamera {
    double getX(float partialTick);

    double getY(float partialTick);

    double getZ(float partialTick);
}
