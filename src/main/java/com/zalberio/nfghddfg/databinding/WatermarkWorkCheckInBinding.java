/*
 * Binds the watermark_work_check_in layout: a LinearLayout root holding the TextViews tvCheckType,
 * tvDate and tvLocation. Unlike the ConstraintLayout-rooted bindings, getRoot and the constructor
 * use LinearLayout, so bind needs a LinearLayout root. The inflate path and bind follow the same
 * order: inflate the tree, attach it if asked, then check each child and build the binding.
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
 * 打卡水印
 */
public final class WatermarkWorkCheckInBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvCheckType;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvLocation;

    /**
     * Stores the views that bind has already checked; called only from bind after all three
     * lookups succeed.
     */
    private WatermarkWorkCheckInBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvCheckType, @NonNull TextView tvDate, @NonNull TextView tvLocation) {
        this.rootView = rootView;
        this.tvCheckType = tvCheckType;
        this.tvDate = tvDate;
        this.tvLocation = tvLocation;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWorkCheckInBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWorkCheckInBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root itself. When attachToParent is true, addView adds
        // it to parent, which then must not be null.
        View root = inflater.inflate(R.layout.watermark_work_check_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWorkCheckInBinding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // Three lookups run in order, and the first null breaks out with id holding that lookup's
        // id. For example, a layout lacking tvLocation yields an exception naming tvLocation after
        // tvCheckType and tvDate were found.
        missingId: {
            id = R.id.tvCheckType;
            TextView tvCheckType = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckType == null) {
                break missingId;
            }

            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tvLocation;
            TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvLocation == null) {
                break missingId;
            }

            return new WatermarkWorkCheckInBinding((LinearLayout) rootView, tvCheckType, tvDate,
                    tvLocation);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
