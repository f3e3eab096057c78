package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateDetailActivity.class)
                .putExtra("template_id", "11001");
        TemplateDetailActivity activity = Robolectric.buildActivity(TemplateDetailActivity.class, intent).setup().get();
        await(() -> activity.getTemplateDetail() != null);
        assertEquals("清新写真", activity.binding.tvTitle.getText().toString());
        activity.binding.ivFavorite.performClick();
        int[] favourites = {-1};
        await(() -> {
            new PublicRepository().getUserModuleList(1, 20, new BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>>() {
                public void onSuccess(List<SzkjModuleRespAPPVO> list) { favourites[0] = list.size(); }
                public void onError(int code, String message) { }
            });
            return favourites[0] == 1;
        });
    }
}
