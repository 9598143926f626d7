/*
 * Shows an array of borehole JSON objects as RecyclerView rows. Each row has a label or number, a
 * zone, a status colour chosen from the VCh and VGm flags, a set of indicator icons greyed out
 * when their flag is not "1", and the TEB and TEC figures rounded to one decimal. The constructor
 * receives the metric, label and polygon flags, which steer every bind: metric picks kilograms or
 * pounds and the matching format string, label decides whether the La text is used over Nu, and
 * polygon decides whether the zone is visible. setData supplies the array, and a tap hands the
 * whole array plus the row position to the click handler.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class boreholeAdapter extends RecyclerView.Adapter<boreholeAdapter.boreholeAdapterViewHolder> {


    private static final String TAG = projectAdapter.class.getSimpleName();
    /**
     * When true, TEB and TEC are shown as stored; when false, they are converted with toPounds and
     * shown with the imperial format string.
     */
    boolean metric;
    /**
     * When true, a non-empty La value labels the row; otherwise the Nu value is used.
     */
    boolean label;
    /**
     * Controls only whether the zone text is visible.
     */
    boolean polygon;
    Context mContext;

    public boreholeAdapter(boreholeAdapterOnClickHandler clickHandler, boolean metric, boolean label, boolean polygon, Context mContext) {
        mClickHandler = clickHandler;
        this.metric = metric;
        this.mContext = mContext;
        this.label = label;
        this.polygon = polygon;
    }

    public interface boreholeAdapterOnClickHandler {
        /**
         * Receives the full array and the tapped index, so the handler gets the tapped borehole
         * together with the rest of the array.
         */
        void onClick(JSONObject boreholes[], int position);
    }

    private JSONObject[] mBoreholeData;
    private final boreholeAdapterOnClickHandler mClickHandler;


    @Override
    public boreholeAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_view_borehole_new;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        return new boreholeAdapterViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final boreholeAdapterViewHolder holder, final int position) {
        // Every field is read with getString, so a missing key throws JSONException and ends the
        // bind early; views set before that point are updated, and the rest keep what a recycled
        // row left in them.
        String water, deleted, charge, geometry, redrill, tnt, labelText, comment, photos;
        double teb, tec;
        long tecL, tebL;
        try {
            water = mBoreholeData[position].getString("WCP");
            deleted = mBoreholeData[position].getString("El");
            charge = mBoreholeData[position].getString("Ch");
            geometry = mBoreholeData[position].getString("ChG");
            redrill = mBoreholeData[position].getString("Red");
            tnt = mBoreholeData[position].getString("ChC");
            labelText = mBoreholeData[position].getString("La");
            comment = mBoreholeData[position].getString("Co");
            photos = mBoreholeData[position].getString("Pi");

            // Each of the four 1/0 combinations of VCh and VGm has its own colour; any other value
            // leaves the background as the recycled row had it.
            if (mBoreholeData[position].getString("VCh").equals("1") && mBoreholeData[position].getString("VGm").equals("1"))
                holder.status.setBackgroundColor(Color.parseColor("#0d7219"));
            else if (mBoreholeData[position].getString("VCh").equals("1") && mBoreholeData[position].getString("VGm").equals("0"))
                holder.status.setBackgroundColor(Color.parseColor("#ff7800"));
            else if (mBoreholeData[position].getString("VCh").equals("0") && mBoreholeData[position].getString("VGm").equals("1"))
                holder.status.setBackgroundColor(Color.parseColor("#9000aa"));
            else if (mBoreholeData[position].getString("VCh").equals("0") && mBoreholeData[position].getString("VGm").equals("0"))
                holder.status.setBackgroundColor(Color.parseColor("#a40000"));

            // These figures are parsed from strings; a non-numeric value throws
            // NumberFormatException, which the catch below does not handle.
            teb = Double.parseDouble(mBoreholeData[position].getString("TEB"));
            tec = Double.parseDouble(mBoreholeData[position].getString("TEC"));

            // Both figures are rounded to one decimal by scaling by ten: a TEB of 12.34 gives
            // round(123.4) = 123 and is shown as 12.3. In imperial mode, toPounds is applied
            // before the rounding.
            if (metric) {
                tebL = Math.round(teb * 10);
            } else {
                tebL = Math.round(toPounds(teb) * 10);
            }
            teb = (double) tebL / 10.0;
            if (metric) {
                tecL = Math.round(tec * 10);
            } else {
                tecL = Math.round(toPounds(tec) * 10);
            }
            tec = (double) tecL / 10.0;


            if (!label || labelText.equals(""))
                labelText = mBoreholeData[position].getString("Nu");
            // Charge switches between two different icons. The other indicators keep one icon each
            // and get a light gray tint when their flag is not "1" (for comments, when the text is
            // empty); setting the filter to null clears a tint left by a recycled row.
            if (!charge.equals("1"))
                holder.mChecked.setImageResource(R.drawable.cross_circle);
            else
                holder.mChecked.setImageResource(R.drawable.check_circle);
            if (!geometry.equals("1"))
                holder.mGeo.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mGeo.setColorFilter(null);
            if (!tnt.equals("1"))
                holder.mTnt.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mTnt.setColorFilter(null);
            if (comment.equals(""))
                holder.mComment.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mComment.setColorFilter(null);
            // An empty string and the text of an empty JSON array both mean no photos.
            if (photos.equals("[]") || photos.equals(""))
                holder.mPhotos.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mPhotos.setColorFilter(null);
            if (!redrill.equals("1"))
                holder.mRedrill.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mRedrill.setColorFilter(null);
            if (!deleted.equals("1"))
                holder.mTrash.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mTrash.setColorFilter(null);
            if (!water.equals("1"))
                holder.mWater.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                holder.mWater.setColorFilter(null);
            String.format(mContext.getResources().getString(R.string.bulk_cart_m), String.valueOf(teb), String.valueOf(tec));

            if (metric)
                holder.mTebTec.setText(String.format(mContext.getResources().getString(R.string.bulk_cart_m), String.valueOf(teb), String.valueOf(tec)));
            else
                holder.mTebTec.setText(String.format(mContext.getResources().getString(R.string.bulk_cart_i), String.valueOf(teb), String.valueOf(tec)));

            holder.mBoreholeNu.setText(labelText);
            holder.mBoreholeZone.setText(mBoreholeData[position].getString("pzone"));
            // INVISIBLE rather than GONE keeps the zone's space in the row layout when polygons
            // are off.
            if (polygon)
                holder.mBoreholeZone.setVisibility(View.VISIBLE);
            else
                holder.mBoreholeZone.setVisibility(View.INVISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Multiplies by 2.20462262 and rounds to two decimals: 5 kg gives round(1102.31) = 1102,
     * returned as about 11.02 because the division is done in float precision.
     */
    double toPounds(double kilos) {
        double pounds;
        pounds = Math.round((kilos * 2.20462262) * 100);
        return (float) pounds / 100;
    }

    @Override
    public int getItemCount() {
        // A null array, as before the first setData, gives an empty list.
        if (null == mBoreholeData) return 0;
        return mBoreholeData.length;
    }

    /**
     * Replaces the array and rebinds every row.
     */
    public void setData(JSONObject[] data) {
        mBoreholeData = data;
        notifyDataSetChanged();
    }

    public class boreholeAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mBoreholeNu;
        public final TextView mBoreholeZone;
        public final TextView mTebTec;
        public final View status;
        public final ImageView mChecked, mWater, mTrash, mGeo, mTnt, mComment, mRedrill, mPhotos;



        public boreholeAdapterViewHolder(View view) {
            super(view);

            mBoreholeNu = view.findViewById(R.id.tv_bhl_number);
            mBoreholeZone = view.findViewById(R.id.tv_bhl_zone);
            mWater = view.findViewById(R.id.iv_bhl_water);
            mTrash = view.findViewById(R.id.iv_bhl_deleted);
            mChecked = view.findViewById(R.id.iv_bhl_checked);
            mGeo = view.findViewById(R.id.iv_bhl_geometry);
            mTnt = view.findViewById(R.id.iv_bhl_charge);
            mRedrill = view.findViewById(R.id.iv_bhl_redrill);
            status = view.findViewById(R.id.v_bhl_status);
            mComment = view.findViewById(R.id.iv_bhl_chat);
            mPhotos = view.findViewById(R.id.iv_bhl_photos);
            mTebTec = view.findViewById(R.id.tv_bhl_charge_info);

            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            // The position is read at tap time, so it reflects the row's current place in the
            // adapter.
            int adapterPosition = getAdapterPosition();
            mClickHandler.onClick(mBoreholeData, adapterPosition);
        }
    }

}
