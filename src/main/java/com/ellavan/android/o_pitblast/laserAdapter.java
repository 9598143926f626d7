/*
 * Fills a RecyclerView with an array of laserClass scan entries, showing each entry's code, face,
 * type and colour ribbon in the list_laser_codes row layout. A row's separator turns black when
 * the next row has a different face, and stays light grey otherwise. A tap notifies the handler
 * without any row position, while a long press passes the row's adapter position.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class laserAdapter extends RecyclerView.Adapter<laserAdapter.laserAdapterViewHolder> {
    /**
     * Null until setData is called, and getItemCount reports 0 while it is null.
     */
    private laserClass[] mScanData;
    private Context mContext;
    private boolean calendar;
    final private laserAdapterOnClickHandler mClickHandler;

    public interface laserAdapterOnClickHandler {
        void onClick();
        void onLongPress(int position);
    }

    public laserAdapter(laserAdapterOnClickHandler clickHandler) {
        mClickHandler = clickHandler;
    }

    public class laserAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final TextView mScanCode;
        public final TextView mScanType;
        public final TextView mFace;
        public final TextView mColorRibbon;
        public final View mViewSeparator;

        public laserAdapterViewHolder(View view) {
            super(view);
            mScanCode = view.findViewById(R.id.tv_scanCode);
            mScanType = view.findViewById(R.id.tv_scanType);
            mFace = view.findViewById(R.id.tv_face);
            mColorRibbon = view.findViewById(R.id.tv_colorRibbon);
            mViewSeparator = view.findViewById(R.id.separator_scancode);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            getAdapterPosition();
            // The handler is given no information about which row was tapped.
            mClickHandler.onClick();
        }

        @Override
        public boolean onLongClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending, and it
            // is passed on as is.
            int adapterPosition = getAdapterPosition();
            mClickHandler.onLongPress(adapterPosition);
            return true;
        }

    }

    @Override
    public laserAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        mContext = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_laser_codes;
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);

        return new laserAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(laserAdapterViewHolder holder, int position) {

        holder.mScanCode.setText(String.valueOf(mScanData[position].code));
        holder.mFace.setText(String.valueOf(mScanData[position].face));
        holder.mScanType.setText(mScanData[position].type);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // text it cannot parse.
        holder.mColorRibbon.setBackgroundColor(Color.parseColor(mScanData[position].color));

        // The last row has no successor and gets the light separator.
        if ((position + 1) < getItemCount()) {
            // The separator compares each row with the next one, e.g. faces 1, 1, 2 give rows 0
            // and 2 a light line and row 1 a black one. Rows group by face only if the array is
            // sorted by face.
            if (mScanData[position].face != mScanData[position+1].face) {
                holder.mViewSeparator.setBackgroundColor(Color.parseColor("#000000"));
            }
            else holder.mViewSeparator.setBackgroundColor(Color.parseColor("#dadada"));
        }
        else holder.mViewSeparator.setBackgroundColor(Color.parseColor("#dadada"));
    }

    @Override
    public int getItemCount() {
        if (null == mScanData) return 0;
        return mScanData.length;
    }

    /**
     * Keeps the given array reference and rebinds every row.
     */
    public void setData(laserClass[] data) {
        mScanData = data;
        notifyDataSetChanged();
    }
}
