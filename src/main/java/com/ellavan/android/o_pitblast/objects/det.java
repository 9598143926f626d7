/*
 * Gson-mapped record of three fields; the string field's JSON key is the capitalised "Det".
 */
package com.ellavan.android.o_pitblast.objects;

import com.google.gson.annotations.SerializedName;

public class det
    {
        @SerializedName("o") public int o;
        @SerializedName("Det") public String Det;
        @SerializedName("dt") public int dt;
    }
