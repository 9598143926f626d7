/*
 * Top of a three-level tree in which a blast holds paths, each path holds holes, and each hole
 * holds dets.
 */
package com.ellavan.android.o_pitblast.objects.hydradet;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class hydradetblast {
    @SerializedName("blastName")
    public String blastName;
    @SerializedName("fireDate")
    public String fireDate;
    @SerializedName("paths")
    public ArrayList<hydradetpath> paths = new ArrayList<>();
}
