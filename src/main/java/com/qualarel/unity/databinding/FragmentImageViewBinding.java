/*
 * Looks up the four views of fragment_image_view once, when the binding is built, so callers use
 * its fields instead of repeated findViewById calls.
 */
package com.qualarel.unity.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualarel.unity.R;

/**
 * View binding of layout fragment_image_view.
 */
public final class FragmentImageViewBinding {
    private final FrameLayout rootView;

    public final SurfaceView viewFinder;
    public final ImageView imgPhoto;
    public final Button buttonPhotoOk;
    public final Button buttonPhotoCancel;

    private FragmentImageViewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null for an id missing from the layout, so a field may be null.
        this.viewFinder = rootView.findViewById(R.id.view_finder);
        this.imgPhoto = rootView.findViewById(R.id.img_photo);
        this.buttonPhotoOk = rootView.findViewById(R.id.button_photo_ok);
        this.buttonPhotoCancel = rootView.findViewById(R.id.button_photo_cancel);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentImageViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
        // The view is always inflated unattached and added by hand afterwards, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_image_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a FrameLayout, or this cast throws.
        return new FragmentImageViewBinding((FrameLayout) root);
    }
}
