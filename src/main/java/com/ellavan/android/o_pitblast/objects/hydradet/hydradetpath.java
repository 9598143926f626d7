/*
 * Gson record for one path in a hydradetblast, carrying mindelay, maxdelay and nrdets beside its
 * holes; nothing here ties nrdets to the dets actually listed.
 */
package com.ellavan.android.o_pitblast.objects.hydradet;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class hydradetpath {
    @SerializedName("id")
    public String id;
    @SerializedName("mindelay")
    public int mindelay;
    @SerializedName("maxdelay")
    public int maxdelay;
    @SerializedName("nrdets")
    public int nrdets;
    @SerializedName("holes")
    public ArrayList<hydradethole> holes = new ArrayList<>();

}
