/*
 * Turns a JSON array of borehole records into CSV text, with one header line followed by one line
 * per record. Each record's PX and PY are shifted by the initialX and initialY values in
 * extraInfo.
 */
package com.ellavan.android.o_pitblast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSV {

    JSONArray boreholeArray;
    JSONObject extraInfo;

    public CSV(JSONArray boreholeArray, JSONObject extraInfo) {
        this.boreholeArray = boreholeArray;
        this.extraInfo = extraInfo;
    }

    public String getCSVStrig(){

        JSONObject borehole;
        String row;
        long x;
        long y;
        //Adds the table header
        String csv = "Nu,Label,Length,Stemming,Sub-Drilling,Angle,Azimuth,Charge Cartridge,Charge Bulk,X,Y,Deleted,Water Presence, Water Column Length, Re-Drill, Comment \n";
        //Iterates through the array and adds each row; a row with a missing field is skipped
        for(int i = 0; i < boreholeArray.length(); i++) {
            try {
                borehole = boreholeArray.getJSONObject(i);
                row = quote(borehole.getString("Nu")) + "," + quote(borehole.getString("La")) + "," + borehole.getString("Le") + "," + borehole.getString("St") + "," + borehole.getString("Sd") + "," + borehole.getString("An") + "," + borehole.getString("Az") + "," + borehole.getString("TEC") + "," + borehole.getString("TEB") + ",";
                // The shifted coordinate is rounded to three decimals: PX "12.3456" with initialX
                // "100" gives 112.3456, which times 1000 is 112345.6, rounds to 112346 and is
                // written as 112.346. A non-numeric value throws NumberFormatException, which this
                // loop does not catch.
                x = Math.round((Double.parseDouble(borehole.getString("PX")) + Double.parseDouble(extraInfo.getString("initialX")))*1000);
                row += (double)x/1000 + ",";
                y = Math.round((Double.parseDouble(borehole.getString("PY")) + Double.parseDouble(extraInfo.getString("initialY")))*1000);
                row += (double)y/1000 + ",";
                // These last five fields complete the sixteen columns, in the same order as the
                // header.
                row += borehole.getString("El") + "," + borehole.getString("WCP") + "," + borehole.getString("WC") + "," + borehole.getString("Red") + "," + quote(borehole.getString("Co"));
                csv += row + "\n";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return csv;
    }

    // A field holding a comma, quote or line break is written in double quotes, its quotes doubled.
    private static String quote(String field){
        return field.matches("(?s).*[,\"\r\n].*") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
    }
}
