/*
 * Hosts a selector screen whose binding holds three image cards. inflateBinding builds that
 * binding from activity_component_selector. initView is empty, so no card gets a click handler
 * here, and onCreate only logs a tag after the base setup.
 */
package com.melrimex.junxinshow.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrimex.junxinshow.base.BaseActivity;
import com.tortefen.xjhz.R;

import unnamed.ActivityComponentSelectorBinding;
import unnamed.Logger;
import unnamed.ks3;
import unnamed.vi3;

public final class QWAComponentSelectorActivity extends BaseActivity<ActivityComponentSelectorBinding> {

    @Override
    public final vi3 inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_component_selector, null, false);
        // missingId follows the lookup in progress. For example, a layout that has the first two
        // cards but lacks cardGlitchVideo fails with an exception naming that id.
        int missingId = R.id.cardBeautyCamera;
        ImageView cardBeautyCamera = (ImageView) ks3.l(view, R.id.cardBeautyCamera);
        if (cardBeautyCamera != null) {
            missingId = R.id.cardCartoonEffect;
            ImageView cardCartoonEffect = (ImageView) ks3.l(view, R.id.cardCartoonEffect);
            if (cardCartoonEffect != null) {
                missingId = R.id.cardGlitchVideo;
                ImageView cardGlitchVideo = (ImageView) ks3.l(view, R.id.cardGlitchVideo);
                if (cardGlitchVideo != null) {
                    // The inflated root must be a ConstraintLayout, because it is cast before
                    // being passed to the binding.
                    return new ActivityComponentSelectorBinding((ConstraintLayout) view, cardBeautyCamera, cardCartoonEffect, cardGlitchVideo);
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void initView() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ComponentSelectorActivity");
    }
}
