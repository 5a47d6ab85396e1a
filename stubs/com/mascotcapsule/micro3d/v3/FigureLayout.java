// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affineTrans;
    private int centerX, centerY;
    private boolean perspective;
    private int near, far, perspectiveWidth, perspectiveHeight;
    private int parallelWidth, parallelHeight;

    public FigureLayout() {
    }

    /** Keeps a reference to the caller's matrix (not a copy). */
    public void setAffineTrans(AffineTrans t) {
        affineTrans = t;
    }

    public void setPerspective(int near, int far, int width, int height) {
        perspective = true;
        this.near = near;
        this.far = far;
        this.perspectiveWidth = width;
        this.perspectiveHeight = height;
    }

    public void setParallelSize(int width, int height) {
        perspective = false;
        parallelWidth = width;
        parallelHeight = height;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }
}
