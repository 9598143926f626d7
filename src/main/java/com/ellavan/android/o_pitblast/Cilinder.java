/*
 * Draws a gray closed cylinder between two end points with OpenGL ES 1.0 vertex arrays. Each end
 * is a centre vertex plus 18 rim vertices spaced every 20 degrees, 38 vertices in all, and the
 * fixed index table joins them into 18 fan triangles on each cap and 36 side triangles. Vertices
 * and colors are rebuilt on every draw call, while the index table is shared by all calls, so
 * vertices must keep the numbering the table expects.
 */
package com.ellavan.android.o_pitblast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Cilinder {
    private FloatBuffer mVertexBuffer;
    private ByteBuffer  mIndexBuffer;
    private FloatBuffer mColorBuffer;
    /**
     * Vertex 0 is the first end's centre and vertices 1 to 18 are its rim; vertex 19 is the second
     * end's centre and vertices 20 to 37 are its rim. Each side quad between rim points k and k+1
     * is split into two triangles, and the last pair wraps from 18 and 37 back to 1 and 20. The
     * largest index, 37, fits in a byte.
     */
    private byte[] indices = {
            0, 1, 2, //inferior
            0, 2, 3, //inferior
            0, 3, 4, //inferior
            0, 4, 5, //inferior
            0, 5, 6, //inferior
            0, 6, 7, //inferior
            0, 7, 8, //inferior
            0, 8, 9, //inferior
            0, 9, 10, //inferior
            0, 10, 11, //inferior
            0, 11, 12, //inferior
            0, 12, 13, //inferior
            0, 13, 14, //inferior
            0, 14, 15, //inferior
            0, 15, 16, //inferior
            0, 16, 17, //inferior
            0, 17, 18, //inferior
            0, 18, 1, //inferior
            19, 20, 21, //superior
            19, 21, 22, //superior
            19, 22, 23, //superior
            19, 23, 24, //superior
            19, 24, 25, //superior
            19, 25, 26, //superior
            19, 26, 27, //superior
            19, 27, 28, //superior
            19, 28, 29, //superior
            19, 29, 30, //superior
            19, 30, 31, //superior
            19, 31, 32, //superior
            19, 32, 33, //superior
            19, 33, 34, //superior
            19, 34, 35, //superior
            19, 35, 36, //superior
            19, 36, 37, //superior
            19, 37, 20, //superior
            1, 2, 20, // lateral
            20, 2, 21, // lateral
            2, 3, 21,   // lateral
            21, 3, 22,  // lateral
            3, 4, 22,   // lateral
            22, 4, 23,  // lateral
            4, 5, 23,   // lateral
            23, 5, 24,  // lateral
            5, 6, 24,   // lateral
            24, 6, 25,  // lateral
            6, 7, 25,   // lateral
            25, 7, 26,  // lateral
            7, 8, 26,   // lateral
            26, 8, 27,  // lateral
            8, 9, 27,   // lateral
            27, 9, 28,  // lateral
            9, 10, 28,  // lateral
            28, 10, 29, // lateral
            10, 11, 29,  // lateral
            29, 11, 30, // lateral
            11, 12, 30, // lateral
            30, 12, 31, // lateral
            12, 13, 31, // lateral
            31, 13, 32, // lateral
            13, 14, 32,  // lateral
            32, 14, 33, // lateral
            14, 15, 33,  // lateral
            33, 15, 34, // lateral
            15, 16, 34,  // lateral
            34, 16, 35, // lateral
            16, 17, 35,  // lateral
            35, 17, 36, // lateral
            17, 18, 36,  // lateral
            36, 18, 37, // lateral
            18, 1, 37,  // lateral
            37, 1, 20, // lateral

    };

    /**
     * Arguments arrive as x, z, y for each end, but vertices are stored as x, y, z, so the third
     * and second arguments of each end become the second and third vertex components. Both rims
     * lie in planes where the second component is constant, whatever direction separates the two
     * ends.
     */
    public void draw(GL10 gl, Float x2, Float z2, Float y2, Float x, Float z, Float y, Float radius){

        ArrayList<Float> vert = new ArrayList<Float>();
        ArrayList<Integer> ind = new ArrayList<Integer>();
        ArrayList<Float> colo = new ArrayList<Float>();

        /*  Setting the vertices list with the x, y and z coordinates
            Here we add the origin points to the vector */
        vert.add(x);
        vert.add(y);
        vert.add(z);
        for(int i = 0; i<18; i++) {
            // Step i sits at i times 20 degrees: i = 0 gives (x+radius, y, z), i = 9 gives
            // (x-radius, y, z), and the 18 steps close the circle at 360 degrees.
            vert.add(x + radius * (float) Math.cos((i*20f/180)*Math.PI));
            vert.add(y);
            vert.add(z + radius * (float) Math.sin((i*20f/180)*Math.PI));
        }
        vert.add(x2);
        vert.add(y2);
        vert.add(z2);
        for(int i = 0; i<18; i++) {
            vert.add(x2 + radius * (float) Math.cos((i*20.0/180)*Math.PI));
            vert.add(y2);
            vert.add(z2 + radius * (float) Math.sin((i*20.0/180)*Math.PI));
        }

        // One opaque dark gray RGBA value per vertex; 38 vertices times 4 gives 152 floats.
        for(int i = 0; i<38; i++) {
            colo.add(0.2f);
            colo.add(0.2f);
            colo.add(0.2f);
            colo.add(1f);
        }

        // Copied into a primitive array because FloatBuffer.put takes a float[] and not a list of
        // boxed values.
        float[] vertices2 = new float[vert.size()];
        for(int i=0; i<vert.size(); i++){
            vertices2[i] = vert.get(i);
        }

        int[] indices2 = new int[ind.size()];
        for(int i=0; i<ind.size(); i++){
            indices2[i] = ind.get(i);
        }

        float[] colors = new float[colo.size()];
        for(int i=0; i<colo.size(); i++){
            colors[i] = colo.get(i);
        }

        // Float buffer for our vertices
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices2.length*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = byteBuffer.asFloatBuffer();
        mVertexBuffer.put(vertices2);
        mVertexBuffer.position(0);

        // Float buffer for our colors
        byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mColorBuffer = byteBuffer.asFloatBuffer();
        mColorBuffer.put(colors);
        mColorBuffer.position(0);

        // Byte buffer for the indices
        mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
        // The shared table is copied on every call, and its 216 entries, 72 triangles, are the
        // count drawn below.
        mIndexBuffer.put(indices);
        mIndexBuffer.position(0);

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
        // Client states are disabled again so that later draws by other code do not pick up these
        // arrays.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
