// Stand-in for the phone's MascotCapsule micro3d v3 3D API, written from the game's own
// calls (only the members the game uses). Drawing draws nothing; the math is computed for real.
package com.mascotcapsule.micro3d.v3;

/**
 * 3x4 matrix. m00..m22 (rotation/scale) are fixed point with 4096 = 1.0; m03, m13, m23 are the
 * translation in plain model units. A new AffineTrans is all zeros (callers either call
 * setIdentity, a rotation, set or mul, or fill the entries themselves).
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
    }

    /** Sets this to a rotation about the X axis (angle: 4096 = full turn), no translation. */
    public void rotationX(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        m00 = 4096; m01 = 0; m02 = 0;  m03 = 0;
        m10 = 0;    m11 = c; m12 = -s; m13 = 0;
        m20 = 0;    m21 = s; m22 = c;  m23 = 0;
    }

    /** Sets this to a rotation about the Y axis (angle: 4096 = full turn), no translation. */
    public void rotationY(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        m00 = c;  m01 = 0;    m02 = s; m03 = 0;
        m10 = 0;  m11 = 4096; m12 = 0; m13 = 0;
        m20 = -s; m21 = 0;    m22 = c; m23 = 0;
    }

    /** this = a * b (b is applied first). this may be a or b. */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /** Returns a new vector: this matrix applied to v (rotation part shifted by 12, plus translation). */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(
                dot(m00, m01, m02, v.x, v.y, v.z) + m03,
                dot(m10, m11, m12, v.x, v.y, v.z) + m13,
                dot(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }
}
