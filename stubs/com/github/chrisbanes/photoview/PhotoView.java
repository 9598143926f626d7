/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView, which no registry here serves under this
 * name: it hands on to the served PhotoView 1.2.4 (package uk.co.senab.photoview).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
