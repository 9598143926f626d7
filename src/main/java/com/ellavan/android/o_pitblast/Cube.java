package com.ellavan.android.o_pitblast;

/**
 * The cube model of the 3D deviation view; OpenGLRenderer only builds it and draws none.
 */
public class Cube {
}
