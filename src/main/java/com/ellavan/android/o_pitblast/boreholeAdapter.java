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
    boolean metric;
    boolean label;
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
        void onClick(JSONObject weatherForDay[], int position);
    }

    private JSONObject[] mWeatherData;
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
    public void onBindViewHolder(final boreholeAdapterViewHolder plantableAdapterViewHolder, final int position) {
        String water, none, charge, geometry, redrill, tnt, labelText, comment, photos;
        double teb, tec;
        long tecL, tebL;
        try {
            water = mWeatherData[position].getString("WCP");
            none = mWeatherData[position].getString("El");
            charge = mWeatherData[position].getString("Ch");
            geometry = mWeatherData[position].getString("ChG");
            redrill = mWeatherData[position].getString("Red");
            tnt = mWeatherData[position].getString("ChC");
            labelText = mWeatherData[position].getString("La");
            comment = mWeatherData[position].getString("Co");
            photos = mWeatherData[position].getString("Pi");

            // The status colour is set by the VCh/VGm pair: 1/1, 1/0, 0/1 and 0/0 each get their
            // own colour. Any other value leaves the colour from the recycled row.
            if (mWeatherData[position].getString("VCh").equals("1") && mWeatherData[position].getString("VGm").equals("1"))
                plantableAdapterViewHolder.status.setBackgroundColor(Color.parseColor("#0d7219"));
            else if (mWeatherData[position].getString("VCh").equals("1") && mWeatherData[position].getString("VGm").equals("0"))
                plantableAdapterViewHolder.status.setBackgroundColor(Color.parseColor("#ff7800"));
            else if (mWeatherData[position].getString("VCh").equals("0") && mWeatherData[position].getString("VGm").equals("1"))
                plantableAdapterViewHolder.status.setBackgroundColor(Color.parseColor("#9000aa"));
            else if (mWeatherData[position].getString("VCh").equals("0") && mWeatherData[position].getString("VGm").equals("0"))
                plantableAdapterViewHolder.status.setBackgroundColor(Color.parseColor("#a40000"));

            teb = Double.parseDouble(mWeatherData[position].getString("TEB"));
            tec = Double.parseDouble(mWeatherData[position].getString("TEC"));

            if (metric) {
                // Both totals are rounded to one decimal place after any unit conversion. For
                // example, 12.34 kg becomes round(123.4) = 123, shown as 12.3. In imperial mode it
                // is first converted to 27.2 lb, which gives 272 and is shown as 27.2.
                tebL = (long) Math.round(teb * 10);
            } else {
                tebL = (long) Math.round(toPounds(teb) * 10);
            }
            teb = (double) tebL / 10.0;
            if (metric) {
                tecL = (long) Math.round(tec * 10);
            } else {
                tecL = (long) Math.round(toPounds(tec) * 10);
            }
            tec = (double) tecL / 10.0;


            // When labels are off or the label is empty, the hole number "Nu" is shown instead.
            if (!label || labelText.equals(""))
                labelText = mWeatherData[position].getString("Nu");
            if (!charge.equals("1"))
                plantableAdapterViewHolder.mChecked.setImageResource(R.drawable.cross_circle);
            else
                plantableAdapterViewHolder.mChecked.setImageResource(R.drawable.check_circle);
            // Each flag icon is drawn in full colour only when its field equals "1" (or is
            // non-empty, for comment and photos). Otherwise it is tinted light gray. Both branches
            // set the filter so that recycled holders do not keep the previous row's tint.
            if (!geometry.equals("1"))
                plantableAdapterViewHolder.mGeo.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mGeo.setColorFilter(null);
            if (!tnt.equals("1"))
                plantableAdapterViewHolder.mTnt.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mTnt.setColorFilter(null);
            if (comment.equals(""))
                plantableAdapterViewHolder.mComment.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mComment.setColorFilter(null);
            // Photos are treated as absent when the field is an empty JSON array string or an
            // empty string.
            if (photos.equals("[]") || photos.equals(""))
                plantableAdapterViewHolder.mPhotos.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mPhotos.setColorFilter(null);
            if (!redrill.equals("1"))
                plantableAdapterViewHolder.mRedrill.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mRedrill.setColorFilter(null);
            if (!none.equals("1"))
                plantableAdapterViewHolder.mTrash.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mTrash.setColorFilter(null);
            if (!water.equals("1"))
                plantableAdapterViewHolder.mWater.setColorFilter(ContextCompat.getColor(mContext, R.color.lightgray));
            else
                plantableAdapterViewHolder.mWater.setColorFilter(null);
            String.format(mContext.getResources().getString(R.string.bulk_cart_m), String.valueOf(teb), String.valueOf(tec));

            if (metric)
                plantableAdapterViewHolder.mTebTec.setText(String.format(mContext.getResources().getString(R.string.bulk_cart_m), String.valueOf(teb), String.valueOf(tec)));
            else
                plantableAdapterViewHolder.mTebTec.setText(String.format(mContext.getResources().getString(R.string.bulk_cart_i), String.valueOf(teb), String.valueOf(tec)));

            plantableAdapterViewHolder.mBoreholeNu.setText(labelText);
            plantableAdapterViewHolder.mBoreholeZone.setText(mWeatherData[position].getString("pzone"));
            if (polygon)
                plantableAdapterViewHolder.mBoreholeZone.setVisibility(View.VISIBLE);
            else
                plantableAdapterViewHolder.mBoreholeZone.setVisibility(View.INVISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * This converts to pounds rounded to two decimals. For example, 10 kg gives 22.0462262, which
     * becomes 2205 after scaling and then 22.05. The result is narrowed to float before dividing,
     * so large values lose precision.
     */
    double toPounds(double kilos) {
        double pounds;
        pounds = Math.round((kilos * 2.20462262) * 100);
        return (float) pounds / 100;
    }

    @Override
    public int getItemCount() {
        if (null == mWeatherData) return 0;
        return mWeatherData.length;
    }

    public void setWeatherData(JSONObject[] weatherData) {
        mWeatherData = weatherData;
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

            // The handler receives the whole array and the position so it can move between holes.
            // The position can be NO_POSITION (-1) during a pending update.
            int adapterPosition = getAdapterPosition();
            JSONObject weatherForDay[] = mWeatherData;
            mClickHandler.onClick(mWeatherData, adapterPosition);
        }
    }

}
