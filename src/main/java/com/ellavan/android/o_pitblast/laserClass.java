/*
 * A scan entry mapped by Gson to the keys "code", "face" (defaulting to 1), "type" and "color",
 * listed by laserAdapter.
 */
package com.ellavan.android.o_pitblast;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class laserClass implements Serializable {
    @SerializedName("code")
    int code;

    @SerializedName("face")
    int face = 1;

    @SerializedName("type")
    String type;

    @SerializedName("color")
    String color;
}
