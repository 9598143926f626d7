/*
 * Draws a pannable, zoomable and rotatable map of blast holes with optional toe and crest
 * polylines, and turns double taps into opening an existing hole or creating a new one. Holes are
 * JSON objects with PX, PY, Nu and status flags; they and the toe and crest vertices are read into
 * float arrays, and calculatePoints finds the bounds. Every drawn or hit-tested point goes through
 * one mapping: subtract minX from X, add minY to the negated Y, divide by 100 and multiply by
 * screenScale. The first onDraw stores a fit transform in drawMatrix, and afterwards rotation,
 * pinch zoom and scrolling all post-concatenate onto that shared matrix and invalidate. The
 * hosting context must be a BoreholesList, which supplies the vibrator, the offline flag and
 * startActivity.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.appcompat.app.AlertDialog;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * internalData is kept by reference, so holes appended to that array elsewhere are picked up on
 * the next draw by the length check in onDraw.
 */
public class drawView extends View {
    /**
     * Data of all holes
     */
    JSONArray internalData;
    /**
     * Overlay settings: toe points, crest points, hole numbers, status colors and legend
     */
    boolean showToe, showCrest, showNumbers, showColors, showLegend;
    /**
     * Bounds set by calculatePoints: the X bounds are taken on PX and the Y bounds on the absolute
     * PY, so minX and minY shift every point until the extreme hole sits at the origin.
     */
    double minX, maxX, minY, maxY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCrest = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintToe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintB = new Paint();
    private Context activityContext;
    /**
     * Vector between the two touch pointers
     */
    float[] v1 = new float[2];
    float[] v2 = new float[2];
    /**
     * Scale gesture detector and he scale factor from this detector
     */
    ScaleGestureDetector mScaleDetector;
    float mScalefactorSum;
    /**
     * Pivot points (x,y)
     */
    float midPointX, midPointY;
    /**
     * Initial zoom applied to fit the holes on screen
     */
    double zoomFactor;
    /**
     * screenScale is the number of pixels drawn per 100 map units, taken from the canvas side that
     * matches the wider extent axis; screenScale_h is the other side, used to cap zoom-in.
     */
    int screenScale, screenScale_h;
    /**
     * float list for Getting Hole Coordinates
     */
    float[][] holePositions;
    /**
     * Values of rotation angle in a multitouch
     */
    double newAngle = 0, oldAngle = 0;
    Path crest = new Path();
    Path toe = new Path();
    GestureDetector mGestureDetector;
    /**
     * Vertices in map units with Y negated, kept in the order read, because consecutive entries
     * are joined by lines.
     */
    float[][] crestPoints;
    float[][] toePoints;
    /**
     * Hole numbers from Nu, indexed like holePositions and internalData.
     */
    String[] holeLabels;
    Vibrator vb;
    /**
     * Set by each touch down and cleared 200 ms later, so a second down that finds it set is
     * treated as a double tap.
     */
    boolean tappedOnce;
    /**
     * Pinch focus at the last applied scale step, used to pan by how far the focus has moved since
     * then.
     */
    float lastFocusX;
    float lastFocusY;
    float maxScale;
    /**
     * Mapped radius of a screenScale/75 circle under the initial fit; zooming out stops once this
     * radius is reached.
     */
    float minScale;
    /**
     * Shared map-to-screen transform, null until the first onDraw; every gesture modifies this
     * matrix in place.
     */
    Matrix drawMatrix;
    Matrix startMatrix;
    private SurfaceHolder sh;

    /**
     * Initialize the paintbrush and keep activity context
     *
     * @param context            Where the view is construct
     * @param additionalElements All Crest and Toe points of Slope
     * @param internalData       Holes data
     */


    public drawView(Context context, JSONObject additionalElements, JSONArray internalData) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paintCrest.setStyle(Paint.Style.STROKE);
        paintToe.setStyle(Paint.Style.STROKE);
        paintB.setStyle(Paint.Style.FILL);
        paintB.setColor(Color.BLACK);
        mGestureDetector = new GestureDetector(context, new OnGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        activityContext = context;
        // The cast requires the context to be a BoreholesList; any other context throws
        // ClassCastException here.
        vb = (Vibrator) ((BoreholesList) context).getSystemService(Context.VIBRATOR_SERVICE);
        this.internalData = internalData;
        try {
            // Crest and Toe are JSON arrays stored as strings inside additionalElements, each
            // vertex an object with X and Y strings. Y is negated so that a larger map Y draws
            // higher on a screen whose Y axis points down.
            JSONArray crests = new JSONArray(additionalElements.getString("Crest"));
            JSONArray toes = new JSONArray(additionalElements.getString("Toe"));
            crestPoints = new float[crests.length()][2];
            toePoints = new float[toes.length()][2];
            for (int i = 0; i < crests.length(); i++) {
                crestPoints[i][0] = Float.parseFloat(crests.getJSONObject(i).getString("X"));
                crestPoints[i][1] = -Float.parseFloat(crests.getJSONObject(i).getString("Y"));
            }
            for (int i = 0; i < toes.length(); i++) {
                toePoints[i][0] = Float.parseFloat(toes.getJSONObject(i).getString("X"));
                toePoints[i][1] = -Float.parseFloat(toes.getJSONObject(i).getString("Y"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The bounds must exist before the first onDraw, which reads them to build the fit.
        calculatePoints();
        setWillNotDraw(false);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Handles two-finger rotation; scale and scroll gestures are passed to the detectors
     *
     * @param ev touch event
     * @return always true
     */

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        // The gesture detector also sees every event, which gives the double-tap handling in
        // onDown and one-finger panning in onScroll.
        mGestureDetector.onTouchEvent(ev);
        float[][] coords = new float[2][2];
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 2) {

                    coords[0][0] = ev.getX(0);
                    coords[0][1] = ev.getY(0);
                    coords[1][0] = ev.getX(1);
                    coords[1][1] = ev.getY(1);
                    // Vector between the two pointers
                    v1[0] = coords[1][0] - coords[0][0];
                    v1[1] = coords[1][1] - coords[0][1];
                    // atan2 gives the angle of the pointer line in degrees, from -180 to 180. Only
                    // the change since the last event is applied, so a line moving from 30 to 45
                    // degrees turns the map 15 degrees clockwise. Crossing the ±180 boundary
                    // yields a step near 360 degrees, which is the same turn.
                    newAngle = Math.toDegrees(Math.atan2(v1[1], v1[0]));
                    // Rotate
                    Matrix rm = new Matrix();
                    // The pivot stays at the midpoint captured on ACTION_POINTER_DOWN and does not
                    // follow the fingers. This relies on onDraw having already created drawMatrix.
                    rm.postRotate((float) newAngle - (float) oldAngle, midPointX, midPointY);
                    drawMatrix.postConcat(rm);
                    // Storing the angle makes each event add only its own increment.
                    oldAngle = newAngle;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                coords[0][0] = ev.getX(0);
                coords[0][1] = ev.getY(0);
                coords[1][0] = ev.getX(1);
                coords[1][1] = ev.getY(1);
                // When a second finger lands, the rotation pivot is fixed at the midpoint of
                // pointers 0 and 1 and the starting angle is recorded. The first move therefore
                // rotates from here and not from the angle of an earlier gesture.
                midPointX = (coords[0][0] + coords[1][0]) / 2;
                midPointY = (coords[0][1] + coords[1][1]) / 2;
                v1[0] = coords[1][0] - coords[0][0];
                v1[1] = coords[1][1] - coords[0][1];
                oldAngle = Math.toDegrees(Math.atan2(v1[1], v1[0]));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    /**
     * Draws the holes, toe and crest lines and the legend
     *
     * @param canvas Map and overlay interface visualization
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Only growth of internalData triggers a recompute, so holes appended after construction
        // get positions and labels before the loop below indexes them.
        if (holePositions.length < internalData.length()) {
            calculatePoints();
        }

        // Because the Y bounds are on |PY|, this compares the PX range with the |PY| range to pick
        // which canvas side becomes screenScale.
        if (maxX - minX > maxY - minY) {
            screenScale = canvas.getWidth();
            screenScale_h = canvas.getHeight();
        } else {
            screenScale = canvas.getHeight();
            screenScale_h = canvas.getWidth();
        }
        // The fit is computed once, on the first draw, and later frames reuse drawMatrix, so a
        // change in canvas size does not refit the map.
        if (drawMatrix == null) {
            double MedX = ((maxX - minX) / 2);
            double MedY = ((maxY - minY) / 2);
            double MedXScreen = (MedX / 100) * screenScale;
            double MedYScreen = (MedY / 100) * screenScale;

            double maxMed;

            if (MedXScreen > MedYScreen) {
                maxMed = MedXScreen;
            } else {
                maxMed = MedYScreen;
            }

            Log.d("Scale Values", maxMed + " " + MedXScreen + " " + MedYScreen);
            Log.d("MedX Screen", String.valueOf(MedXScreen * 2));

            Log.d("ScreenScale", String.valueOf(screenScale / 100));

            // Fit zoom: half-extents are turned to pixels with the same /100*screenScale rule used
            // for points, and the larger one decides the zoom. For example, extents of 200 by 100
            // on a screenScale of 1000 give MedXScreen 1000 and zoom 1000/2000 = 0.5, then 0.4
            // after the 0.8 margin. One hole or none has no extent to fit, and keeps the plain
            // scale.
            zoomFactor = maxMed > 0 ? (double) screenScale / (maxMed * 2) : 1;
            zoomFactor = zoomFactor * 0.8;
            mScalefactorSum += zoomFactor;
            Log.d("Zoom Factor", String.valueOf(zoomFactor));

            // With positive PY the mapped holes span x from 0 to 2*MedXScreen and y from
            // -2*MedYScreen to 0. The translation moves the middle of that span, (MedXScreen,
            // -MedYScreen), to the canvas centre. Scaling about that same pivot keeps the map
            // centred.
            canvas.translate(canvas.getWidth() / 2 + (float) -MedXScreen, canvas.getHeight() / 2 + (float) MedYScreen);
            // Apply to the canvas
            canvas.scale((float) zoomFactor, (float) zoomFactor, (float) MedXScreen, (float) -MedYScreen);
            drawMatrix = canvas.getMatrix();
            startMatrix = canvas.getMatrix();
            // screenScale/75 is integer division. Taking this radius under the fit makes the
            // initial view the farthest zoom-out that ScaleListener allows.
            minScale = drawMatrix.mapRadius(screenScale / 75);
        }
        // The sizes use integer division before conversion: a screenScale of 1080 gives circleSize
        // 9, pointWidth 1 and text size 7. A screenScale under 700 gives a pointWidth of 0, which
        // Paint draws as a hairline.
        float circleSize = screenScale / 120;
        float pointWidth = screenScale / 700;
        float pointWidthCenter = pointWidth / 2;
        paint.setStrokeWidth(pointWidth);

        paintCrest.setStrokeWidth(pointWidth);
        paintToe.setStrokeWidth(pointWidth / 2);
        paintB.setTextSize(screenScale / 150);
        paintB.setTextAlign(Paint.Align.CENTER);
        paintB.setColor(Color.BLACK);
        // Holes and lines are drawn in map space under drawMatrix. restore returns the canvas to
        // its state from before setMatrix, ready for the legend.
        canvas.save();
        canvas.setMatrix(drawMatrix);
        for (int i = 0; i < internalData.length(); i++) {
            try {
                // Each hole has its own try, so a hole missing a key that is read stops drawing at
                // that key while the other holes still draw.
                JSONObject holeStat = internalData.getJSONObject(i);

                // currentStat counts the rings already drawn inside the outer one, so each further
                // flag steps inward by pointWidthCenter. With circleSize 9 and pointWidthCenter
                // 0.5, ChC and WCP set give radii 9, 8.5 and 8.
                int currentStat = 1;
                if (showColors) {
                    paint.setStyle(Paint.Style.STROKE);
                    // For the outer ring, a Ch of "0" draws red and any other value draws green,
                    // matching the unverified and verified entries of the legend.
                    if (holeStat.getString("Ch").equals("0")) {
                        paint.setColor(Color.parseColor("#e50000"));
                        canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize, paint);

                    } else {
                        paint.setColor(Color.parseColor("#6ac259"));
                        canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize, paint);
                    }

                    if (holeStat.getString("ChC").equals("1")) {
                        paint.setColor(Color.parseColor("#ff9c00"));
                        canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize - pointWidthCenter * currentStat, paint);
                        currentStat += 1;
                    }
                    if (holeStat.getString("ChG").equals("1")) {
                        paint.setColor(Color.parseColor("#6900d5"));
                        canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize - pointWidthCenter * currentStat, paint);
                        currentStat += 1;
                    }
                    if (holeStat.getString("WCP").equals("1")) {
                        paint.setColor(Color.parseColor("#0c93c8"));
                        canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize - pointWidthCenter * currentStat, paint);
                        currentStat += 1;
                    }
                } else {
                    // Without status colours every hole is a plain black ring, and the flags other
                    // than El are not read.
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize, paint);
                }
                if (showNumbers) {
                    String k = holeLabels[i];
                    // Subtracting circleSize/(-screenScale/30) adds 30*circleSize/screenScale map
                    // units, which is 0.3*circleSize pixels after scaling. The centred baseline
                    // therefore sits just below the hole centre, for example 2.7 px for a
                    // circleSize of 9.
                    canvas.drawText(k, ((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY - (circleSize / (-screenScale / 30.0f))) / 100 * screenScale, paintB);
                }
                // El is checked whatever showColors is, and it is drawn last. The translucent
                // white disc (alpha 200 of 255) is slightly larger than the ring, so it dims both
                // the hole and its label.
                if (holeStat.getString("El").equals("1")) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(200);
                    canvas.drawCircle(((holePositions[i][0] - (float) minX) / 100) * screenScale, (holePositions[i][1] + (float) minY) / 100 * screenScale, circleSize + pointWidthCenter, paint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        paintCrest.setStyle(Paint.Style.STROKE);

        // Draw toe's

        if (showToe) {
            // Consecutive vertices are joined, so n toe points give n-1 segments and the line is
            // not closed. Toe lines use half the crest stroke width.
            for (int i = 0; i < toePoints.length; i++) {
                if (i > 0) {
                    canvas.drawLine(((toePoints[i - 1][0] - (float) minX) / 100) * screenScale, ((toePoints[i - 1][1] + (float) minY) / 100) * screenScale, ((toePoints[i][0] - (float) minX) / 100) * screenScale, ((toePoints[i][1] + (float) minY) / 100) * screenScale, paintToe);
                }
            }
            paintCrest.setStyle(Paint.Style.FILL);
            // Toe vertex dots use paintCrest in fill style, with radius pointWidth/4.
            for (int i = 0; i < toePoints.length; i++) {
                canvas.drawCircle(((toePoints[i][0] - (float) minX) / 100) * screenScale, (toePoints[i][1] + (float) minY) / 100 * screenScale, pointWidth / 4, paintCrest);
            }
        }

        // Draw Crests
        if (showCrest) {
            paintCrest.setStyle(Paint.Style.STROKE);
            // Crest lines follow the same polyline scheme as the toe, with the full stroke width
            // and vertex dots of radius pointWidthCenter.
            for (int i = 0; i < crestPoints.length; i++) {
                if (i > 0) {
                    canvas.drawLine(((crestPoints[i - 1][0] - (float) minX) / 100) * screenScale, ((crestPoints[i - 1][1] + (float) minY) / 100) * screenScale, ((crestPoints[i][0] - (float) minX) / 100) * screenScale, ((crestPoints[i][1] + (float) minY) / 100) * screenScale, paintCrest);
                }
            }
            paintCrest.setStyle(Paint.Style.FILL);
            for (int i = 0; i < crestPoints.length; i++) {
                canvas.drawCircle(((crestPoints[i][0] - (float) minX) / 100) * screenScale, (crestPoints[i][1] + (float) minY) / 100 * screenScale, pointWidthCenter, paintCrest);
            }
        }
        canvas.restore();

        // Draw Legend Text
        if (showLegend && showColors) {
            // The legend explains only the status colours, so it appears only when showColors is
            // on as well. Its positions are fractions of the canvas size: a translucent bar over
            // the bottom tenth, dots in two rows at height/14 and height/28 above the bottom, and
            // three columns at width/30, width/3.2 and width/1.385.
            paintB.setColor(Color.BLACK);
            paintB.setStyle(Paint.Style.FILL);
            paintB.setAlpha(100);
            canvas.drawRect(0, canvas.getHeight() - (canvas.getHeight() / 10), canvas.getWidth(), canvas.getHeight(), paintB);
            paintB.setColor(Color.WHITE);
            paintB.setTextAlign(Paint.Align.LEFT);
            paintB.setTextSize(canvas.getWidth() / 30);
            paint.setStyle(Paint.Style.FILL);

            // Unverified
            paint.setColor(Color.parseColor("#e50000"));
            canvas.drawCircle(canvas.getWidth() / 30, canvas.getHeight() - (canvas.getHeight() / 14), canvas.getWidth() / 100, paint);
            canvas.drawText(activityContext.getResources().getString(R.string.legend_unverified), canvas.getWidth() / 18, canvas.getHeight() - (canvas.getHeight() / 16), paintB);
            // Verified
            paint.setColor(Color.parseColor("#6ac259"));
            canvas.drawCircle(canvas.getWidth() / 30, canvas.getHeight() - (canvas.getHeight() / 28), canvas.getWidth() / 100, paint);
            canvas.drawText(activityContext.getResources().getString(R.string.legend_verified), canvas.getWidth() / 18, canvas.getHeight() - (canvas.getHeight() / 35), paintB);
            // Charge Changed
            paint.setColor(Color.parseColor("#ff9c00"));
            canvas.drawCircle(canvas.getWidth() / 3.2f, canvas.getHeight() - (canvas.getHeight() / 28), canvas.getWidth() / 100, paint);
            canvas.drawText(activityContext.getResources().getString(R.string.legend_charge_changed), canvas.getWidth() / 3f, canvas.getHeight() - (canvas.getHeight() / 35), paintB);
            // Geometry Changed
            paint.setColor(Color.parseColor("#6900d5"));
            canvas.drawCircle(canvas.getWidth() / 3.2f, canvas.getHeight() - (canvas.getHeight() / 14), canvas.getWidth() / 100, paint);
            canvas.drawText(activityContext.getResources().getString(R.string.legend_geometry_changed), canvas.getWidth() / 3f, canvas.getHeight() - (canvas.getHeight() / 16), paintB);

            // Water Presence

            paint.setColor(Color.parseColor("#0c93c8"));
            canvas.drawCircle(canvas.getWidth() / 1.385f, canvas.getHeight() - (canvas.getHeight() / 14), canvas.getWidth() / 100, paint);
            canvas.drawText(activityContext.getResources().getString(R.string.legend_water_presence), canvas.getWidth() / 1.35f, canvas.getHeight() - (canvas.getHeight() / 16), paintB);
        }
    }

    /**
     * Transform array of coordinates into simple x,y floats and find their bounds
     */
    private void calculatePoints() {
        // The arrays are reallocated at the current data length, which is what lets the length
        // check in onDraw trigger a rebuild.
        holePositions = new float[internalData.length()][2];
        // Get All number points
        holeLabels = new String[internalData.length()];

        try {
            for (int i = 0; i < internalData.length(); i++) {
                holePositions[i][0] = Float.parseFloat(internalData.getJSONObject(i).getString("PX"));
                // PY is negated in the same way as the crest and toe Y values.
                holePositions[i][1] = -Float.parseFloat(internalData.getJSONObject(i).getString("PY"));
                holeLabels[i] = internalData.getJSONObject(i).getString("Nu");

                // The first hole seeds all four bounds so that they do not start from zero. For
                // positive PY, minY is the smallest PY, and adding it to the negated value places
                // that hole at y 0.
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
            for (int i = 0; i < toePoints.length; i++) {
                if (i > 0) {
                    toe.moveTo(((toePoints[i - 1][0] - (float) minX) / 100) * screenScale, ((toePoints[i - 1][1] + (float) minY) / 100) * screenScale);
                    toe.lineTo(((toePoints[i][0] - (float) minX) / 100) * screenScale, ((toePoints[i][1] + (float) minY) / 100) * screenScale);
                }
            }

            toe.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pinch zoom about the focus point, with panning by the focus movement, applied to drawMatrix.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // The zoom limits use the mapped radius of a fixed screenScale/75 circle. Enlarging is
            // allowed while its diameter is under 70% of screenScale_h (756 px when that side is
            // 1080), and shrinking while the radius exceeds minScale.
            float currentRadius = drawMatrix.mapRadius(screenScale / 75);
            // Don't let the object get too small or too large.
            if (((((currentRadius * 2) < screenScale_h * 0.7) && detector.getScaleFactor() > 1) || (((currentRadius) > minScale) && (detector.getScaleFactor() < 1)))) {
                Matrix tempMatrixA = new Matrix();

                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();

                // Translating the focus to the origin, scaling and translating back gives a zoom
                // about the focus. The extra translation by the focus shift since the last applied
                // step pans the map along with a moving pinch.
                tempMatrixA.postTranslate(-focusX, -focusY);
                mScaleFactor = detector.getScaleFactor();
                mScalefactorSum += mScaleFactor - 1;

                tempMatrixA.postScale(mScaleFactor, mScaleFactor);
                tempMatrixA.postTranslate(focusX, focusY);
                tempMatrixA.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
                drawMatrix.postConcat(tempMatrixA);
                // The focus is saved only when a step is applied, so after refused steps the next
                // accepted one pans by the whole shift since the last saved focus.
                lastFocusX = focusX;
                lastFocusY = focusY;
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding the focus here makes the pan of the first step zero.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }


    /**
     * Handles double-tap hit testing and one-finger panning.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }

        public boolean onDown(MotionEvent ev) {

            Log.d("Action Index", String.valueOf(ev.getActionIndex()));
            // A down that comes within 200 ms of the previous one finds tappedOnce still set and
            // is handled as a double tap; a first down only arms the flag.
            if (tappedOnce) {
                float[] matrix = new float[9];
                drawMatrix.getValues(matrix);
                Log.d("Matrix", drawMatrix.toString());

                // The hit radius is the drawn circle size mapped through drawMatrix, so the touch
                // area grows and shrinks with zoom.
                float crossDetectionSize = (screenScale / 120);
                boolean inFocus = false;
                float[] coord = new float[2];
                float areaRadius;

                areaRadius = crossDetectionSize;
                areaRadius = drawMatrix.mapRadius(areaRadius);

                if (holePositions.length > 1) {
                    Log.d("Real Coordinates", holePositions[1][0] + " - " + holePositions[1][1]);
                }
                Log.d("Transform Coordinates", coord[0] + " - " + coord[1] + "-" + areaRadius);
                Log.d("Pointer Coordinates", ev.getX() + " - " + ev.getY());

                for (int i = 0; i < internalData.length(); i++) {
                    // Each hole goes through the same map-to-local formula as in onDraw and then
                    // through drawMatrix, so the distance to the touch is measured in screen
                    // pixels.
                    coord[0] = ((holePositions[i][0] - (float) minX) / 100) * screenScale;
                    coord[1] = (holePositions[i][1] + (float) minY) / 100 * screenScale;
                    drawMatrix.mapPoints(coord);
                    double distanceFromCenterPoint = Math.sqrt(Math.pow(ev.getX() - coord[0], 2) + Math.pow(ev.getY() - coord[1], 2));

                    // The first hole in range wins: the device vibrates for 25 ms, BoreholeInfo
                    // opens with the hole's index and the host's offline flag, and the search
                    // stops.
                    if (distanceFromCenterPoint <= areaRadius) {
                        try {
                            inFocus = true;
                            // getString throws for a hole without Nu, and the catch then skips the
                            // launch.
                            internalData.getJSONObject(i).getString("Nu");
                            vb.vibrate(25);
                            Intent intent = new Intent(activityContext, BoreholeInfo.class);
                            intent.putExtra("position", i);
                            intent.putExtra("offline", ((BoreholesList) activityContext).offline);
                            ((BoreholesList) activityContext).startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // A double tap on empty space maps the touch back to map units by inverting
                // drawMatrix and then the forward formula. For example, screenScale 1000, minX 10,
                // minY 5 and local point (500, -300) give X 60 and a stored value of -35, which is
                // sent as PY 35.
                if (!inFocus) {
                    float[] posiFim = new float[2];
                    final float[] realPtx = new float[2];
                    posiFim[0] = ev.getX();
                    posiFim[1] = ev.getY();
                    Matrix mA = new Matrix();
                    drawMatrix.invert(mA);
                    mA.mapPoints(posiFim);
                    realPtx[0] = (float) ((posiFim[0] * 100 / screenScale) + minX);
                    realPtx[1] = (float) ((posiFim[1] * 100 / screenScale) - minY);
                    vb.vibrate(25);
                    new AlertDialog.Builder(activityContext).setTitle("New Hole").setMessage("Do You Want to Create a New Hole?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activityContext, BoreholeInfo.class);
                            // The new hole's position is the current data length, one past the
                            // last index, and PY is negated back to the sign used in the data.
                            intent.putExtra("position", internalData.length());
                            intent.putExtra("offline", ((BoreholesList) activityContext).offline);
                            intent.putExtra("PX", String.valueOf(realPtx[0]));
                            intent.putExtra("PY", String.valueOf(-realPtx[1]));
                            ((BoreholesList) activityContext).startActivity(intent);
                        }
                    }).setNegativeButton("No", null).show();
                }
            }
            // Every down re-arms the flag and schedules its clearing 200 ms later on a Handler
            // bound to the current thread's looper.
            tappedOnce = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    tappedOnce = false;
                }
            }, 200);
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
            // Scroll distances are the finger's movement reversed, so they are negated to make the
            // map follow the finger. A pinch pans in the scale listener.
            if (!mScaleDetector.isInProgress()) {
                drawMatrix.postTranslate(-distX, -distY);
            }
            postInvalidate();
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        public void onLongPress(MotionEvent e) {
        }

        public void onShowPress(MotionEvent e) {
        }

    }

}
