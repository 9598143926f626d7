/*
 * A rock category mapped by Gson, with its name under "nm" and colour under "cl", defaulting to an
 * empty name and "#FAFAFA".
 */
package com.ellavan.android.o_pitblast;

import com.google.gson.annotations.SerializedName;

class rockType{
    @SerializedName("nm")
    String categoryName = "";

    @SerializedName("cl")
    String colorString = "#FAFAFA";
}
