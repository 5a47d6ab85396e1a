// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    private Util3D() {
    }

    /** Angle: 4096 = full turn (any int, wraps). Result: fixed point, 4096 = 1.0. */
    public static int sin(int a) {
        return (int) Math.round(Math.sin((a & 4095) * (Math.PI / 2048.0)) * 4096.0);
    }

    /** Angle: 4096 = full turn (any int, wraps). Result: fixed point, 4096 = 1.0. */
    public static int cos(int a) {
        return (int) Math.round(Math.cos((a & 4095) * (Math.PI / 2048.0)) * 4096.0);
    }
}
