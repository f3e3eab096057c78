/*
 * Tests favourites in the weibao vest against the backend. One test adds template 11002 through
 * FavoriteManager, follows the profile's favourites entry to QWAFavoriteActivity, opens the detail
 * from the row and un-stars it. The other taps the star on TemplateDetailVestActivity twice and
 * checks the server's list after each tap. Both first log in and store the pay-pop list in
 * PayPopManager. listed asks the server for the user's first 50 modules and reports whether a
 * template is among them.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWAFavoriteActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A favourited template shows in the profile's favourites, opens its detail, and leaves the list when its star is tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class FavoriteTest {

    @Test
    public void favouriteListedOpenedAndRemoved() throws Exception {
        WbSession.login();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList)); // as the splash leaves it
        // The flag takes the isFavorite argument, so the wait below ends only once the callback
        // reports a favourite; onError leaves it false.
        boolean[] added = {false};
        FavoriteManager.Companion.getInstance().addFavorite(11002, new FavoriteManager.FavoriteCallback() {
            @Override public void onSuccess(boolean isFavorite) { added[0] = isFavorite; }
            @Override public void onError(String errorMsg) { }
        });
        WbSession.idleUntil(() -> added[0]);

        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        WbSession.tap(profile.findViewById(R.id.item_favorite));
        // WbSession.next returns the intent the profile started for QWAFavoriteActivity, and the
        // favourites page is built from it.
        QWAFavoriteActivity page = Robolectric.buildActivity(QWAFavoriteActivity.class, WbSession.next(profile, QWAFavoriteActivity.class)).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The view holder check makes sure the row is laid out before its itemView is clicked.
        WbSession.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toDetail = WbSession.next(page, TemplateDetailActivity.class);
        // The id goes to the detail as a string extra named template_id, while addFavorite took it
        // as a number.
        assertEquals("11002", toDetail.getStringExtra("template_id"));
        // The star inside the row removes the favourite; the empty view showing while the list is
        // hidden means the row count fell to zero.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_star).performClick();
        WbSession.idleUntil(() -> page.findViewById(R.id.emptyView).getVisibility() == android.view.View.VISIBLE && !list.isShown());
    }

    /** On the audit-mode detail, a second tap on the star takes the favourite out again. */
    @Test
    public void detailStarTappedTwiceUndoesTheFavourite() throws Exception {
        WbSession.login();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList));
        TemplateDetailVestActivity detail = Robolectric.buildActivity(TemplateDetailVestActivity.class,
                new Intent().putExtra("template_id", "11001")).setup().get();
        // The detail's title appearing means template 11001 has loaded and the star can be tapped.
        WbSession.idleUntil(() -> "清新写真".equals(((TextView) detail.findViewById(R.id.tvTitle)).getText().toString()));
        // The starting state is read from the server instead of assumed, so each tap only has to
        // flip it, whether or not 11001 was already a favourite.
        boolean before = listed(11001);

        WbSession.tap(detail.findViewById(R.id.ivFavorite));
        WbSession.idleUntil(() -> listed(11001) != before);
        ShadowLooper.idleMainLooper(); // the page's own reply
        WbSession.tap(detail.findViewById(R.id.ivFavorite));
        WbSession.idleUntil(() -> listed(11001) == before);
    }

    private static boolean listed(long templateId) {
        try {
            // The query covers page 1 with 50 entries, so a favourite beyond the first 50 would
            // read as not listed.
            List<SzkjModuleRespAPPVO> list = WbSession.call(answer -> new PublicRepository().getUserModuleList(1, 50, answer));
            // The null check comes first because comparing the Long id with == against a long
            // unboxes it.
            return list.stream().anyMatch(m -> m.getId() != null && m.getId() == templateId);
        } catch (Exception e) {
            // Wrapping the failure in an unchecked AssertionError keeps listed free of checked
            // exceptions, so it can be called inside the idleUntil conditions.
            throw new AssertionError(e);
        }
    }
}
