/*
 * Holds the inflated watermark_weather layout together with its one required TextView, tvWeather.
 * Callers either use one of the inflate overloads, which end in bind, or pass an existing view
 * tree to bind directly. bind checks the child and then builds the immutable binding.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 天气水印
 */
public final class WatermarkWeatherBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot; bind casts the view it receives to
     * LinearLayout to fill this field.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvWeather;

    private WatermarkWeatherBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvWeather) {
        this.rootView = rootView;
        this.tvWeather = tvWeather;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWeatherBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWeatherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root.
        // Attaching is left to the explicit addView below, which needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.watermark_weather, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWeatherBinding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.tvWeather;
            TextView tvWeather = ViewBindings.findChildViewById(rootView, id);
            if (tvWeather == null) {
                break missingId;
            }

            return new WatermarkWeatherBinding((LinearLayout) rootView, tvWeather);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
