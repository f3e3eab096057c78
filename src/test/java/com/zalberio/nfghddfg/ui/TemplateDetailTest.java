/*
 * Opens template screens the way the H5 page does, through MFCJSInterface.call with a JSON message
 * of callbackId, ts and params. The first test follows router.openTemplate to
 * TemplateDetailActivity, checks its title and confirms a favourite click through the server's
 * module list. The second test follows router.openPage to MFCMoreTemplateActivity, checks the
 * category listing, then switches tabs from the all-tabs overlay. In both tests, the started
 * intent is taken from the application's shadow and built into a live activity.
 */
package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.bridge.MFCJSInterface;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity;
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
        // The intent that the bridge started is read from the application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TemplateDetailActivity.class.getName(), opened.getComponent().getClassName());
        TemplateDetailActivity activity = Robolectric.buildActivity(TemplateDetailActivity.class, opened).setup().get();
        await(() -> activity.getTemplateDetail() != null);
        // The title is the one the backend sends for template 11001.
        assertEquals("清新写真", activity.binding.tvTitle.getText().toString());
        activity.binding.ivFavorite.performClick();
        // Polls the user's module list (page 1, 20 per page) until it holds exactly one entry, the
        // template just favoured.
        await(() -> UiTestSupport.call((BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> answer) ->
                new PublicRepository().getUserModuleList(1, 20, answer)).size() == 1);
    }

    /** The page's router.openPage "category" {tabId:1, categoryId:102} opens the more-template screen on 古风, listing its template; the all-tabs button opens the overlay, where 写真 is picked. */
    @Test
    public void categoryPageListsTemplatesAndPicksFromAllTabs() throws Exception {
        UiTestSupport.login();
        Application app = RuntimeEnvironment.getApplication();
        // The inner params carry the tabId and categoryId that the category page opens on.
        new MFCJSInterface(new WebView(app)).call("router.openPage", new JSONObject().put("callbackId", "1")
                .put("ts", System.currentTimeMillis()).put("params", new JSONObject().put("name", "category")
                        .put("params", new JSONObject().put("tabId", 1).put("categoryId", 102))).toString());
        MFCMoreTemplateActivity page = Robolectric.buildActivity(MFCMoreTemplateActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = page.binding.recyclerView;
        await(() -> list.getAdapter().getItemCount() == 1 && "古风换装".equals(firstTitle(list)) && !page.isLoading()); // a pick while loading is dropped

        // ivMoreTab shows the all-tabs overlay at once, so its visibility is checked without
        // waiting.
        page.binding.ivMoreTab.performClick();
        View overlay = page.findViewById(R.id.layoutAllTabsOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        GridView grid = page.findViewById(R.id.gvAllTabs);
        // getView with no recycled view builds the first cell afresh; clicking its tv_tab runs the
        // listener the adapter attached.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_tab).performClick();
        // The list reloads with two templates, with 清新写真 first.
        await(() -> list.getAdapter().getItemCount() == 2 && "清新写真".equals(firstTitle(list)));
        assertEquals(View.GONE, overlay.getVisibility());
        // Picking from the overlay hides the overlay and selects tab position 0 in the tab layout.
        assertEquals(0, page.binding.tabLayout.getSelectedTabPosition());
    }

    private static String firstTitle(RecyclerView list) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Returns null while position 0 has no laid-out holder, so await keeps going instead of
        // failing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString();
    }
}
