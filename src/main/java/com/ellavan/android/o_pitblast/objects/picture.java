/*
 * Gson record holding a name and a base64 string, both empty by default.
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class picture {
    @SerializedName("base64")
    public String base64="";
    @SerializedName("name")
    public String name="";
}
