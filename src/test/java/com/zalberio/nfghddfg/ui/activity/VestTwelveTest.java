/*
 * Walks text-to-video in audit mode, starting from the MFCVestTwelveActivity home and building
 * each next activity from the intent the previous one started. The chain runs from the text page
 * to the progress page to the result page, whose video UiTestSupport.assertPlaysAVideo checks.
 * View type 0 is set on stubserver.BackendServer before login, so the home runs in audit mode.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The mxj Twelve home in audit mode: text-to-video refuses a sensitive text; a clean one runs through the progress screen to a result page that plays the video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class) // its Retrofit answers on the main looper, as on a device
public class VestTwelveTest {
    @Test
    public void textBecomesAVideoResult() throws Exception {
        stubserver.BackendServer.setPayPopViewType(0);
        UiTestSupport.login();
        MFCVestTwelveActivity home = Robolectric.buildActivity(MFCVestTwelveActivity.class).setup().get();
        home.findViewById(R.id.llTextToVideo).performClick();
        // The start is read at once with getNextStartedActivity and no wait, so the click must
        // open the text page synchronously.
        Intent toText = shadowOf(home).getNextStartedActivity();
        ZAWImageToVideoActivity text = Robolectric.buildActivity(ZAWImageToVideoActivity.class, toText).setup().get();

        ((EditText) text.findViewById(R.id.etInput)).setText("一段违禁的文字");
        text.findViewById(R.id.btnGenerate).performClick();
        // The wait is for any toast; only the prefix of its text is asserted.
        UiTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文字内容包含敏感词"));
        // The refused text must start nothing.
        assertNull(shadowOf(text).peekNextStartedActivity());

        ((EditText) text.findViewById(R.id.etInput)).setText("海边奔跑的小狗");
        Thread.sleep(600); // the button ignores a second tap within 500 ms
        text.findViewById(R.id.btnGenerate).performClick();
        // UiTestSupport.nextStarted waits for the next started intent.
        Intent toProgress = UiTestSupport.nextStarted(text);
        assertEquals(MFCCreationProgressVestActivity.class.getName(), toProgress.getComponent().getClassName());
        Activity progress = Robolectric.buildActivity(MFCCreationProgressVestActivity.class, toProgress).setup().get();
        // The progress page moves on to the result page by itself, with no tap needed.
        Intent toResult = UiTestSupport.nextStarted(progress);
        assertEquals(MFCCreationResultActivity.class.getName(), toResult.getComponent().getClassName());
        UiTestSupport.assertPlaysAVideo(Robolectric.buildActivity(MFCCreationResultActivity.class, toResult).setup().get());
    }
}
