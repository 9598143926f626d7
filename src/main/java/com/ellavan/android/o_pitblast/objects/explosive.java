/*
 * Gson record whose JSON keys are capitalised, so lowercase "type", "name" or "weight" keys stay
 * unmapped.
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class explosive
    {   
        @SerializedName("Type") public String Type;
        @SerializedName("Name") public String Name;
        @SerializedName("Weight") public float Weight;
    }
