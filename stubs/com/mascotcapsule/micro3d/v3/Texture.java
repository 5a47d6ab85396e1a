// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private final boolean forModel;

    /** data may be null or empty (missing resource); nothing is decoded. */
    public Texture(byte[] data, boolean forModel) {
        // Only the flag is kept, while the real micro3d Texture decodes its image data from the
        // array.
        this.forModel = forModel;
    }
}
