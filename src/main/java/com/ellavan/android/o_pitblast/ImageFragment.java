/*
 * Shows one picture, named by the "name" argument, in a zoomable PhotoView. Glide loads it from
 * the app's pictures folder when a local file exists and from the photo server otherwise.
 */
package com.ellavan.android.o_pitblast;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class ImageFragment extends Fragment {


    PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_image, container, false);

        Bundle bundle = this.getArguments();
        // Without arguments, the layout is returned with no image loaded; a missing name defaults
        // to an empty string.
        if (bundle != null) {
            String imageName = bundle.getString("name", "");

            photoView = (PhotoView) rootView.findViewById(R.id.photo_view);

            // prefer the local copy, otherwise load from the server
            if (new File(getActivity().getFilesDir() + "/pictures/" + imageName).exists()) {

                Glide.with(this)
                        .load(Uri.fromFile(new File(getActivity().getFilesDir() + "/pictures/" + imageName)))
                        .into(photoView);

            } else {

                Glide.with(this)
                        .load("https://photos-cdn.example/photos/" + imageName)
                        .into(photoView);
            }

        }

        return rootView;
    }
}
