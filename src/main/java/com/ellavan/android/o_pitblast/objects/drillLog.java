/*
 * Gson record holding two float bounds, from and to, plus a type label.
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class drillLog
    {
        @SerializedName("from") public float from;
        @SerializedName("to") public float to;
        @SerializedName("type") public String type;
    }
