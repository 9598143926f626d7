/*
 * Reads the hole description passed as a JSON string in the launching intent's "hole" extra, then
 * shows a full-screen GLSurfaceView whose renderer draws that hole. The parsed holeObject is read
 * by OpenGLRenderer's constructor, so it must be set before the renderer is built.
 */
package com.ellavan.android.o_pitblast;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGL extends AppCompatActivity {

    String holeInfo;
    JSONObject holeObject;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // recupera o intent que ativou a activity
        Intent intent = getIntent();
        // verifica se o intent e o valor hole existe
        if (intent != null && intent.hasExtra("hole"))
        { //caso ambas a condições forem verdadeiras guarda os dados do jason do furo
            // When the intent has no "hole" extra, or the string fails to parse, holeObject stays
            // null.
            holeInfo = intent.getStringExtra("hole");
            try {
                holeObject = new JSONObject(holeInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // eliminar titulo e informacoes da status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView adds content, which is why these
        // calls come first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        GLSurfaceView view = new GLSurfaceView(this);
        view.getWidth();
        view.setRenderer(new OpenGLRenderer(this));

        setContentView(view);

    }

}
