/*
 * Gson record for one det inside a hydradethole; id starts empty and programed starts false until
 * JSON or code sets them.
 */
package com.ellavan.android.o_pitblast.objects.hydradet;

import com.google.gson.annotations.SerializedName;

public class hydradetdet {
    @SerializedName("level")
    public int level ;
    @SerializedName("id")
    public String id ="";
    @SerializedName("programed")
    public boolean programed= false;
    @SerializedName("detNumber")
    public int detNumber;
    @SerializedName("delay")
    public int delay;
}
