/*
 * Draws a small black cube centred on a given point with OpenGL ES 1.0 vertex arrays. Each call
 * rebuilds its vertex, color and index buffers and issues one indexed draw of twelve triangles.
 */
package com.ellavan.android.o_pitblast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Boretrack {
    private FloatBuffer mVertexBuffer;
    private ByteBuffer  mIndexBuffer;
    private FloatBuffer mColorBuffer;
    Random generator = new Random();
    private ArrayList<Float> coordinates = new ArrayList<Float>();
    private ArrayList<Integer> indexes = new ArrayList<Integer>();
    private ArrayList<Float> colorArray = new ArrayList<Float>();

    /**
     * The cube spans 0.05 on either side of the point on every axis; for x = 1 it covers 0.95 to
     * 1.05.
     */
    public void draw(GL10 gl, float x, float y, float z){
        float one;
        one = 0.05f;

        // Corners p0 to p3 form the face at z-one, and p4 to p7 form the face at z+one.
        float[] vertices = new float[] { // Vertices according to faces
                x-one, y-one, z-one, //p0
                x+one, y-one, z-one, //p1
                x+one, y+one, z-one, //p2
                x-one, y+one, z-one, //p3

                x-one, y-one, z+one, //p4
                x+one, y-one, z+one, //p5
                x+one, y+one, z+one, //p6
                x-one, y+one, z+one  //p7
        };

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length*4);
        // Native order is needed because OpenGL reads the direct buffer as raw floats.
        byteBuffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = byteBuffer.asFloatBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);

        float colors[] = new float[]{
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 0, 1,

        };

        byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mColorBuffer = byteBuffer.asFloatBuffer();
        mColorBuffer.put(colors);
        mColorBuffer.position(0);

        // Indices of each vertices (points)
        byte indices[] = new byte[]{
                0, 4, 5,    0, 5, 1,
                1, 5, 6,    1, 6, 2,
                2, 6, 7,    2, 7, 3,
                3, 7, 4,    3, 4, 0,
                4, 7, 6,    4, 6, 5,
                3, 0, 1,    3, 1, 2

        };

        // Index buffer
        mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
        // Byte indices need no byte order; the 36 values make two triangles for each of the six
        // faces.
        mIndexBuffer.put(indices);
        mIndexBuffer.position(0);

        // Clockwise triangles count as front faces from here on, and this setting stays in the GL
        // state after the call returns.
        gl.glFrontFace(GL10.GL_CW);

        // Point to our vertex buffer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);

        // Enable vertex buffer
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // Draw triangles
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

        // Disable buffers (vertex and color)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Both arrays are switched off again so that later draws by other code do not read them.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
