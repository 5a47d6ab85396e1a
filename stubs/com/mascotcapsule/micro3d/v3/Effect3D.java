// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private int shading;
    private boolean semiTransparent;
    private Texture sphereTexture;

    public Effect3D() {
        this(null, 0, false, null);
    }

    /** light may be null; sphereTexture may be null. */
    public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereTexture) {
        this.light = light;
        this.shading = shading;
        this.semiTransparent = semiTransparent;
        this.sphereTexture = sphereTexture;
    }

    public Light getLight() {
        return light;
    }
}
