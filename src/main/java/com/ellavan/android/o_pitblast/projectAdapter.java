/*
 * Shows one row per project JSONObject with its "Name", and hands the tapped project's JSONObject
 * to the click handler. setData replaces the project array and the stored login email together,
 * then rebinds all rows.
 */
package com.ellavan.android.o_pitblast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the project data with the Views that display each project's name.
 */
public class projectAdapter extends RecyclerView.Adapter<projectAdapter.projectAdapterViewHolder> {
    final private projectAdapterOnClickHandler mClickHandler;
    /**
     * Null until setData is called, and getItemCount reports 0 while it is null.
     */
    private JSONObject[] mProjectData;
    private static final String TAG = "projectAdapter";
    /**
     * Replaced on every setData call together with the data.
     */
    public String loginEmail;

    public interface projectAdapterOnClickHandler {
        void onClick(JSONObject project);
    }

    public projectAdapter(projectAdapterOnClickHandler clickHandler) {
        mClickHandler = clickHandler;
    }

    public class projectAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mNameTextView;
        public final Button inviteBt;

        public projectAdapterViewHolder(View view) {
            super(view);
            inviteBt = view.findViewById(R.id.inviteBt);
            mNameTextView = (TextView) view.findViewById(R.id.tv_project_data);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // Reads by adapter position, which is NO_POSITION (-1) during a pending layout: the tap
            // is then ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            JSONObject project = mProjectData[adapterPosition];

            // The handler receives the same JSONObject held in the array, not a copy made here.
            mClickHandler.onClick(project);
        }
    }

    @Override
    public projectAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        int layoutIdForListItem = R.layout.list_view_project;
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);

        return new projectAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final projectAdapterViewHolder holder, final int position) {
        String projectName;

        try {
            // getString throws JSONException when "Name" is missing; the row is then left blank,
            // not showing the text of the view it was recycled from.
            projectName = mProjectData[position].getString("Name");
            // The value is not shown, but a missing "Owner" also throws, so such a project gets a
            // blank row too.
            mProjectData[position].getString("Owner");

            holder.mNameTextView.setText(projectName);    
        } catch (JSONException e) {
            e.printStackTrace();
            holder.mNameTextView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        if (null == mProjectData) return 0;

        return mProjectData.length;
    }

    /**
     * Both values are replaced together, and every row is rebound.
     */
    public void setData(JSONObject[] data, String email) {
        mProjectData = data;
        loginEmail = email;
        notifyDataSetChanged();
    }
}
