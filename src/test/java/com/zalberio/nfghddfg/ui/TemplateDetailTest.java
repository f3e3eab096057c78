package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Template detail: shows info/{id}; the favourite button toggles the favourite on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateDetailTest {
    @Test
    public void showsTemplateAndTogglesFavourite() throws Exception {
        UiTestSupport.login();
        TemplateDetailActivity activity = UiTestSupport.detail("11001");
        assertEquals("清新写真", activity.binding.tvTitle.getText().toString());
        activity.binding.ivFavorite.performClick();
        await(() -> UiTestSupport.call((BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> answer) ->
                new PublicRepository().getUserModuleList(1, 20, answer)).size() == 1);
    }
}
