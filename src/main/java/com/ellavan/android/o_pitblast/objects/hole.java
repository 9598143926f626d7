/*
 * Mutable holder of numeric fields and a list of EaQ entries; with no SerializedName annotations,
 * Gson's default naming matches JSON keys to these field names exactly.
 */
package com.ellavan.android.o_pitblast.objects;

import java.util.ArrayList;

public class hole {
    public double An;
    public double Le;
    public double Az;
    public int Red;
    public int Id;
    public int Bid;
    public int WCP;
    public double Di;
    public int El;
    public int ChC;
    /**
     * Left null until assigned, since no list is created here.
     */
    public ArrayList<EaQ> EaQ2;
    public double St;
    public double TE;
    public double Sd;
    public int Nu;
    public int Ch;
    public double TEB;
    public double TEC;
    public int ChG;
    public double PX;
    public double PY;
    public double PZ;

}
