package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.bridge.MFCJSInterface;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Template detail opened by the H5 page's router.openTemplate: shows info/{id}; the favourite button toggles the favourite on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateDetailTest {
    @Test
    public void showsTemplateAndTogglesFavourite() throws Exception {
        UiTestSupport.login();
        Application app = RuntimeEnvironment.getApplication();
        new MFCJSInterface(new WebView(app)).call("router.openTemplate", new JSONObject().put("callbackId", "1")
                .put("ts", System.currentTimeMillis()).put("params", new JSONObject().put("id", "11001")).toString());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TemplateDetailActivity.class.getName(), opened.getComponent().getClassName());
        TemplateDetailActivity activity = Robolectric.buildActivity(TemplateDetailActivity.class, opened).setup().get();
        await(() -> activity.getTemplateDetail() != null);
        assertEquals("清新写真", activity.binding.tvTitle.getText().toString());
        activity.binding.ivFavorite.performClick();
        await(() -> UiTestSupport.call((BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> answer) ->
                new PublicRepository().getUserModuleList(1, 20, answer)).size() == 1);
    }
}
