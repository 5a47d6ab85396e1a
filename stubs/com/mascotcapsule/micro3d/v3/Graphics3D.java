// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public Graphics3D() {
    }

    /** target is the MIDP javax.microedition.lcdui.Graphics; Object keeps this free of MIDP. */
    public void bind(Object target) {
    }

    public void release(Object target) {
    }

    /**
     * Empty here; in the real micro3d Graphics3D, flush is what writes the queued rendering to the
     * bound target.
     */
    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
