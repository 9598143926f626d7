/*
 * Shows an array of blast JSON objects as RecyclerView rows, each with its name, the first part of
 * its creation date, a rounded load figure and an optional checkbox, and reports a tapped blast to
 * the click handler. The owning screen calls setData to supply the array, and calls showCheckBoxes
 * or hideCheckBoxes to switch selection mode; each of these calls rebinds every row. Binding reads
 * static state on BlastList: the offline switch and the project and user ids. In offline mode it
 * also asks the fileManager for a stored load value and for pending uploads. Checked rows are
 * tracked in selectedItems as position strings.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BlastList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class blastAdapter extends RecyclerView.Adapter<blastAdapter.blastAdapterViewHolder> {


    private static final String TAG = projectAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Whether rows show their checkbox; showCheckBoxes and hideCheckBoxes set it, and every bind
     * reads it.
     */
    boolean checkboxActive;
    /**
     * Each new view holder replaces this with a fileManager built on that row's context;
     * onBindViewHolder uses it only in offline mode.
     */
    fileManager fileM;
    /**
     * Holds the last fileManager.loadExists result; it is written and read within the same bind.
     */
    String load;

    /**
     * The context must be a BlastList, because binding casts it to read the screen's online
     * switch.
     */
    public blastAdapter(blastAdapterOnClickHandler clickHandler, Context mContext) {
        mClickHandler = clickHandler;
        this.mContext=mContext;
    }

    public interface blastAdapterOnClickHandler {
        void onClick(JSONObject blast);
    }

    private JSONObject[] mBlastData;
    /**
     * Positions of checked rows, stored as decimal strings such as "3", so that
     * ArrayList.remove(Object) removes by value instead of by index.
     */
    public ArrayList<String> selectedItems = new ArrayList<>();
    private final blastAdapterOnClickHandler mClickHandler;


    @Override
    public blastAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_view_blast;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        return new blastAdapterViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final blastAdapterViewHolder holder, final int position) {
        try {
            String name = mBlastData[position].getString("Name");
            String[] creationDate = mBlastData[position].getString("CreationData").split(",");
            String loaded;
            String serverId = mBlastData[position].getString("ServerId");

            // In offline mode, a load value from fileManager overrides the JSON "Loaded" field
            // unless loadExists answers "false"; the upload icons then reflect pending local
            // changes.
            if (BlastList.offlineSwich) {
                load = fileM.loadExists(serverId, BlastList.projectId, BlastList.userId);
                if (load.equals("false"))
                    loaded = mBlastData[position].getString("Loaded");
                else
                    loaded = load;

                if (fileM.updatePending(BlastList.userId, BlastList.projectId, serverId)) { // File changes not uploaded yet
                    holder.mNotUploaded.setVisibility(View.VISIBLE);
                    holder.mUploaded.setVisibility(View.GONE);
                } else {
                    holder.mNotUploaded.setVisibility(View.GONE);
                    holder.mUploaded.setVisibility(View.VISIBLE);
                }
            } else {
                // Online mode hides both upload icons, since a recycled row could otherwise keep
                // the icon state of its earlier blast.
                holder.mNotUploaded.setVisibility(View.GONE);
                holder.mUploaded.setVisibility(View.GONE);
                loaded = mBlastData[position].getString("Loaded");
            }


            if (checkboxActive)
                holder.mCheckbox.setVisibility(View.VISIBLE);
            else
                holder.mCheckbox.setVisibility(View.GONE);

            // The listener is cleared before setChecked; otherwise the listener from the row's
            // earlier binding would fire and add or remove a position to match the wrong state.
            holder.mCheckbox.setOnCheckedChangeListener(null);
            holder.mCheckbox.setChecked(selectedItems.contains(String.valueOf(position)));
            holder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        selectedItems.add(String.valueOf(holder.getAdapterPosition()));
                    else
                        selectedItems.remove(String.valueOf(holder.getAdapterPosition()));
                }
            });

            holder.mNameTextView.setText(name);
            // Only the text before the first comma is shown; a value without a comma is shown
            // whole.
            holder.mDateTextView.setText(creationDate[0]);

            // The load value is rounded to one decimal place. For example, 87.46 becomes
            // round(874.6) = 875, which is shown as "87.5". A value that is not numeric, such as
            // an empty or null one, throws NumberFormatException, handled below with JSONException.
            Double loadNumber = (double) Math.round(Double.parseDouble(loaded) * 10);

            String load2Show = String.format(mContext.getResources().getString(R.string.verification_status), String.valueOf(loadNumber / 10.0));
            // The load line is shown only while the screen's online switch is on.
            if ( ((BlastList) mContext).mOnline.isChecked()){
                holder.mLoadPercent.setVisibility(View.VISIBLE);
                holder.mLoadPercent.setText(load2Show);
            }else{
                holder.mLoadPercent.setVisibility(View.GONE);
            }


        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // No load is shown for such a blast, rather than the one of a recycled row
            holder.mLoadPercent.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        if (null == mBlastData) return 0;
        return mBlastData.length;
    }

    /**
     * Replaces the array and rebinds all rows; a null array makes the list empty through
     * getItemCount.
     */
    public void setData(JSONObject[] data) {
        mBlastData = data;
        notifyDataSetChanged();
    }

    public class blastAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mNameTextView;
        public final TextView mDateTextView;
        public final TextView mLoadPercent;
        public final CheckBox mCheckbox;
        public final LinearLayout blastListParent;
        public ImageView mUploaded;
        public ImageView mNotUploaded;

        public blastAdapterViewHolder(View view) {
            super(view);

            mNameTextView = (TextView) view.findViewById(R.id.tv_blast_name);
            mDateTextView = (TextView) view.findViewById(R.id.tv_blast_date);
            mLoadPercent = (TextView) view.findViewById(R.id.tv_loaded_percent);
            mCheckbox = (CheckBox) view.findViewById(R.id.cb_blast);
            blastListParent = (LinearLayout) view.findViewById(R.id.blastViewParent);
            mUploaded = view.findViewById(R.id.Uploaded);
            mNotUploaded = view.findViewById(R.id.notUploaded);

            Context context = mNameTextView.getContext();
            fileM = new fileManager(context);
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // getAdapterPosition is NO_POSITION (-1) while an update is pending: the tap is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            JSONObject blast = mBlastData[adapterPosition];
            mClickHandler.onClick(blast);
        }
    }

    public void showCheckBoxes() {
        checkboxActive = true;
        notifyDataSetChanged();
    }

    public void hideCheckBoxes() {
        checkboxActive = false;
        notifyDataSetChanged();
    }


}
