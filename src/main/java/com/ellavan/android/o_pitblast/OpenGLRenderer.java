/*
 * Turns a hole's survey sections into a chain of 3D points and draws them as a rotating model with
 * OpenGL ES 1.0. The constructor reads step, offset and each section's degree and azimuth from the
 * OpenGL activity's holeObject. It adds up one point per section into vector3 and picks a middle
 * point that is used to centre the model. onSurfaceCreated and onSurfaceChanged set up depth
 * testing and the perspective projection. onDrawFrame then draws a cylinder between each pair of
 * consecutive points and advances the rotation angle every frame.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
    private Cube mCube;
    private Cilinder mClilinder;
    private Boretrack mBoretrack;
    private float mCubeRotation;
    private Context activityContext;
    JSONArray dataArray;
    /**
     * step is the length applied to every section; offset, when non-zero, replaces it for the last
     * point only. tetaArray and alphaArray hold degrees.
     */
    private double step, offset, tetaArray[], alphaArray[];
    /**
     * One row per section, holding the accumulated x, y and z; z goes down by each section's
     * cosine part.
     */
    double vector3[][];
    double medX,medY,medZ;
    /**
     * Instancia os Objectos
     */
    public OpenGLRenderer(Context context) {
        mCube = new Cube();
        mClilinder = new Cilinder();
        mBoretrack = new Boretrack();

        activityContext = context;
        //converte a informacao das setoes JSON para um arrayJSON
        try {
            // The context must be the OpenGL activity, and its holeObject must already be parsed.
            // OpenGL.onCreate does this before it builds this renderer.
            dataArray = ((OpenGL)activityContext).holeObject.getJSONArray("data");                       // dados
            step = Double.parseDouble(((OpenGL)activityContext).holeObject.getString("step"));   // step
            offset = Double.parseDouble(((OpenGL)activityContext).holeObject.getString("offset"));// offset
            tetaArray = new double[dataArray.length()]; // array de angulos teta
            alphaArray = new double[dataArray.length()]; // array de angulos alpha
            //le as setoes da comunicaÃ§Ã£o JSON e agrega-as ao array tetaArray e alphaArray
            for(int i = 0; i < dataArray.length();i++){
                // Sections are stored in reverse order, so the last entry of "data" becomes index
                // 0, the first point drawn out from the origin.
                tetaArray[dataArray.length()-1-i] = Double.parseDouble(dataArray.getJSONObject(i).getString("degree"));
                alphaArray[dataArray.length()-1-i] = Double.parseDouble(dataArray.getJSONObject(i).getString("azimuth"));
            }
            vector3 = new double[tetaArray.length][3];

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //DescriÃ§Ã£o do furo
        for(int i = 0; i < tetaArray.length;i++){

            double[][] r = new double[2][2];    //Matriz de RotaÃ§Ã£o
            double[] p1 = new double[2];        //Vector de coordenadas da Profundida
            double[] p2 = new double[2];          //Vector de coordenadas em 3D

            //Converte o Angulo de graus para Radianos
            double tetaRad = Math.toRadians(tetaArray[i]);
            double alphaRad = Math.toRadians(alphaArray[i]);
            double P1y, P1z;


            // The last point uses offset instead of step when offset is non-zero; with offset 0,
            // every section uses step.
            if(i == tetaArray.length-1 && offset != 0){
                P1y = offset * Math.sin(tetaRad);
                P1z = offset * Math.cos(tetaRad);
            }
            else{
                // The section length L splits into a horizontal part P1y = L·sin(teta) and a
                // vertical part P1z = L·cos(teta); step 10 with teta 30 gives P1y 5 and P1z about
                // 8.66.
                P1y = step * Math.sin(tetaRad);
                P1z = step * Math.cos(tetaRad);
            }
            // Rotation by -alpha. Applied to (0, P1y) below, it yields (P1y·sin(alpha),
            // P1y·cos(alpha)), so azimuth 0 points along +y and azimuth 90 along +x.
            r[0][0] = Math.cos(-alphaRad);  //RotaÃ§Ã£o
            r[0][1] = -Math.sin(-alphaRad);
            r[1][0] = Math.sin(-alphaRad);
            r[1][1] = Math.cos(-alphaRad);

            p1[0] =  0;
            p1[1] = P1y;

            //multiplica as coordenadas polares pela matriz de rotaÃ§Ã£o
            for (int j = 0; j < r[0].length;j++){
                // 2x2 matrix times vector; with P1y 5 and alpha 90 this gives p2 of about (5, 0).
                p2[j]= ((r[j][0]*p1[0]) + (r[j][1]*p1[1]));
            }

            //como nao existe uma setÃ£o antes do primeiro ponto, este necessita de ser tratado
            //de uma forma diferente
            if(i==0){
                // The first point is measured from the origin, so the example above places it at
                // (5, 0, -8.66).
                vector3[i][0] = p2[0];
                vector3[i][1] = p2[1];
                vector3[i][2] = -P1z;
            }
            else{
                // Each later point adds its own offset to the previous point, so vector3 holds
                // cumulative positions along the hole.
                vector3[i][0] = vector3[i-1][0] + p2[0];
                vector3[i][1] = vector3[i-1][1] + p2[1];
                vector3[i][2] = vector3[i-1][2] - P1z;
            }
        }

        //Procura o valor Max e Min de XYZ
        double valueMaxY = 0, valueMaxZ = 0,valueMaxX = 0,valueMinX = 0,valueMinY = 0,valueMinZ = 0;
        // The extremes start at 0, so the reported range always includes the origin; these values
        // are only logged.
        for (int i = 0; i < vector3.length; i++) {
            if(valueMaxX < vector3[i][0]){
                valueMaxX = vector3[i][0];
            }
            if(valueMaxY < vector3[i][1]){
                valueMaxY = vector3[i][1];
            }
            if(valueMaxZ < vector3[i][2]){
                valueMaxZ = vector3[i][2];
            }
            if(valueMinX > vector3[i][0]){
                valueMinX = vector3[i][0];
            }
            if(valueMinY > vector3[i][1]){
                valueMinY = vector3[i][1];
            }
            if(valueMinZ > vector3[i][2]){
                valueMinZ = vector3[i][2];
            }
        }

        //calcula os pontos medios
        int halfPoint = (int) Math.floor((vector3.length-1)/2.0);
        // halfPoint is the middle row rounded down: 5 points give index 2 and 4 points give index
        // 1. Its coordinates are subtracted from everything drawn, so the model turns around that
        // point rather than around the origin.
        medX = vector3[halfPoint][0];
        medY = vector3[halfPoint][1];
        medZ = vector3[halfPoint][2];

        Log.d("Medium Values",medX+" "+medY+" "+medZ);

        Log.d("Max Values",valueMaxX+" "+valueMaxY+" "+valueMaxZ);
        Log.d("Min  Values",valueMinX+" "+valueMinY+" "+valueMinZ);

    }

    /**
     * O sistema de visualizÃ§Ã£o utilizado Ã© o da tela
     * portanto x Ã© horizontal, y Ã© vertical, y Ã© positivo para cima e z Ã© positivo para fora da tela
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Light grey background; the depth test uses LEQUAL, so nearer surfaces win and equal
        // depths still draw.
        gl.glClearColor(0.8f, 0.8f, 0.8f, 0.5f); // fundo
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_NICEST);
    }

    /**
     * Desenha o furo existente no array
     */
    @Override
    public void onDrawFrame(GL10 gl) {

        // Both buffers are cleared every frame because depth testing is on; without the depth
        // clear, new geometry could be hidden behind the previous frame's depths.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // coloca a matriz identidade como atual
        gl.glLoadIdentity();

        // desloca o modelo em -20 unidades em z
        gl.glTranslatef(0.0f, 0.0f, -20f);

        // roda o modelo
        gl.glRotatef(mCubeRotation, 0.0f, 0.58f, 0.0f);


        // Boretrack receives the z coordinate before y, the reverse of the Cilinder calls, here
        // and in the loop below.
        mBoretrack.draw(gl,0.0f-(float)medX,0.0f-(float)medZ,0.0f-(float)medY);

        for(int i = 0;i< vector3.length;i++) {
            if(i==0) {
                // The first segment runs from the first point back to the centred origin, since
                // there is no earlier point.
                mClilinder.draw(gl, (float) vector3[i][0] - (float) medX, (float) vector3[i][1] - (float) medY, (float) vector3[i][2] - (float) medZ, 0.0f-(float) medX, 0.0f-(float) medY, 0.0f-(float) medZ, 0.01f);

            }
            else {
                // Each later segment joins point i to point i-1, both shifted by the middle point.
                mClilinder.draw(gl, (float) vector3[i][0] - (float) medX, (float) vector3[i][1] - (float) medY, (float) vector3[i][2] - (float) medZ, (float) vector3[i - 1][0] - (float) medX, (float) vector3[i - 1][1] - (float) medY, (float) vector3[i - 1][2] - (float) medZ, 0.01f);
            }

            mBoretrack.draw(gl,(float) vector3[i][0] -(float) medX,(float) vector3[i][2]-(float) medZ,(float) vector3[i][1]-(float) medY);
        }
        // The angle then drops by 0.9 degrees per frame, so the spin speed depends on the frame
        // rate.
        gl.glLoadIdentity();

        // atualiza o angulo
        mCubeRotation -= 0.9f;
    }

    /**
     * Faz toda a parametrizaÃ§Ã£o da visualizaÃ§Ã£o
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {

        //Utilizado para definir a area de descanho (Obtem-se um rectangulo)
        gl.glViewport(0, 0, w, h);

        // Juntamente com o glMatrixMode(GL10.GL_MODELVIEW), estas duas linhas definem a matriz da projecao
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Define a matriz identidade como ativa
        gl.glLoadIdentity();

        // Vertical field of view of 30 degrees, aspect ratio from the surface size, and a depth
        // range of 0.1 to 100, which contains the model placed at -20 in onDrawFrame.
        GLU.gluPerspective(gl, 30.0f, (float)w / (float)h, 0.1f, 100.0f);

        // Selecciona a area total de visualizaÃ§Ã£o
        gl.glViewport(0, 0, w, h);

        // Se tiver selecionado a matriz identidade, selecionando a matrix do modelo permite realizar translaÃ§Ãµes como se a posiÃ§Ã£o
        // de origem fosse no centro do objeto
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Selecciona a matriz identidade
        gl.glLoadIdentity();


    }


}
