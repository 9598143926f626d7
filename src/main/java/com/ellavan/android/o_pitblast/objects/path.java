/*
 * Gson record of a label, a level and an int array sequence that stays null until assigned.
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class path
    {
        @SerializedName("label") public String label;
        @SerializedName("level") public int level;
        @SerializedName("sequence") public int[] sequence;
    }
