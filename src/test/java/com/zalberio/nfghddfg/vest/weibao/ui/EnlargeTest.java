/*
 * Exercises the magnifier's zoom buttons on a back camera that openWithBackCamera registers with
 * Robolectric's CameraManager shadow, with a zoom ratio range of 1x to 10x. CameraX binds that
 * camera, and the page opens at 5x. zoomButtonsAct checks the page's label and seek bar after a
 * tap on 3x. zoomButtonSetsTheCameraRatio observes CameraX's ZoomState to check that the camera
 * itself moved to 3x. WbSession does the login, the taps and the looper waits.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.EnlargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The magnifier binds the (Robolectric) back camera at 5x; its zoom buttons set the camera's zoom. The preview gets no frames here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class EnlargeTest {

    @Test
    public void zoomButtonsAct() throws Exception {
        EnlargeActivity page = openWithBackCamera();
        SeekBar zoom = page.findViewById(R.id.seekBarZoom);

        WbSession.tap(page.findViewById(R.id.btnZoom3x));
        assertEquals("3.0x", ((TextView) page.findViewById(R.id.tvZoomRatio)).getText().toString());
        // 22 here and 44 for the bound 5x match (ratio − 1) / (10 − 1) read as hundredths: 3x
        // gives 2/9 ≈ 0.22 and 5x gives 4/9 ≈ 0.44.
        assertEquals(22, zoom.getProgress());
    }

    /** The 3x button makes the camera magnify three times (its zoom ratio), not a third of the way along its range. */
    @Test
    public void zoomButtonSetsTheCameraRatio() throws Exception {
        EnlargeActivity page = openWithBackCamera();
        ZoomState[] state = {null};
        // The only camera registered is the first available camera info. observeForever keeps the
        // observer active without a lifecycle owner, and the one-element array lets the lambda
        // store the latest state.
        ProcessCameraProvider.getInstance(page).get().getAvailableCameraInfos().get(0).getZoomState().observeForever(z -> state[0] = z);

        WbSession.tap(page.findViewById(R.id.btnZoom3x));
        // Waiting for a ratio other than 5 skips the 5x state the observer receives first, so the
        // assertion sees the state after the tap.
        WbSession.idleUntil(() -> state[0] != null && state[0].getZoomRatio() != 5f);
        assertEquals(3f, state[0].getZoomRatio(), 0.01f);
    }

    /** Logs in, gives Robolectric one back camera (zoom 1x..10x) and opens the magnifier, bound at 5x. */
    private static EnlargeActivity openWithBackCamera() throws Exception {
        WbSession.login();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(back);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        // The 1..10 ratio range set here is the range that the seek bar positions and the 5x start
        // are measured against.
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 10f));
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1920, 1080)) // the HAL's formats: BLOB (JPEG), YUV_420_888, IMPLEMENTATION_DEFINED (PRIVATE)
                .addOutputSize(0x23, new Size(1920, 1080)).addOutputSize(0x22, new Size(1920, 1080))
                .addOutputSize(0x22, new Size(640, 480)).addOutputSize(0x23, new Size(640, 480)).build());
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ((ShadowCameraManager) Shadow.extract(cameras)).addCamera("0", back);
        EnlargeActivity page = Robolectric.buildActivity(EnlargeActivity.class).setup().get();
        SeekBar zoom = page.findViewById(R.id.seekBarZoom);
        WbSession.idleUntil(() -> zoom.getProgress() == 44); // bound: 5x of its 1x..10x range
        return page;
    }
}
