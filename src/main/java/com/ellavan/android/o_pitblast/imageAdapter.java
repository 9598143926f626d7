/*
 * Shows picture entries whose base64 field holds encoded image data; an entry with an empty base64
 * acts as an add-picture tile. Binding decodes the bytes and loads them through Glide,
 * center-cropped with rounded corners. Taps go to the hosting activity, cast first to
 * CommentActivity and, if that fails, to BlastAdditionalInfo. Tapping the add tile starts the
 * camera, tapping a picture opens an ImageFragment, and the close icon deletes by position.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.ellavan.android.o_pitblast.activities.BlastAdditionalInfo;
import com.ellavan.android.o_pitblast.activities.CommentActivity;
import com.ellavan.android.o_pitblast.objects.picture;

import java.util.ArrayList;

public class imageAdapter extends RecyclerView.Adapter<imageAdapter.imageAdapterViewHolder> {

    private ArrayList<picture> mImageData;

    private Context mContext;

    /*
     * Interface to handle interactions
     */
    private final imageAdapterOnClickHandler mClickHandler;

    public interface imageAdapterOnClickHandler {
        void onClick(picture pic);

        void onLongPress(int pos);
    }

    public imageAdapter(imageAdapterOnClickHandler clickHandler) {
        mClickHandler = clickHandler;
    }

    @Override
    public imageAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Kept from the parent so bind can load with Glide and cast to the hosting activity.
        mContext = viewGroup.getContext();
        int layoutIdForListItem = R.layout.rview_picture;
        View view = inflater.inflate(layoutIdForListItem, viewGroup,false);
        return new imageAdapterViewHolder(view);
    }

    public class imageAdapterViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public final ImageView ivPicture;
        public final ImageView ivClose;



        public imageAdapterViewHolder(View view) {
            super(view);
            ivPicture = (ImageView) view.findViewById(R.id.iv_picture);
            ivClose = (ImageView) view.findViewById(R.id.iv_close);
        }


        @Override
        public void onClick(View v) {
            // Passes the tapped entry itself, not its index, to the handler.
            int adapterPosition = getAdapterPosition();
            mClickHandler.onClick(mImageData.get(adapterPosition));
        }

        @Override
        public boolean onLongClick(View v) {
            // Only the index is passed here; returning true consumes the long press.
            int adapterPosition = getAdapterPosition();
            mClickHandler.onLongPress(adapterPosition);
            return true;
        }

    }


    @Override
    public void onBindViewHolder(imageAdapterViewHolder holder, int position) {

        // An empty base64 marks the add tile, which has nothing to delete, so its close icon is
        // hidden.
        if (!mImageData.get(position).base64.equals("")) {
            holder.ivClose.setVisibility(View.VISIBLE);
            byte[] decodedString = Base64.decode(mImageData.get(position).base64, Base64.DEFAULT);

            // CenterCrop runs before RoundedCorners(20), so the corners are rounded on the cropped
            // frame.
            Glide.with(mContext).asBitmap().load(decodedString).transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(20))).into(holder.ivPicture);
        } else {
            holder.ivClose.setVisibility(View.GONE);
            Glide.with(mContext).load(R.drawable.ic_add_new_picture).into(holder.ivPicture);
        }

        // Set on every bind; the listener uses the position captured at bind time.
        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mImageData.get(position).base64.equals("")) {
                    // The add tile asks the host to open the camera; with any host other than
                    // these two activities, the second cast throws.
                    try {
                        ((CommentActivity)mContext).StartCamera();
                    } catch (ClassCastException e) {
                        ((BlastAdditionalInfo)mContext).StartCamera();
                    }
                }
                else {
                    FragmentManager fragmentManager;
                    try {
                        fragmentManager = ((CommentActivity)mContext).fm;
                    } catch (ClassCastException e) {
                        fragmentManager = ((BlastAdditionalInfo)mContext).fm;
                    }
                    // The fragment gets the picture's name and data. It is added over
                    // R.id.cl_comments and put on the back stack, so Back removes it.
                    Bundle bundle = new Bundle();
                    bundle.putString("name", mImageData.get(position).name);
                    bundle.putString("base64", mImageData.get(position).base64);
                    Fragment f = new ImageFragment();
                    f.setArguments(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.cl_comments, f);
                    ft.addToBackStack(null);
                    ft.commit();

                }
            }
        });

        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is left to the host activity, using the position captured at bind time.
                try {
                    ((CommentActivity) mContext).DeletePicture(position);
                } catch (ClassCastException e) {
                    ((BlastAdditionalInfo) mContext).DeletePicture(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // No rows until setData supplies a list.
        if (null == mImageData) return 0;
        return mImageData.size();
    }


    public void setData(ArrayList<picture> imageData) {
        mImageData = imageData;
        notifyDataSetChanged();
    }

}
