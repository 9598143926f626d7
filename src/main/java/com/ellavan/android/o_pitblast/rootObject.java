/*
 * The Gson root of a hole log, holding a modified flag, a step value, and the list of rockType
 * entries under "holeLog".
 */
package com.ellavan.android.o_pitblast;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class rootObject{
    @SerializedName("modified")
    boolean modified;

    @SerializedName("step")
    float step;

    @SerializedName("holeLog")
    ArrayList<rockType> holeInfo;
}
