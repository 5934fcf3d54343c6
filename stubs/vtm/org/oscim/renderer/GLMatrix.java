/*
 * Stand-in for VTM's GLMatrix, whose matrix operations are native (the vtm-jni library, which
 * exists for Android devices only). The same public members in plain Java, so that VTM's map and
 * viewport run on this JVM (Robolectric). 4x4 float matrices in OpenGL's column-major order.
 */
package org.oscim.renderer;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLMatrix {

    /**
     * VTM's GLMatrix keeps its 16 floats in native memory from vtm-jni; here they live in this
     * Java array, so nothing needs freeing.
     */
    private final float[] m = new float[16];
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GLMatrix() {
        setIdentity();
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] values) {
        System.arraycopy(m, 0, values, 0, 16);
    }

    public void copy(GLMatrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Projects the point vec[0..2] in place (perspective divide included). */
    public void prj(float[] vec) {
        project(vec, 0, vec, 0, 3);
    }

    public void prj3D(float[] vec, int offset, int length) {
        for (int i = 0; i < length; i++) project(vec, offset + 3 * i, vec, offset + 3 * i, 3);
    }

    public void prj2D(float[] vec, int offset, int length) {
        for (int i = 0; i < length; i++) project(vec, offset + 2 * i, vec, offset + 2 * i, 2);
    }

    public void prj2D(float[] src, int srcOffset, float[] dst, int dstOffset, int length) {
        for (int i = 0; i < length; i++) project(src, srcOffset + 2 * i, dst, dstOffset + 2 * i, 2);
    }

    private void project(float[] src, int s, float[] dst, int d, int size) {
        float x = src[s], y = src[s + 1], z = size == 3 ? src[s + 2] : 0;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        float px = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        float py = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        float pz = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        dst[d] = px;
        dst[d + 1] = py;
        if (size == 3) dst[d + 2] = pz;
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        multiply(m.clone(), rhs.m);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        multiply(lhs.m, m.clone());
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        multiply(lhs.m.clone(), rhs.m.clone());
    }

    private void multiply(float[] a, float[] b) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[col * 4 + k];
                m[col * 4 + row] = sum;
            }
        }
    }

    public void transposeM(GLMatrix other) {
        float[] o = other.m.clone();
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) m[i * 4 + j] = o[j * 4 + i];
    }

    /** A rotation of a degrees about the axis (x, y, z). */
    public void setRotation(float a, float x, float y, float z) {
        android.opengl.Matrix.setRotateM(m, 0, a, x, y, z);
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    /** Scales x and y by scale, then translates by (tx, ty). */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
    }

    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(m);
        buffer.flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int position, float value) {
        m[position] = value;
    }

    /** Moves the depth by delta steps of 1/65536, as polygon offset does. */
    public void addDepthOffset(int delta) {
        m[14] += m[15] * delta / 65536f;
    }

    public void setIdentity() {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    public static void frustumM(float[] matrix, int offset, float left, float right, float bottom, float top, float near, float far) {
        android.opengl.Matrix.frustumM(matrix, offset, left, right, bottom, top, near, far);
    }

    public static boolean invertM(float[] inverse, int inverseOffset, float[] matrix, int offset) {
        return android.opengl.Matrix.invertM(inverse, inverseOffset, matrix, offset);
    }

    public static void lookAt(float[] matrix, int offset, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
                              float centerZ, float upX, float upY, float upZ) {
        android.opengl.Matrix.setLookAtM(matrix, offset, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public static void orthoM(float[] matrix, int offset, float left, float right, float bottom, float top, float near, float far) {
        android.opengl.Matrix.orthoM(matrix, offset, left, right, bottom, top, near, far);
    }
}
