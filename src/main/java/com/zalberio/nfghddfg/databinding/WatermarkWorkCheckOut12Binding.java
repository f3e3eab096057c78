/*
 * Binds the watermark_work_check_out_12 layout, a ConstraintLayout root with a plain View dot and
 * the TextViews tvCheckTime, tvCheckType, tvDate and tvLocation. Instances come only from bind,
 * reached directly or through either inflate overload. bind requires all five children and keeps
 * them in public final fields next to the private root.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 模板 12 - 考勤打卡
 */
public final class WatermarkWorkCheckOut12Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Declared as View rather than a widget type, so the lookup accepts whatever view class the
     * layout uses for this id.
     */
    @NonNull
    public final View dot;

    @NonNull
    public final TextView tvCheckTime;

    @NonNull
    public final TextView tvCheckType;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvLocation;

    /**
     * Only bind calls this, after each of the five lookups has returned a non-null view.
     */
    private WatermarkWorkCheckOut12Binding(@NonNull ConstraintLayout rootView, @NonNull View dot,
            @NonNull TextView tvCheckTime, @NonNull TextView tvCheckType, @NonNull TextView tvDate,
            @NonNull TextView tvLocation) {
        this.rootView = rootView;
        this.dot = dot;
        this.tvCheckTime = tvCheckTime;
        this.tvCheckType = tvCheckType;
        this.tvDate = tvDate;
        this.tvLocation = tvLocation;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWorkCheckOut12Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWorkCheckOut12Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached, with parent used only for layout params. Attachment, if
        // requested, happens through addView and needs a non-null parent.
        View root = inflater.inflate(R.layout.watermark_work_check_out_12, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWorkCheckOut12Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // Each step sets id before its lookup, so a break leaves the failing id behind. In a
        // layout where dot is missing, the block stops at the first step and the message names
        // dot, without any of the TextViews being looked up.
        missingId: {
            id = R.id.dot;
            View dot = ViewBindings.findChildViewById(rootView, id);
            if (dot == null) {
                break missingId;
            }

            id = R.id.tvCheckTime;
            TextView tvCheckTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckTime == null) {
                break missingId;
            }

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

            return new WatermarkWorkCheckOut12Binding((ConstraintLayout) rootView, dot, tvCheckTime,
                    tvCheckType, tvDate, tvLocation);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
