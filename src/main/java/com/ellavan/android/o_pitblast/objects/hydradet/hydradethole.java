/*
 * Gson record for one hole within a hydradetpath, with its x and y values and a dets list that
 * starts empty.
 */
package com.ellavan.android.o_pitblast.objects.hydradet;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class hydradethole {
    @SerializedName("hole_number")
    public String hole_number;
    @SerializedName("x")
    public double x;
    @SerializedName("y")
    public double y;
    @SerializedName("dets")
    public ArrayList<hydradetdet> dets = new ArrayList<>();
}
