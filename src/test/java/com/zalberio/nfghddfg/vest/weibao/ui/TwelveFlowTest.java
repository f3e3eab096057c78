package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPhotoSelectionActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestTwelveActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Audit mode, Twelve home: template -> detail -> gallery photo -> photo page -> creation progress -> result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class TwelveFlowTest {

    @Test
    public void templateBecomesAResult() throws Exception {
        WbSession.login();
        stubserver.BackendServer.setPayPopViewType(0);
        try {
            PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList));
            WWAVestTwelveActivity home = Robolectric.buildActivity(WWAVestTwelveActivity.class).setup().get();
            WbSession.idleUntil(() -> {
                RecyclerView row = home.findViewById(R.id.rvHorizontalList);
                return row != null && row.findViewHolderForAdapterPosition(0) != null;
            });
            ((RecyclerView) home.findViewById(R.id.rvHorizontalList)).findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent toDetail = WbSession.next(home, TemplateDetailVestActivity.class);
            assertEquals("11001", toDetail.getStringExtra("template_id"));

            TemplateDetailVestActivity detail = Robolectric.buildActivity(TemplateDetailVestActivity.class, toDetail).setup().get();
            WbSession.idleUntil(() -> { detail.findViewById(R.id.btnStartCreate).performClick(); return ShadowDialog.getLatestDialog() instanceof PhotoSelectionDialog; });
            ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
            ShadowActivity.IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
            shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(WbSession.photo()));
            Intent toPhoto = WbSession.next(detail, QZPhotoSelectionActivity.class);

            QZPhotoSelectionActivity photo = Robolectric.buildActivity(QZPhotoSelectionActivity.class, toPhoto).setup().get();
            WbSession.tap(photo.findViewById(R.id.btnStartCreate));
            WbSession.agree();
            Intent toProgress = WbSession.next(photo, QWACreationProgressVestActivity.class);

            QWACreationProgressVestActivity progress = Robolectric.buildActivity(QWACreationProgressVestActivity.class, toProgress).setup().get();
            Intent toResult = WbSession.next(progress, QWACreationResultActivity.class);
            QWACreationResultActivity result = Robolectric.buildActivity(QWACreationResultActivity.class, toResult).setup().get();
            assertEquals("清新写真", ((android.widget.TextView) result.findViewById(R.id.tvTitle)).getText().toString());
            assertFalse(toResult.getStringArrayListExtra("result_images").isEmpty());
        } finally {
            stubserver.BackendServer.setPayPopViewType(1);
        }
    }
}
