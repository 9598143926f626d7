package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

class drillLogView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder sh;
    private Context activityContext;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;
    Paint paint;
    Random r;
    float hole_length;
    //Vars for touch
    float i_xPos = 0, i_yPos = 0, f_xPos = 0, f_yPos = 0, squareHeight, initialBlock, finalBlock;
    boolean selecting, draw = false;
    boolean metric;

    //Start a new View
    public drillLogView(Context activityContext, boolean metric) {
        super(activityContext);
        this.metric = metric;
        sh = getHolder();
        sh.addCallback(this);
        this.activityContext = activityContext;
        mGestureDetector = new GestureDetector(activityContext, new OnGestureListener());
        mScaleDetector = new ScaleGestureDetector(activityContext, new ScaleListener());
        paint = new Paint();
        r = new Random();
        setWillNotDraw(false);
    }

    double toFeet(float meters) {
        // Metres to feet, 1 m = 3.2808399 ft.
        return meters * 3.2808399;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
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
            postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Both detectors see every event first; the switch below always runs regardless of what
        // they report.
        mScaleDetector.onTouchEvent(e);
        mGestureDetector.onTouchEvent(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //Starts a selection
                selecting = true;
                f_xPos = e.getX();
                f_yPos = e.getY();
                i_xPos = e.getX();
                i_yPos = e.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                //Moving along the drawing
                f_xPos = e.getX();
                f_yPos = e.getY();
                Log.d("Initial", i_xPos + " " + i_yPos);
                Log.d("Final", f_xPos + " " + f_yPos);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                //Draws selection
                draw = false;
                // In easy mode, releasing the touch paints the selection straight away with the
                // current colour, and saves it.
                if (((DrillLog) activityContext).easy.isChecked()) {
                    ((DrillLog) activityContext).paintSection(((DrillLog) activityContext).currentColor, "");
                    ((DrillLog) activityContext).saveToBlast();
                }
                break;
        }
        return true;
    }


    //Main method to paint the drill hole log
    @Override
    public void onDraw(Canvas canvas) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Draws on a canvas locked from the holder instead of the one passed in; it must be
            // unlocked at the end with unlockCanvasAndPost or later locks will fail.
            canvas = sh.lockHardwareCanvas();
        } else {
            canvas = sh.lockCanvas();
        }
        // no surface yet: surfaceCreated draws again once it exists
        if (canvas == null) {
            return;
        }

        //Saves the canvas and then restores the original canvas orientation
        canvas.save();

        int i;
        canvas.drawColor(Color.parseColor("#FAFAFA"));

        paint.setColor(Color.BLACK);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(12);
        Log.d("Sections", number_of_sections + "");

        //Divides the canvas height into the hole sections
        squareHeight = (float) canvas.getHeight() / number_of_sections;

        //Paints the drill hole
        paint.setColor(Color.parseColor("#cecece"));
        paint.setStrokeWidth(6);
        paintHole(canvas);

        //Highlights the selected sections and draws the section grid and depth labels
        for (i = 0; i < number_of_sections; i++) {

            if (selecting) {
                paint.setColor(Color.parseColor("#ba1d1d"));
                paint.setAlpha(90);
                if (f_yPos > i_yPos) {
                    //SELECTING DOWNWARDS
                    Log.d("Movimento", "Para Baixo");
                    // A section is highlighted when it overlaps the span from the start point down
                    // to the current point.
                    if (f_yPos > i * squareHeight && i_yPos < (i + 1) * squareHeight) {
                        paint.setStyle(Style.FILL);
                        canvas.drawRect(0, i * squareHeight, canvas.getWidth() * 0.6f, (i + 1) * squareHeight, paint);
                    }
                } else {
                    //SELECTING UPWARDS
                    Log.d("Movimento", "Para Cima");
                    // The same overlap test with start and end swapped for an upward drag.
                    if (i_yPos > i * squareHeight && f_yPos < (i + 1) * squareHeight) {
                        paint.setStyle(Style.FILL);
                        canvas.drawRect(0, i * squareHeight, canvas.getWidth() * 0.6f, (i + 1) * squareHeight, paint);
                    }
                }
            }
            // The alpha set here is replaced by the 70 two lines below, because setColor resets
            // alpha.
            paint.setAlpha(100);
            paint.setColor(Color.parseColor("#333333"));
            paint.setAlpha(70);
            paint.setStrokeWidth(6);
            paint.setStyle(Style.STROKE);
            canvas.drawRect(0, i * squareHeight, (canvas.getWidth() * 0.6f), (float) (i + 1) * squareHeight, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Style.FILL);
            paint.setTextAlign(Align.CENTER);

            if (i % textSpacing == 0 && i != 0) {
                // A label at section i marks depth i*0.5 m or i ft, e.g. section 4 reads 2 in
                // metric and 4 in feet.
                float t = metric ? 0.5f : 1f;
                // Larger text and a wider right margin on canvases taller than 1280 px.
                if (canvas.getHeight() > 1280) {
                    paint.setTextSize(48);
                    canvas.drawText(df.format(i * t), canvas.getWidth() - 100, i * squareHeight + 18, paint);
                } else {
                    paint.setTextSize(30);
                    canvas.drawText(df.format(i * t), canvas.getWidth() - 70, i * squareHeight + 18, paint);
                }
            }
        }

        paint.setStyle(Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        canvas.drawRect(3, 3, canvas.getWidth() * 0.6f, number_of_sections * squareHeight, paint);

        //Initial and Final positions on the hole selection
        findMaxMin();

        //Updates sections
        canvas.restore();
        sh.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Requests a redraw once the surface exists, because onDraw locks the holder's canvas.
        invalidate();
    }

    //Method to paint only the Drill Hole background
    void paintHole(Canvas canvas) {

        int i;
        paint.setStyle(Style.FILL);

        for (i = 0; i < number_of_sections; i++) {
            paint.setColor(Color.parseColor(rockTypes.get(i).colorString));
            float up = i * squareHeight;
            float left = 0;
            canvas.drawRect(left, up, (left + canvas.getWidth() * 0.6f), (float) (i + 1) * squareHeight, paint);
        }
    }

    /**
     * Turns the touch span into depths of 0.5 m or 1 ft blocks, whichever way the drag went: a
     * start in section 2 and an end in section 5 give 1.0 | 3.0 in metres. A point exactly on a
     * section border matches no section and leaves the previous value.
     */
    void findMaxMin() {
        float t = metric ? 0.5f : 1f;
        if (i_yPos < f_yPos) {
            for (int i = 0; i < number_of_sections; i++) {
                if (i_yPos > i * squareHeight && i_yPos < (i + 1) * squareHeight) {
                    // Top edge of the section.
                    initialBlock = i * t;
                }
                if (f_yPos > i * squareHeight && f_yPos < (i + 1) * squareHeight) {
                    // Bottom edge of the section, one step below its top.
                    finalBlock = i * t + t;
                }
            }
        } else {
            for (int i = 0; i < number_of_sections; i++) {
                if (i_yPos > i * squareHeight && i_yPos < (i + 1) * squareHeight) {
                    finalBlock = i * t + t;
                }
                if (f_yPos > i * squareHeight && f_yPos < (i + 1) * squareHeight) {
                    initialBlock = i * t;
                }
            }
        }

        ((DrillLog) activityContext).selection.setText(initialBlock + " | " + finalBlock);
    }

    /**
     * Sets the hole length in display units and sizes the section grid. Metric uses 0.5 m
     * sections, so 10.3 m gives 2*10=20 plus one for the fraction, 21 sections, and 10.7 m two
     * more, 22; imperial uses 1 ft sections, so 3 m gives 9.84 ft, 9+1=10 sections.
     */
    void calculateSize(float hole_length) {
        if (metric) this.hole_length = hole_length;
        else this.hole_length = (float) toFeet(hole_length);
        float decimal = this.hole_length - (int) this.hole_length;
        if (metric) number_of_sections = 2 * (int) this.hole_length + (decimal > 0.5f ? 1 : 0);
        else number_of_sections = (int) this.hole_length;
        if (decimal > 0) {
            number_of_sections++;
        }
        // Keeps about 30 depth labels at most: 21 sections gives spacing 1, 61 sections gives
        // ceil(2.03)=3, so every third line is labelled.
        textSpacing = (int) Math.ceil(number_of_sections / 30d);
        Log.d("Nr Sections", number_of_sections + "");
        Log.d("Decimal", decimal + "");
        // A fresh list with one rockType per section, so rockTypes.get(i) in paintHole is always
        // in range for i < number_of_sections.
        rockTypes = new ArrayList<>();
        //Initializing the Array of rocktypes
        for (int j = 0; j < number_of_sections; j++) {
            rockType rt = new rockType();
            rockTypes.add(rt);
        }
    }

    ArrayList<rockType> rockTypes;
    int number_of_sections;
    int textSpacing;
    DecimalFormat df = new DecimalFormat("0.##");
}
