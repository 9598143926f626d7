/*
 * Binds a list of EaQ explosive entries to editable rows and writes what the user types back into
 * those same objects. Each holder gets its own TextWatcher, and onBindViewHolder tells it which
 * list position it edits. On the Explosives screen the field is filled from the stored qty.
 * Boosters store a plain count, cartridges store total weight but show and accept a cartridge
 * count, and other types store kilograms, shown in pounds when not metric. getData returns the
 * same list the watchers change.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.objects.EaQ;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class explosivesAdapter extends RecyclerView.Adapter<explosivesAdapter.explosivesAdapterViewHolder> {
    private static final String TAG = projectAdapter.class.getSimpleName();
    private ArrayList<EaQ> mExplosiveData;
    Context context;
    boolean metric;
    DecimalFormat df;

    public explosivesAdapter(boolean metric) {
        this.metric = metric;
        // Forcing '.' as the separator keeps output parseable by Double.parseDouble in the
        // watcher, whatever the locale; "0.##" shows at most two decimals and drops trailing
        // zeros, so 2.50 becomes "2.5" and 3.0 becomes "3".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        df = new DecimalFormat("0.##", otherSymbols);
    }

    @Override
    public explosivesAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_view_explosives;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        // A new watcher per holder, so each recycled row carries its own position.
        return new explosivesAdapterViewHolder(view, new MyCustomEditTextListener());
    }

    float toPounds(float kilos) {
        // Kilograms to pounds, rounded to two decimals: 10 kg gives 22.0462262, times 100 rounds
        // to 2205, so 22.05.
        return (float) Math.round((double) kilos * 2.20462262 * 100) / 100;
    }

    float toKilos(float pounds) {
        // Pounds back to kilograms with the same rounding: 22.05 lb gives 10.0017, which rounds to
        // 10.0, so a 10 kg value survives the round trip.
        return (float) Math.round((double) pounds / 2.20462262 * 100) / 100;
    }

    @Override
    public void onBindViewHolder(explosivesAdapterViewHolder onViewHolder, int position) {

        context = onViewHolder.eExplosiveQty.getContext();

        //Grab the current position
        onViewHolder.myCustomEditTextListener.updatePosition(onViewHolder.getAdapterPosition());

        String explosiveName = mExplosiveData.get(position).name;
        String explosiveWeight = "";
        String mytype = mExplosiveData.get(position).mytype;
        Double explosiveQuantity = 0d;

        // Only types other than booster and cartridge are converted between kilograms and pounds;
        // boosters are counts and cartridge weight is handled below.
        if (mytype.equals("booster") || mytype.equals("cartridge")) {
            explosiveQuantity = mExplosiveData.get(position).qty;
        } else {
            if (metric) explosiveQuantity = mExplosiveData.get(position).qty;
            else {
                explosiveQuantity = (double) toPounds((float) mExplosiveData.get(position).qty);
            }
        }


        if (mExplosiveData.get(position).mytype.equals("cartridge")) {

            if (metric) explosiveWeight = df.format(mExplosiveData.get(position).weight) + " kg";
            else
                explosiveWeight = df.format(toPounds((float) mExplosiveData.get(position).weight)) + " lb";
            // Cartridge qty is total weight, so the field shows a count: qty 5 with weight 0.5
            // shows 10.
            explosiveQuantity = mExplosiveData.get(position).qty / mExplosiveData.get(position).weight;
            onViewHolder.explosiveX.setVisibility(View.VISIBLE);
        } else {
            onViewHolder.explosiveX.setVisibility(View.GONE);
        }

        onViewHolder.mExplosiveName.setText(explosiveName);
        onViewHolder.mExplosiveWeight.setText(explosiveWeight);
        // Only the Explosives screen shows the stored amount; elsewhere the field starts empty.
        // The text set here is not an edit, so the watcher is off while it is set.
        onViewHolder.eExplosiveQty.removeTextChangedListener(onViewHolder.myCustomEditTextListener);
        if (context instanceof Explosives) {
            onViewHolder.eExplosiveQty.setText(df.format(explosiveQuantity));
        } else {
            onViewHolder.eExplosiveQty.setText("");
        }
        onViewHolder.eExplosiveQty.addTextChangedListener(onViewHolder.myCustomEditTextListener);

        if (mytype.equals("bulk")) {
            onViewHolder.iExplosive.setImageResource(R.drawable.bulkicon);
        }
        if (mytype.equals("cartridge")) {
            onViewHolder.iExplosive.setImageResource(R.drawable.carticon);
        }
        if (mytype.equals("booster")) {
            onViewHolder.iExplosive.setImageResource(R.drawable.boostericon);
        }
    }


    @Override
    public int getItemCount() {
        if (null == mExplosiveData) return 0;
        return mExplosiveData.size();
    }

    /**
     * The list is kept by reference, so edits made by the watchers land in the caller's EaQ
     * objects.
     */
    public void setData(ArrayList<EaQ> data) {
        mExplosiveData = data;
        notifyDataSetChanged();
    }

    public ArrayList<EaQ> getData() {
        return mExplosiveData;
    }

    public class explosivesAdapterViewHolder extends RecyclerView.ViewHolder {

        public final TextView mExplosiveName;
        public final EditText eExplosiveQty;
        public final TextView mExplosiveWeight;
        public final ImageView iExplosive;
        public final TextView explosiveX;
        public MyCustomEditTextListener myCustomEditTextListener;

        public explosivesAdapterViewHolder(View view, MyCustomEditTextListener myCustomEditTextListener) {
            super(view);
            mExplosiveName = (TextView) view.findViewById(R.id.tv_explosiveName);
            eExplosiveQty = (EditText) view.findViewById(R.id.explosive_quantity);
            mExplosiveWeight = (TextView) view.findViewById(R.id.cartridgeWeight);
            // Allows digits and a decimal point but no sign, so typed values are never negative.
            eExplosiveQty.setKeyListener(DigitsKeyListener.getInstance(false, true));
            iExplosive = (ImageView) view.findViewById(R.id.explosive_image);
            this.myCustomEditTextListener = myCustomEditTextListener;
            // Attached once here; onBindViewHolder removes and re-adds it, so it is never
            // registered twice.
            eExplosiveQty.addTextChangedListener(myCustomEditTextListener);
            explosiveX = (TextView) view.findViewById(R.id.cartX);
        }
    }

    private class MyCustomEditTextListener implements TextWatcher {
        /**
         * Set on each bind; until then edits go to position 0.
         */
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty or unparseable text leaves this at 0, so clearing the field stores a quantity
            // of 0.
            double cartCount = 0;
            try {
                cartCount = Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
            }

            // Compares against the stored qty before it is overwritten; for cartridges this
            // compares a count with a weight. Only typed text reaches here.
            if (cartCount != mExplosiveData.get(position).qty) {
                BoreholeInfo.charge_changed = true;
            }

            // Converts the typed value back to the stored unit: a cartridge count times its
            // weight, a booster count as is, and others in kilograms, so 22.05 typed in imperial
            // stores 10.0.
            if (mExplosiveData.get(position).mytype.equals("cartridge")) {
                double w = mExplosiveData.get(position).weight;
                Log.d("Weight", w + "");
                mExplosiveData.get(position).qty = cartCount * w;
            } else if (mExplosiveData.get(position).mytype.equals("booster")) {
                mExplosiveData.get(position).qty = cartCount;
            } else {
                if (metric) mExplosiveData.get(position).qty = cartCount;
                else
                    mExplosiveData.get(position).qty = toKilos((float) cartCount);
            }
            Log.d("Adapter Position", String.valueOf(position));
            Log.d("Adapter", mExplosiveData.get(position).toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // no op
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no op
        }
    }
}
