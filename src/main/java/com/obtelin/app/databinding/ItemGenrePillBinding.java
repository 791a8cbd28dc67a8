/*
 * Binds the item_genre_pill layout, whose root is itself a TextView, so the one view serves as
 * both the root and the genre label. The inflate methods inflate the layout, add it to the parent
 * by hand if asked, then hand the view to bind, which casts and wraps it.
 */
package com.obtelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obtelin.app.R;

/**
 * ViewBinding simple para item_genre_pill.xml.
 */
public final class ItemGenrePillBinding implements ViewBinding {

    /**
     * Refers to the same TextView as tvGenrePill, since bind passes one view for both fields.
     */
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView tvGenrePill;

    private ItemGenrePillBinding(@NonNull TextView rootView,
                                 @NonNull TextView tvGenrePill) {
        this.rootView = rootView;
        this.tvGenrePill = tvGenrePill;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGenrePillBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGenrePillBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Passing false makes inflate return the TextView itself rather than the parent, which is
        // what bind expects.
        View root = inflater.inflate(R.layout.item_genre_pill, parent, false);
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemGenrePillBinding bind(@NonNull View rootView) {
        // The annotation is not enforced at runtime, so a null is rejected here.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Justificación: el layout ya es un TextView como root, así que no
        // hay child-views con id que buscar.
        TextView root = (TextView) rootView;

        // Passing the view twice makes getRoot() and tvGenrePill return the same object.
        return new ItemGenrePillBinding(root, root);
    }
}
