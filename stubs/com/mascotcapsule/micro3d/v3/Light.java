// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int directionalIntensity;
    private int ambientIntensity;

    /** Intensities are fixed point, 4096 = 1.0. */
    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }

    public void setDirection(Vector3D direction) {
        this.direction = direction;
    }
}
