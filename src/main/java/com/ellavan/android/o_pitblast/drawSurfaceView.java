/*
 * Renders hole records from a JSON array as coloured rings, with optional labels, crest and toe
 * polylines, a colour legend and a rotating north arrow, directly onto the surface of a
 * SurfaceView. The constructor converts the JSON into float arrays and bounds. onDraw places each
 * point at (value - min) / 100 * screenScale and then maps it through drawMatrix, which is fitted
 * to the data on the first frame and later changed by the gesture handlers. onTouchEvent feeds a
 * ScaleGestureDetector for zoom, a GestureDetector for panning and taps, and its own two-finger
 * rotation code; all three edit drawMatrix in place and request a redraw. Two quick taps on a hole
 * start BoreholeInfo for that index, while two on empty ground invert drawMatrix back to data
 * coordinates and open a dialog to add a hole there. The hosting Context must be a BoreholesList,
 * since the constructor, the dialog and both activity launches cast to it.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class drawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    //variables
    float[][] holePositions;
    /**
     * Text drawn beside each hole, parallel to holePositions; calculatePoints uses the La value
     * when labels is on and La is non-empty, otherwise Nu.
     */
    String[] holeLabels;
    /**
     * Crest and toe vertices, read once in the constructor with Y negated like the hole positions;
     * onDraw joins consecutive vertices into an open line.
     */
    float[][] crestPoints;
    float[][] toePoints;

    /**
     * Bounds over the hole positions only, X as given and Y as an absolute value; crest and toe
     * points do not widen them, so those lines can fall outside the first fit.
     */
    double minX;
    double minY;
    double maxX;
    double maxY;

    /**
     * Scale used to fit the holes to the screen, computed once while drawMatrix is still null.
     */
    double zoomFactor;
    /**
     * Canvas side that turns data units into pixels before drawMatrix: the width when the holes
     * span more in X than in Y, else the height. screenScale_h is the other side and caps zooming
     * in.
     */
    int screenScale;
    int screenScale_h;

    /**
     * View transform (fit, pan, zoom and rotation) from pre-transform drawing coordinates to
     * surface pixels; it stays null until the first frame that obtains a canvas builds it.
     */
    public Matrix drawMatrix;
    /**
     * A separate copy of the fitted transform taken when drawMatrix is first built; gestures
     * change only drawMatrix.
     */
    public Matrix startMatrix;

    Paint paint = new Paint();
    Paint paintCrest = new Paint();
    Paint paintToe = new Paint();
    Paint paintB = new Paint();

    /**
     * Hole records held by reference as passed to the constructor; Nu, PX, PY, La and the flags
     * Ch, ChC, ChG, WCP and El are read from each entry as strings.
     */
    public JSONArray internalData;

    /**
     * Display switches read on every onDraw, so a change shows after the next invalidate().
     */
    public boolean showColors;
    public boolean showCrest;
    public boolean showToe;
    public boolean showNumbers;
    public boolean showLegend;
    public boolean showNorth;
    boolean labels;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;
    /**
     * Pivot for two-finger rotation, set to the midpoint of the first two pointers when the second
     * finger touches down and kept for the rest of that gesture.
     */
    float midPointX;
    float midPointY;
    /**
     * Focus of the previous scale event, so each onScale step can also pan by how far the pinch
     * centre moved.
     */
    float lastFocusX;
    float lastFocusY;
    private Context activityContext;

    float mScalefactorSum;
    float maxScale;
    /**
     * Mapped size of the reference radius screenScale / 75 under the fitted matrix; zooming out
     * stops once the current mapped size reaches it, so the view does not shrink below the first
     * fit.
     */
    float minScale;

    float[] v1 = new float[2];
    float[] v2 = new float[2];

    /**
     * Total user rotation in degrees; labels are counter-rotated by it to stay upright and the
     * north arrow is rotated by it to turn with the map.
     */
    public float absoluteAngle;

    Vibrator vb;

    double newAngle = 0;
    /**
     * Angle of the vector from pointer 0 to pointer 1 at the last handled event, so each move
     * rotates only by the change since then.
     */
    double oldAngle = 0;

    Path crest = new Path();
    Path toe = new Path();

    Bitmap bitty = BitmapFactory.decodeResource(this.getResources(), R.drawable.north_arrow);

    Matrix identityMatrix = new Matrix();
    Matrix transformation = new Matrix();
    Bitmap s_bitty;

    /**
     * Stays true for 200 ms after a touch down; a down while it is true is handled as the second
     * of two quick taps.
     */
    boolean tappedOnce;

    /**
     * onDraw locks and posts this holder's canvas itself instead of drawing on the canvas it is
     * given.
     */
    private SurfaceHolder sh = this.getHolder();

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * sectionJson must hold Crest and Toe as strings that parse as JSON arrays of objects with X
     * and Y strings. A JSONException there is printed and the constructor still goes on to load
     * the holes.
     */
    public drawSurfaceView(Context context, JSONObject sectionJson, JSONArray arrayJson, boolean Llabels) {
        super(context);
        // Registers for surface callbacks so surfaceCreated can trigger the first real draw.
        sh.addCallback(this);

        labels = Llabels;

        // Anti-aliasing is only switched on for fewer than 100 holes; with 100 or more the plain
        // paints from the field initializers are kept.
        if (arrayJson.length() < 100) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintCrest = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintToe = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        paint.setStyle(Paint.Style.FILL);
        paintCrest.setStyle(Paint.Style.STROKE);
        paintToe.setStyle(Paint.Style.STROKE);
        paintB.setColor(Color.BLACK);

        //gesture detection
        mGestureDetector = new GestureDetector(context, new OnGestureListener());

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        activityContext = context;

        //vibrator for touch feedback
        vb = (Vibrator) ((BoreholesList) context).getSystemService(Context.VIBRATOR_SERVICE);

        //loading data from section to this local variable
        internalData = arrayJson;

        //reading from JSON
        try {
            JSONArray crest = new JSONArray(sectionJson.getString("Crest"));
            JSONArray toe = new JSONArray(sectionJson.getString("Toe"));

            crestPoints = new float[crest.length()][2];
            toePoints = new float[toe.length()][2];

            for (int j = 0; j < crest.length(); j++) {
                crestPoints[j][0] = Float.parseFloat(crest.getJSONObject(j).getString("X"));
                // Y is negated so larger data Y appears higher on screen, where canvas Y grows
                // downward; hole positions use the same convention.
                crestPoints[j][1] = -Float.parseFloat(crest.getJSONObject(j).getString("Y"));
            }

            for (int j = 0; j < toe.length(); j++) {
                toePoints[j][0] = Float.parseFloat(toe.getJSONObject(j).getString("X"));
                toePoints[j][1] = -Float.parseFloat(toe.getJSONObject(j).getString("Y"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        calculatePoints();

        // SurfaceView skips onDraw by default; this lets invalidate() reach onDraw.
        this.setWillNotDraw(false);
    }

    /**
     * Both detectors see every event first, so pinch zoom, panning and taps run alongside the
     * rotation handled here; returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        float[][] p = new float[2][2];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:

                if (event.getPointerCount() == 2) {
                    p[0][0] = event.getX(0);
                    p[0][1] = event.getY(0);
                    p[1][0] = event.getX(1);
                    p[1][1] = event.getY(1);

                    v1[0] = p[1][0] - p[0][0];
                    v1[1] = p[1][1] - p[0][1];

                    // Example: if the fingers' vector was at 30 degrees and now sits at 45, the
                    // map turns 15 degrees about the stored midpoint. When atan2 wraps from 179 to
                    // -179 the step is -358 degrees, which turns the map the same as +2.
                    newAngle = Math.toDegrees(Math.atan2(v1[1], v1[0]));

                    Matrix rotation = new Matrix();

                    rotation.postRotate((float) newAngle - (float) oldAngle, midPointX, midPointY);

                    absoluteAngle += (float) newAngle - (float) oldAngle;

                    drawMatrix.postConcat(rotation);

                    oldAngle = newAngle;

                    invalidate();
                }
                break;
            // Only pointers 0 and 1 are used, also when a third finger lands; resetting the
            // baseline here keeps the first move from jumping by the fingers' starting angle.
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerCount = event.getPointerCount();
                p[0][0] = event.getX(0);
                p[0][1] = event.getY(0);
                p[1][0] = event.getX(1);
                p[1][1] = event.getY(1);

                midPointX = (p[0][0] + p[1][0]) / 2;
                midPointY = (p[0][1] + p[1][1]) / 2;

                v1[0] = p[1][0] - p[0][0];
                v1[1] = p[1][1] - p[0][1];

                oldAngle = Math.toDegrees(Math.atan2(v1[1], v1[0]));
                break;
        }

        return true;
    }

    /**
     * Draws the whole frame onto the holder's locked canvas: first a data layer under drawMatrix
     * (holes, labels, toe, crest), then a screen layer (legend, north arrow), then posts it.
     */
    @Override
    public void onDraw(Canvas screen) {

        //re-calculate points from data
        if (this.holePositions.length < internalData.length()) {
            calculatePoints();
        }
        Canvas myCanvas = null;

        //get canvas to draw on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myCanvas = sh.lockHardwareCanvas();
        } else {
            myCanvas = sh.lockCanvas();
        }
        // no surface yet: surfaceCreated draws again once it exists
        if (myCanvas == null) {
            return;
        }

        // The restore after the crest returns to this saved, untransformed state for the legend
        // and arrow.
        myCanvas.save();

        myCanvas.drawColor(Color.WHITE);

        //checking screen scale
        screenScale = (maxX - minX > maxY - minY) ? myCanvas.getWidth() : myCanvas.getHeight();
        screenScale_h = (maxX - minX > maxY - minY) ? myCanvas.getHeight() : myCanvas.getWidth();

        if (drawMatrix == null) {
            double varX = (maxX - minX)/2;
            double varY = (maxY - minY)/2;

            double scaleValX = (double) screenScale * varX /(double)100;
            double scaleValY = (double) screenScale * varY /(double)100;
            double scaleValue = (scaleValX > scaleValY)? scaleValX: scaleValY;

            Log.d("Scale Values", scaleValue + " " + scaleValX + " " + scaleValY);

            Log.d("MedX Screen", String.valueOf(2*scaleValX));
            Log.d("ScreenScale", String.valueOf(screenScale / 100));

            // The zoom makes the larger half-extent fill half of screenScale, then backs off to
            // 80% to leave a margin. For example, a larger half-extent of 200 units with
            // screenScale 1000 gives scaleValue 2000 and zoomFactor 1000 / 4000 * 0.8 = 0.2. One
            // hole or none has no extent to fit, and keeps the plain scale.
            zoomFactor = scaleValue > 0 ? (double)screenScale / (2*scaleValue) : 1;
            zoomFactor = zoomFactor*0.8;
            mScalefactorSum += zoomFactor;

            Log.d("Zoom Factor", String.valueOf(zoomFactor));

            // With positive Y values the data centre lies at (scaleValX, -scaleValY) in
            // pre-transform coordinates; the scale keeps that point fixed and the translate moves
            // it to the canvas centre.
            myCanvas.translate(-(float)scaleValX + myCanvas.getWidth() / 2, (float)scaleValY + myCanvas.getHeight() / 2);

            myCanvas.scale((float)zoomFactor, (float)zoomFactor, (float)scaleValX, -(float)scaleValY);

            // Canvas.getMatrix returns a copy, so drawMatrix and startMatrix are independent and
            // gesture edits leave startMatrix as fitted.
            drawMatrix = myCanvas.getMatrix();
            startMatrix = myCanvas.getMatrix();

            minScale = drawMatrix.mapRadius(screenScale / 75);
        }

        // Integer divisions: with screenScale 1080 the ring radius is 9 and the stroke width 1;
        // below 700 the width becomes 0, which Paint draws as a hairline.
        float pointerRadius = screenScale / 120;
        float pointerWidth = screenScale / 700;

        paint.setStrokeWidth(pointerWidth);
        paintCrest.setStrokeWidth(pointerWidth);
        paintToe.setStrokeWidth(pointerWidth / 2);
        // Text size and alignment are set every frame because the legend further down changes them
        // on paintB.
        paintB.setTextSize(screenScale / 150);
        paintB.setTextAlign(Paint.Align.CENTER);

        crest.rewind();
        toe.rewind();

        //set matrix
        myCanvas.setMatrix(drawMatrix);


        for (int i = 0; i < internalData.length(); i++) {
            try {
                JSONObject hole = internalData.getJSONObject(i);

                if (!showColors) {
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius, paint);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    // currentLevel moves each optional inner ring inward by half a stroke width.
                    // Example with radius 9 and width 1: ChC draws at 8.5, ChG at 8, and WCP at
                    // 7.5 when both earlier flags are set or at 8.5 when neither is.
                    int currentLevel = 1;
                    // Outer ring is red when Ch is "0" and green for any other value; the legend
                    // draws the same two colours beside its unverified and verified strings.
                    if (hole.getString("Ch").equals("0")) {
                        paint.setColor(Color.parseColor("#e50000"));
                        myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius, paint);

                    } else {
                        paint.setColor(Color.parseColor("#6ac259"));
                        myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius, paint);
                    }

                    if (hole.getString("ChC").equals("1")) {
                        paint.setColor(Color.parseColor("#ff9c00"));
                        myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius - (pointerWidth * currentLevel / 2), paint);
                        currentLevel++;
                    }
                    if (hole.getString("ChG").equals("1")) {
                        paint.setColor(Color.parseColor("#6900d5"));
                        myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius - (pointerWidth * currentLevel / 2), paint);
                        currentLevel++;
                    }

                    if (hole.getString("WCP").equals("1")) {
                        paint.setColor(Color.parseColor("#0c93c8"));
                        myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius - (pointerWidth * currentLevel / 2), paint);
                    }
                }
                if (showNumbers) {
                    paintB.setColor(Color.BLACK);
                    // Turns the label by -absoluteAngle about the hole centre so it stays upright
                    // while the map rotates; restore puts drawMatrix back for the next hole.
                    myCanvas.save();
                    myCanvas.rotate(-absoluteAngle, (float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale);
                    // The Y offset works out to 0.3 * pointerRadius below the centre:
                    // -pointerRadius / (-screenScale / 30) is 30 * pointerRadius / screenScale,
                    // and the following * screenScale / 100 makes it 0.3 * pointerRadius, 2.7 for
                    // a radius of 9.
                    myCanvas.drawText(holeLabels[i], (float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY - pointerRadius / (-screenScale / (float) 30)) / (float) 100) * (float) screenScale, paintB);
                    myCanvas.restore();
                }

                // El draws a translucent white disc half a stroke wider than the ring, after the
                // rings and label, so it fades both. setAlpha must follow setColor because
                // setColor replaces the alpha, and the next hole's setColor makes the paint opaque
                // again.
                if (hole.getString("El").equals("1")) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(200);
                    myCanvas.drawCircle((float) ((holePositions[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((holePositions[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerRadius + (pointerWidth / 2), paint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        paintCrest.setStyle(Paint.Style.STROKE);

        //draw toe
        if (showToe) {
            // Toe points are joined in array order as an open line, with the last point not linked
            // back to the first; the vertex dots use paintCrest in FILL.
            for (int i = 0; i < toePoints.length; i++) {
                if (i > 0) {
                    myCanvas.drawLine(((toePoints[i - 1][0] - (float) minX) / (float) 100) * (float) screenScale, ((toePoints[i - 1][1] + (float) minY) / (float) 100) * (float) screenScale, ((toePoints[i][0] - (float) minX) / (float) 100) * (float) screenScale, ((toePoints[i][1] + (float) minY) / (float) 100) * (float) screenScale, paintToe);
                }
            }

            paintCrest.setStyle(Paint.Style.FILL);

            for (int i = 0; i < toePoints.length; i++) {
                myCanvas.drawCircle((float) ((toePoints[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((toePoints[i][1] + (float) minY) / (float) 100) * (float) screenScale, pointerWidth / 4, paintCrest);
            }
        }


        if (showCrest) {
            // Needed because the toe block above leaves paintCrest in FILL.
            paintCrest.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < crestPoints.length; i++) {
                if (i > 0) {
                    myCanvas.drawLine(((crestPoints[i - 1][0] - (float) minX) / (float) 100) * (float) screenScale, ((crestPoints[i - 1][1] + (float) minY) / (float) 100) * (float) screenScale, ((crestPoints[i][0] - (float) minX) / (float) 100) * (float) screenScale, ((crestPoints[i][1] + (float) minY) / (float) 100) * (float) screenScale, paintCrest);
                }
            }

            paintCrest.setStyle(Paint.Style.FILL);

            for (int i = 0; i < crestPoints.length; i++) {
                myCanvas.drawCircle((float) ((crestPoints[i][0] - (float) minX) / (float) 100) * (float) screenScale, (float) ((crestPoints[i][1] + (float) minY) / (float) 100) * (float) screenScale, (pointerWidth / 2), paintCrest);
            }
        }
        // Undoes drawMatrix, so the legend and north arrow stay fixed on screen whatever the pan,
        // zoom or rotation.
        myCanvas.restore();

        // Legend layout is in fractions of the canvas: a translucent black band over the bottom
        // tenth, two rows at height/14 and height/28 above the bottom, and three columns of dots
        // at width/30, width/3.2 and width/1.435 with text just to their right.
        if (showLegend && showColors) {
            paintB.setColor(Color.BLACK);
            paintB.setStyle(Paint.Style.FILL);
            paintB.setAlpha(100);
            myCanvas.drawRect(0, myCanvas.getHeight() - myCanvas.getHeight() / 10, myCanvas.getWidth(), myCanvas.getHeight(), paintB);

            paintB.setColor(Color.WHITE);
            paintB.setTextAlign(Paint.Align.LEFT);
            paintB.setTextSize(myCanvas.getWidth() / 30);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#e50000"));
            myCanvas.drawCircle(myCanvas.getWidth() / 30, myCanvas.getHeight() - myCanvas.getHeight() / 14, myCanvas.getWidth() / 100, paint);
            myCanvas.drawText(activityContext.getResources().getString(R.string.legend_unverified), myCanvas.getWidth() / 18, myCanvas.getHeight() - myCanvas.getHeight() / 16, paintB);

            paint.setColor(Color.parseColor("#6ac259"));
            myCanvas.drawCircle(myCanvas.getWidth() / 30, myCanvas.getHeight() - myCanvas.getHeight() / 28, myCanvas.getWidth() / 100, paint);
            myCanvas.drawText(activityContext.getResources().getString(R.string.legend_verified), myCanvas.getWidth() / 18, myCanvas.getHeight() - myCanvas.getHeight() / 35, paintB);

            paint.setColor(Color.parseColor("#ff9c00"));
            myCanvas.drawCircle((float) myCanvas.getWidth() / (float) 3.2, myCanvas.getHeight() - myCanvas.getHeight() / 28, myCanvas.getWidth() / 100, paint);
            myCanvas.drawText(activityContext.getResources().getString(R.string.legend_charge_changed), (float) myCanvas.getWidth() / (float) 3, myCanvas.getHeight() - myCanvas.getHeight() / 35, paintB);

            paint.setColor(Color.parseColor("#6900d5"));
            myCanvas.drawCircle((float) myCanvas.getWidth() / (float) 3.2, myCanvas.getHeight() - myCanvas.getHeight() / 14, myCanvas.getWidth() / 100, paint);
            myCanvas.drawText(activityContext.getResources().getString(R.string.legend_geometry_changed), (float) myCanvas.getWidth() / (float) 3, myCanvas.getHeight() - myCanvas.getHeight() / 16, paintB);

            paint.setColor(Color.parseColor("#0c93c8"));
            myCanvas.drawCircle((float) myCanvas.getWidth() / (float) 1.435, myCanvas.getHeight() - myCanvas.getHeight() / 14, myCanvas.getWidth() / 100, paint);
            myCanvas.drawText(activityContext.getResources().getString(R.string.legend_water_presence), (float) myCanvas.getWidth() / (float) 1.4, myCanvas.getHeight() - myCanvas.getHeight() / 16, paintB);

        }

        if (showNorth) {
            float imgWidth = bitty.getWidth();
            float imgHeight = bitty.getHeight();
            // The arrow is scaled to 200 px wide, centred vertically in a 300 px top band, with
            // its right edge at 98% of the canvas width. Example: a 100 x 150 bitmap becomes 200 x
            // 300, so offTop is 0.
            float viewSize = 300;

            float imgScaleW = ((float) 200 / imgWidth);
            float imgDimW = imgWidth * imgScaleW;
            float imgDimH = imgHeight * imgScaleW;
            float offTop = (viewSize - imgDimH) / 2;

            // identityMatrix is never modified, so copying it resets transformation to identity
            // on every frame.
            transformation.set(identityMatrix);  // reset to identity
            transformation.postTranslate(0.98f * (float) myCanvas.getWidth() - imgDimW, offTop);
            // preScale applies the scale before the translation already set, so the bitmap is
            // sized at the origin and then moved; postRotate then turns it about its on-screen
            // centre.
            transformation.preScale(imgScaleW, imgScaleW);
            transformation.postRotate(absoluteAngle, 0.98f * (float) myCanvas.getWidth() - imgDimW + imgDimW / 2, offTop + imgDimH / 2);
            myCanvas.drawBitmap(bitty, transformation, paintB);
        }
        sh.unlockCanvasAndPost(myCanvas);
    }

    /**
     * Fills holePositions and holeLabels from internalData, one row per hole and in the same
     * order. It also tracks minX/maxX over X and minY/maxY over the absolute value of the negated
     * Y. An empty array leaves the bounds at their previous values, which start at zero.
     */
    private void calculatePoints() {
        holePositions = new float[internalData.length()][2];
        holeLabels = new String[internalData.length()];
        try {
            for (int i = 0; i < internalData.length(); i++) {
                holePositions[i][0] = Float.parseFloat(internalData.getJSONObject(i).getString("PX"));
                holePositions[i][1] = -Float.parseFloat(internalData.getJSONObject(i).getString("PY"));
                if (labels && !internalData.getJSONObject(i).getString("La").equals("")) {
                    holeLabels[i] = internalData.getJSONObject(i).getString("La");
                } else {
                    holeLabels[i] = internalData.getJSONObject(i).getString("Nu");
                }
                // The first hole seeds all four bounds, so values from an earlier pattern don't
                // carry into a new one.
                if (i == 0) {
                    minX = holePositions[i][0];
                    minY = Math.abs(holePositions[i][1]);
                    maxX = holePositions[i][0];
                    maxY = Math.abs(holePositions[i][1]);
                }
                if (maxX < holePositions[i][0]) {
                    maxX = holePositions[i][0];
                }
                if (maxY < Math.abs(holePositions[i][1])) {
                    maxY = Math.abs(holePositions[i][1]);
                }
                if (minX > holePositions[i][0]) {
                    minX = holePositions[i][0];
                }
                if (minY > Math.abs(holePositions[i][1])) {
                    minY = Math.abs(holePositions[i][1]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Arguments are in the view's negated-Y data space, as computed in onDown; PY is negated back
     * before it is passed on. The dialog is prefilled with the largest Nu plus one and can only be
     * closed by its buttons.
     */
    public void addHole(float realPtx_x, float realPtx_y) {
        int nuBorehole = getlastNU() + 1;

        //display dialog to insert data
        final View alertLayout = ((BoreholesList) activityContext).getLayoutInflater().inflate(R.layout.dialog_new_borehole, null);
        final EditText boreholenumber = (EditText) alertLayout.findViewById(R.id.et_borehole_nu);
        final EditText boreholeLabel = (EditText) alertLayout.findViewById(R.id.et_borehole_label);

        // suggest the next free number
        boreholenumber.setText(String.valueOf(nuBorehole));

        // building the alert dialog
        AlertDialog.Builder alertDialogBuilderUser = new AlertDialog.Builder(activityContext);
        alertDialogBuilderUser.setTitle(getResources().getString(R.string.bh_new_bh));
        alertDialogBuilderUser.setView(alertLayout);
        alertDialogBuilderUser.setCancelable(false);
        alertDialogBuilderUser.setNegativeButton(R.string.dialog_cancel, null);
        // Both buttons get null listeners here; the positive one is replaced in onShow so a failed
        // check leaves the dialog open, while the negative one keeps AlertDialog's default of
        // dismissing.
        alertDialogBuilderUser.setPositiveButton(R.string.dialog_add, null);


        // create alert dialog
        final AlertDialog dialog = alertDialogBuilderUser.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached in onShow.
                Button dialogButton = dialog.getButton(dialog.BUTTON_POSITIVE);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (boreholenumber.getText().toString().equals("")) {
                            Snackbar.make(alertLayout, getResources().getString(R.string.bh_sb_number_empty), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            if (isNumberInUse(Integer.parseInt(boreholenumber.getText().toString()))) {
                                Snackbar.make(alertLayout, getResources().getString(R.string.bh_sb_number_in_use), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {
                                Intent toEditor = new Intent(activityContext, BoreholeInfo.class);
                                // position is internalData.length(), the index the new hole takes
                                // when appended; the number, label and coordinates are passed as
                                // strings.
                                toEditor.putExtra("position", internalData.length());
                                toEditor.putExtra("Nu", boreholenumber.getText().toString());
                                toEditor.putExtra("La", boreholeLabel.getText().toString());
                                toEditor.putExtra("offline", ((BoreholesList) activityContext).offline);
                                toEditor.putExtra("PX", String.valueOf(realPtx_x));
                                toEditor.putExtra("PY", String.valueOf(-realPtx_y));
                                ((BoreholesList) activityContext).startActivity(toEditor);
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        // show alert dialog
        dialog.show();
    }


    /**
     * Largest Nu in internalData, or 0 when the array is empty or no Nu is above zero, so the
     * first suggestion is 1. Entries whose Nu can't be read are skipped.
     */
    int getlastNU() {
        int lastNU = 0;
        for (int o = 0; o < internalData.length(); o++) {
            try {
                int NUA = Integer.parseInt(internalData.getJSONObject(o).getString("Nu"));
                if (NUA > lastNU) {
                    lastNU = NUA;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lastNU;
    }

    /**
     * Compares Nu numerically, so "07" and "7" count as the same number; entries that fail to read
     * are skipped.
     */
    boolean isNumberInUse(int number) {
        for (int i = 0; i < internalData.length(); i++) {
            try {
                int NUA = Integer.parseInt(internalData.getJSONObject(i).getString("Nu"));
                if (NUA == number) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.invalidate();
    }

    /**
     * A size change leaves drawMatrix as it is, so the first-frame fit is not redone.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector gestureDetector) {
            float scaleFactor = gestureDetector.getScaleFactor();

            float currentRadius = drawMatrix.mapRadius(screenScale / 75);

            // allow zooming in up to a limit and zooming out down to the initial scale
            if ((2*currentRadius < 0.7*screenScale_h && gestureDetector.getScaleFactor()>1) || (currentRadius > minScale && gestureDetector.getScaleFactor() < 1)) {
                Matrix focusMatrix = new Matrix();
                {
                    final float scale = gestureDetector.getScaleFactor();
                    final float fx = gestureDetector.getFocusX();
                    final float fy = gestureDetector.getFocusY();
                    // Scales about the focus and then adds the focus movement since the last
                    // event, so a moving pinch also pans. Example: a focus that moved 5 px right
                    // shifts the map 5 px right as well.
                    focusMatrix.postTranslate(-fx, -fy);
                    mScalefactorSum += scale - 1f;
                    focusMatrix.postScale(scale, scale);
                    final float nfx = fx - lastFocusX;
                    final float nfy = fy - lastFocusY;
                    focusMatrix.postTranslate(fx + nfx, fy + nfy);
                    drawMatrix.postConcat(focusMatrix);
                    lastFocusX = fx;
                    lastFocusY = fy;

                    invalidate();
                }

            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeds lastFocus so the first onScale step adds no pan.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d("Action Index", String.valueOf(event.getActionIndex()));
            // Only a down within 200 ms of the previous down acts; a lone down just arms
            // tappedOnce below.
            if (tappedOnce) {
                float[] x = new float[9];
                drawMatrix.getValues(x);
                Log.d("Matrix", drawMatrix.toString());


                //check if borehole exists in the location
                float[] pt = new float[2];
                float ptRange = screenScale / 120;
                // The hit radius is the drawn ring radius after zoom, so the tap area grows and
                // shrinks with the rings.
                float ptRange_t = drawMatrix.mapRadius(ptRange);

                if (holePositions.length > 1) {
                    Log.d("Real Coordinates", holePositions[1][0] + " - " + holePositions[1][1]);
                }
                Log.d("Transform Coordinates", pt[0] + " - " + pt[1] + "-" + ptRange_t);
                Log.d("Pointer Coordinates", event.getX() + " - " + event.getY());

                boolean hole = false;
                // Each hole is placed the way onDraw places it and mapped through drawMatrix; the
                // first hole within range in array order wins, vibrates and opens BoreholeInfo
                // with its index.
                for (int i = 0; i < internalData.length(); i++) {
                    pt[0] = (holePositions[i][0] - (float) minX) / (float) 100 * (float) screenScale;
                    pt[1] = (holePositions[i][1] + (float) minY) / (float) 100 * (float) screenScale;
                    Matrix transformScreen = new Matrix();
                    drawMatrix.mapPoints(pt);
                    if (Math.sqrt(Math.pow(event.getX() - pt[0], 2) + Math.pow(event.getY() - pt[1], 2)) <= ptRange_t) {
                        hole = true;
                        int selectedPos = i;
                        try {
                            String nu = internalData.getJSONObject(i).getString("Nu");
                            vb.vibrate(25);
                            Intent toEditor = new Intent(activityContext, BoreholeInfo.class);
                            toEditor.putExtra("position", selectedPos);
                            toEditor.putExtra("offline", ((BoreholesList) activityContext).offline);
                            ((BoreholesList) activityContext).startActivity(toEditor);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // An empty spot is mapped back through the inverse of drawMatrix and the onDraw
                // placement is undone. Example: screenScale 1000, minX 500, minY 200 and a
                // pre-transform point (250, -100) give (525, -210), which addHole passes on as PY
                // 210.
                if (!hole) {
                    float[] ptx = new float[2];
                    float[] ptx_f = new float[2];
                    ptx[0] = event.getX();
                    ptx[1] = event.getY();
                    Matrix transform = new Matrix();
                    drawMatrix.invert(transform);
                    transform.mapPoints(ptx);
                    ptx_f[0] = (float) ((ptx[0] * (float) 100 / (float) screenScale) + minX);
                    ptx_f[1] = (float) ((ptx[1] * (float) 100 / (float) screenScale) - minY);
                    vb.vibrate(25);
                    addHole(ptx_f[0], ptx_f[1]);
                }
            }
            // Each down re-arms the flag and posts a reset 200 ms later on this thread's Handler,
            // so the next tap must land within 200 ms of the one before it.
            tappedOnce = true;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    tappedOnce = false;
                }
            };
            handler.postDelayed(runnable, 200);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning moves the view opposite to the scroll distance, so the map follows the
            // finger. A pinch pans in the scale listener.
            if (!mScaleDetector.isInProgress()) {
                drawMatrix.postTranslate(-distanceX, -distanceY);
            }
            postInvalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    }
}
