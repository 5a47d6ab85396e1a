// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

/**
 * The constructor ignores its data here, unlike the real micro3d Figure, which parses model data
 * from the array.
 */
public class Figure {
    private Texture texture;

    /** data may be null or empty (missing resource); nothing is decoded. */
    public Figure(byte[] data) {
    }

    public void setTexture(Texture t) {
        texture = t;
    }
}
