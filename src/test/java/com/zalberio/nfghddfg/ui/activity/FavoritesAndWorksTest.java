/*
 * Checks two screens against data the test first puts on the server: the favourites list and the
 * works collection. Each test logs in, seeds that data through FavoriteManager or
 * PublicRepository, and waits for each callback before building the activity with Robolectric. It
 * then polls with await until the RecyclerView shows the expected number of titled rows, and
 * asserts on row titles and on the next activity the page started. Both tests share the rows
 * helper and the logged-in session, and the second also uses the listener helper.
 */
package com.zalberio.nfghddfg.ui.activity;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.UiTestSupport;
import com.zalberio.nfghddfg.utils.FavoriteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Favourites list what was favourited, open the template detail and drop a removed one; the works collection lists a finished creation and opens its result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
public class FavoritesAndWorksTest {
    @Test
    public void favouritesListOpenAndRemove() throws Exception {
        UiTestSupport.login();
        // Favourites are added one after another, and each loop waits until its callback reports
        // isFavorite true. Both are stored before the page is built.
        for (long id : new long[] {11001, 11003}) {
            boolean[] done = {false};
            FavoriteManager.Companion.getInstance().addFavorite(id, new FavoriteManager.FavoriteCallback() {
                public void onSuccess(boolean isFavorite) { done[0] = isFavorite; }
                public void onError(String errorMsg) { }
            });
            await(() -> done[0]);
        }
        // setup() runs the page through create, start and resume, which is when it fetches its
        // list.
        MFCFavoriteActivity page = Robolectric.buildActivity(MFCFavoriteActivity.class).setup().get();
        await(() -> rows(page).size() == 2);
        List<String> names = new ArrayList<>();
        rows(page).forEach(r -> names.add(((TextView) r.findViewById(R.id.tv_title)).getText().toString()));
        // Sorting the titles makes the check independent of the order in which the list shows
        // them.
        Collections.sort(names);
        assertEquals(List.of("古风换装", "清新写真"), names);

        // Which of the two templates sits first depends on list order, so the test reads the
        // opened title back from the detail intent.
        View first = rows(page).get(0);
        first.performClick();
        Intent detail = UiTestSupport.nextStarted(page);
        assertEquals(TemplateDetailActivity.class.getName(), detail.getComponent().getClassName());
        String opened = detail.getStringExtra("template_title");
        // Tapping the star on the same row removes that favourite, so the list should shrink to
        // one row.
        first.findViewById(R.id.iv_star).performClick();
        await(() -> rows(page).size() == 1);
        // The remaining row must be the other template. If the opened title was 清新写真, then 古风换装 is
        // left, and the reverse also holds.
        assertEquals(opened.equals("清新写真") ? "古风换装" : "清新写真", ((TextView) rows(page).get(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void worksListAFinishedCreationAndOpenItsResult() throws Exception {
        UiTestSupport.login();
        // A one-element array lets the lambda store the request id that makeModuleWithImgIds
        // returns.
        String[] reqId = {null};
        PublicRepository repository = new PublicRepository();
        repository.makeModuleWithImgIds(11003, 1, Collections.emptyList(), listener(made -> reqId[0] = made.getResult()));
        await(() -> reqId[0] != null);
        // Each pass waits until a query answers with exactly that status, so the test sees 1 and
        // then 2 in order.
        for (int status : new int[] {1, 2}) { // the stand-in finishes on the second query
            int[] got = {0};
            repository.queryMakeModule(reqId[0], listener(made -> got[0] = made.getStatus()));
            await(() -> got[0] == status);
        }
        // The page is built only after the creation reports status 2, so the finished work is
        // expected in its list.
        QZWorksCollectionActivity page = Robolectric.buildActivity(QZWorksCollectionActivity.class).setup().get();
        await(() -> rows(page).size() == 1);
        assertEquals("古风换装", ((TextView) rows(page).get(0).findViewById(R.id.tv_title)).getText().toString());
        rows(page).get(0).performClick();
        assertEquals(MFCCreationResultActivity.class.getName(), UiTestSupport.nextStarted(page).getComponent().getClassName());
    }

    /**
     * Adapts a Consumer to OnResponseListener. onError does nothing, so an await on the consumed
     * value keeps polling after a failure.
     */
    private static BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> listener(java.util.function.Consumer<SzkjMakeModuleRespAPPVO> then) {
        return new BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO>() {
            public void onSuccess(SzkjMakeModuleRespAPPVO data) { then.accept(data); }
            public void onError(int code, String message) { }
        };
    }

    /** The list's rows on screen (those with a title). */
    private static List<View> rows(android.app.Activity page) {
        // Only direct children of the RecyclerView that contain a tv_title count, so any other
        // child views are left out.
        ViewGroup list = page.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_title) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
