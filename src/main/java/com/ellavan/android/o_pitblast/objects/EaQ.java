/*
 * Plain Gson data record; each field maps to the JSON key in its SerializedName annotation,
 * matched by exact spelling.
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class EaQ
    {
        @SerializedName("mytype") public String mytype;
        @SerializedName("name") public String name;
        @SerializedName("weight") public double weight;
        @SerializedName("qty") public double qty;
    }
