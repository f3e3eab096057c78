/*
 * Shows a waiting screen while a server-side make job runs. The job is either resumed from a
 * request ID passed in the intent, or created from the intent's template and image data. onCreate
 * reads every extra, derives the poll interval from make_time, shows a template video or cover
 * image, then either starts the progress display and status polling, or asks CreationTaskManager
 * to create the job from face-library IDs or a local image file, each path with its own callback.
 * Progress and polling run on two main-looper Handlers through the TimerRunnable instances held in
 * progressRunnable and pollRunnable, which the stop methods cancel and null. The static handler
 * methods match error text and switch the screen into a failure state, while deliverPendingResult
 * and openResultPage hand a finished result to QWACreationResultActivity and close this screen.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjMakeModuleRespAPPVO;
import com.google.android.material.imageview.ShapeableImageView;
import com.tortefen.xjhz.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ActivityBinding;
import unnamed.ActivityCreationProgressBinding;
import unnamed.ActivityRunnable;
import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.ArrayUtils;
import unnamed.ClickListener;
import unnamed.CompletionListener;
import unnamed.CreationException;
import unnamed.CreationTaskManager;
import unnamed.DeviceInfoUtils;
import unnamed.DeviceType;
import unnamed.DialogCallback;
import unnamed.DialogUtils;
import unnamed.ErrorListener;
import unnamed.FaceCallback;
import unnamed.KtUtils;
import unnamed.LocalImageCallback;
import unnamed.Logger;
import unnamed.MultiImageCallback;
import unnamed.NumberUtils;
import unnamed.PreparedListener;
import unnamed.QueryCallback;
import unnamed.StringUtils;
import unnamed.TimerRunnable;
import unnamed.ToastUtil;
import unnamed.TouchListener;
import unnamed.ViewBindingUtil;
import unnamed.ViewClearTarget;
import unnamed.ViewClickUtils;
import unnamed.WindowUtils;

/**
 * Its binding type is built by inflateBinding. Back navigation through onBackPressed is blocked
 * for the whole life of the screen.
 */
public final class QWACreationProgressActivity extends BaseActivity<ActivityCreationProgressBinding> {
    public static final int DEFAULT_FLAG;
    /**
     * Copied from the "free_creation_allowed" preference in onCreate and forwarded as
     * is_free_created. onDestroy resets that preference to false, so a later instance reads false
     * unless something sets it again.
     */
    public boolean isFreeCreated;
    /**
     * Read from the template_points extra. Any value above 0 makes openResultPage send
     * is_points_created as true.
     */
    public long templatePoints;
    public boolean isFreeTemplate;
    /**
     * These three fields are consumed together by deliverPendingResult, which opens the result
     * page only when all three are non-null and then clears them, so the same result is not
     * delivered twice.
     */
    public Integer pendingResultType;
    public SzkjMakeModuleRespAPPVO pendingResult;
    public ArrayList pendingImageList;
    public boolean isUsingFaceLibrary;
    /**
     * Expected make time from the make_time extra, treated as seconds: formatEstimatedTime shows
     * it in seconds or minutes, initView compares it with 60, and onCreate converts a third of it
     * to milliseconds. It is 0 when the extra is absent.
     */
    public long makeTime;
    /**
     * The poll task scheduled on pollHandler by startTimeout. stopTimeout cancels it and sets it
     * back to null.
     */
    public TimerRunnable pollRunnable;
    /**
     * Reset to 0 at each startTimeout.
     */
    public int pollCount;
    /**
     * The progress task posted on progressHandler by startProgressTimer. stopProgressTimer cancels
     * it and sets it back to null.
     */
    public TimerRunnable progressRunnable;
    /**
     * Wall-clock milliseconds recorded when startProgressTimer runs, together with a reset of
     * currentProgress and the bar to 0.
     */
    public long progressStartTime;
    public int currentProgress;
    public long resultCoverTime;
    public final String tag;
    public String processingImageUrl;
    public String localImagePath;
    /**
     * Defaults to 3, the same fallback onCreate uses for the template_type extra. A value of 1
     * enables the video preview, and onCreate maps the value to the make type sent to the task
     * manager.
     */
    public int templateType;
    public String templateId;
    public String templateTitle;
    public String faceId;
    /**
     * Starts as an empty array rather than null, so the length check in onCreate is safe when the
     * img_ids extra is absent.
     */
    public long[] imageIds;
    public String templateCoverUrl;
    public String templateVideoUrl;
    public final CreationTaskManager taskManager;
    /**
     * An empty string means no job ID. queryMakeStatus and startTimeout return early in that case,
     * and a non-empty value makes onCreate resume polling instead of creating a job.
     */
    public String makeRequestId;
    /**
     * Bound to the main looper, so the poll callbacks run on the UI thread and may touch views.
     */
    public final Handler pollHandler;
    /**
     * Poll period in milliseconds. The 10000 default is replaced by the value derived in onCreate.
     */
    public long pollInterval;
    public final int retryLimit;
    /**
     * Also carries the 30-second task posted by initView. onDestroy removes every message on this
     * handler, not only progressRunnable.
     */
    public final Handler progressHandler;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * All string fields start as "" and imageIds as an empty array, so the length() checks in the
     * methods below do not meet null before onCreate fills them from the intent.
     */
    public QWACreationProgressActivity() {
        tag = "CreationProgressActivity";
        processingImageUrl = "";
        localImagePath = "";
        templateType = 3;
        templateId = "";
        templateTitle = "";
        faceId = "";
        imageIds = new long[0];
        templateCoverUrl = "";
        templateVideoUrl = "";
        taskManager = new CreationTaskManager();
        makeRequestId = "";
        pollHandler = new Handler(Looper.getMainLooper());
        pollInterval = 10000L;
        retryLimit = 3;
        progressHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Static, and takes the activity explicitly. A match on any of the three markers hides the
     * loading GIF (only while the activity is alive), shows tip dialog 3 wired to DialogCallback
     * variant 0, and returns true. No match returns false with no side effect. Unlike the
     * violation and network handlers, this one leaves the poll and progress timers running.
     */
    public static final boolean handleNoFaceError(QWACreationProgressActivity activity, String message) {
        boolean handled = false;
        if (StringUtils.contains(message, "1008007001", false)
                || StringUtils.contains(message, "\u672a\u68c0\u6d4b\u5230\u4eba\u8138", false)
                || StringUtils.contains(message, "\u7167\u7247\u672a\u68c0\u6d4b\u5230\u4eba\u8138", false)) {
            Logger.log(activity.tag);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.loadProcessingImage();
            }
            DialogUtils.showTipDialog(activity, 3, new DialogCallback(activity, 0));
            handled = true;
        }
        return handled;
    }

    /**
     * A code argument equal to the constant is handled without looking at the message. Any other
     * code is handled only when the message contains that constant as text or the second marker,
     * and otherwise returns false at once. Handling hides the loading GIF, stops both timers,
     * re-applies fullscreen, and shows message dialog 8 wired to DialogCallback variant 1.
     */
    public static final boolean handleViolationError(int code, QWACreationProgressActivity activity, String message) {
        boolean handled;
        if (code != 1008007004) {
            handled = false;
            if (!StringUtils.contains(message, "1008007004", false)
                    && !StringUtils.contains(message, "\u8fdd\u89c4", false)) {
                return handled;
            }
        }
        Logger.log(activity.tag);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.loadProcessingImage();
        }
        activity.stopTimeout();
        activity.stopProgressTimer();
        activity.applyFullscreen();
        handled = true;
        DialogUtils.showMessageDialog(activity, 8,
                "\u60a8\u6240\u9009\u62e9\u7684\u7167\u7247\u6d89\u5acc\u8fdd\u89c4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4e00\u5f20\u540e\u91cd\u8bd5",
                new DialogCallback(activity, 1));
        return handled;
    }

    /**
     * The check passes if the message contains any one of twenty plain substrings. Because "500"
     * through "504" are matched as substrings, a message such as "HTTP 503" counts as well.
     * Handling stops polling and the progress timer and reveals the look-later link, but leaves
     * the progress views in place. The method returns false without side effects otherwise.
     */
    public static final boolean handleNetworkError(QWACreationProgressActivity activity, String message) {
        boolean handled = false;
        if (StringUtils.contains(message, "\u7cfb\u7edf\u9519\u8bef", false)
                || StringUtils.contains(message, "\u670d\u52a1\u5668\u9519\u8bef", false)
                || StringUtils.contains(message, "\u7f51\u7edc\u9519\u8bef", false)
                || StringUtils.contains(message, "500", false)
                || StringUtils.contains(message, "502", false)
                || StringUtils.contains(message, "503", false)
                || StringUtils.contains(message, "504", false)
                || StringUtils.contains(message, "timeout", false)
                || StringUtils.contains(message, "\u8fde\u63a5\u8d85\u65f6", false)
                || StringUtils.contains(message, "\u8bf7\u6c42\u8d85\u65f6", false)
                || StringUtils.contains(message, "\u6587\u4ef6\u4e0d\u5b58\u5728", false)
                || StringUtils.contains(message, "\u65e0\u6cd5\u4ece\u8def\u5f84\u521b\u5efa\u6587\u4ef6", false)
                || StringUtils.contains(message, "\u65e0\u6cd5\u521b\u5efa\u6587\u4ef6\u4e0a\u4f20\u8bf7\u6c42", false)
                || StringUtils.contains(message, "API\u8c03\u7528\u521b\u5efa\u5931\u8d25", false)
                || StringUtils.contains(message, "\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25", false)
                || StringUtils.contains(message, "\u4e0a\u4f20\u5931\u8d25", false)
                || StringUtils.contains(message, "\u521b\u5efa\u6587\u4ef6\u5931\u8d25", false)
                || StringUtils.contains(message, "\u6587\u4ef6\u8def\u5f84\u9519\u8bef", false)
                || StringUtils.contains(message, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", false)
                || StringUtils.contains(message, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", false)) {
            Logger.log(activity.tag);
            activity.stopTimeout();
            activity.stopProgressTimer();
            activity.binding.tvLookLater.setVisibility(0);
            handled = true;
        }
        return handled;
    }

    /**
     * Hides the progress area and stops only the progress timer. pollRunnable is not cancelled
     * here. The look-later link is then shown.
     */
    public static final void showLoadingFailure(QWACreationProgressActivity activity) {
        Logger.log(activity.tag);
        activity.binding.progressContainer.setVisibility(8);
        activity.stopProgressTimer();
        activity.binding.tvLookLater.setVisibility(0);
    }

    /**
     * Delivery happens only when result type, result and image list are all set. After
     * openResultPage, which also finishes this activity, the three pending fields are cleared.
     * When any one of them is missing, the method only logs.
     */
    public static final void deliverPendingResult(QWACreationProgressActivity activity) {
        Integer resultType = activity.pendingResultType;
        SzkjMakeModuleRespAPPVO result = activity.pendingResult;
        ArrayList imageList = activity.pendingImageList;
        String tag = activity.tag;
        if (resultType != null && result != null && imageList != null) {
            Logger.log(tag);
            activity.openResultPage(resultType, result, imageList);
            activity.pendingResultType = null;
            activity.pendingResult = null;
            activity.pendingImageList = null;
        } else {
            Logger.log(tag);
            Objects.toString(result);
            Objects.toString(imageList);
            Logger.log(tag);
        }
    }

    /**
     * Has three cases: a non-positive value gives a fixed text, under 60 shows the seconds, and 60
     * or more shows minutes rounded up through (seconds + 59) / 60. For example, 61 gives 120 / 60
     * = 2, 120 gives 179 / 60 = 2, and 121 gives 180 / 60 = 3.
     */
    public static String formatEstimatedTime(long seconds) {
        return seconds <= 0L ? "\u9884\u8ba1\u9700\u89811\u5206\u949f"
                : seconds < 60L ? "\u9884\u8ba1\u9700\u8981" + seconds + "\u79d2"
                : "\u9884\u8ba1\u9700\u8981" + (seconds + 59) / 60 + "\u5206\u949f";
    }

    @Override
    public final ActivityBinding inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_creation_progress, null, false);
        int id = R.id.bannerAdContainer;
        if ((FrameLayout) ViewBindingUtil.findChildViewById(view, R.id.bannerAdContainer) != null) {
            id = R.id.cardImageContainer;
            if ((RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.cardImageContainer) != null) {
                id = R.id.ivBack;
                ImageView ivBack = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivBack);
                if (ivBack != null) {
                    id = R.id.ivLoading;
                    ImageView ivLoading = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivLoading);
                    if (ivLoading != null) {
                        id = R.id.ivProcessingImage;
                        ShapeableImageView ivProcessingImage = (ShapeableImageView) ViewBindingUtil.findChildViewById(view, R.id.ivProcessingImage);
                        if (ivProcessingImage != null) {
                            id = R.id.loadingContainer;
                            LinearLayout loadingContainer = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.loadingContainer);
                            if (loadingContainer != null) {
                                id = R.id.navigationBar;
                                if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.navigationBar) != null) {
                                    id = R.id.progressBar;
                                    ProgressBar progressBar = (ProgressBar) ViewBindingUtil.findChildViewById(view, R.id.progressBar);
                                    if (progressBar != null) {
                                        id = R.id.progressContainer;
                                        LinearLayout progressContainer = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.progressContainer);
                                        if (progressContainer != null) {
                                            id = R.id.tvAiGenerated;
                                            if ((TextView) ViewBindingUtil.findChildViewById(view, R.id.tvAiGenerated) != null) {
                                                id = R.id.tvLookLater;
                                                TextView tvLookLater = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvLookLater);
                                                if (tvLookLater != null) {
                                                    id = R.id.tvProgressInfo;
                                                    TextView tvProgressInfo = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvProgressInfo);
                                                    if (tvProgressInfo != null) {
                                                        id = R.id.tvProgressText;
                                                        TextView tvProgressText = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvProgressText);
                                                        if (tvProgressText != null) {
                                                            id = R.id.tvTitle;
                                                            if ((TextView) ViewBindingUtil.findChildViewById(view, R.id.tvTitle) != null) {
                                                                id = R.id.videoPlayer;
                                                                VideoView videoPlayer = (VideoView) ViewBindingUtil.findChildViewById(view, R.id.videoPlayer);
                                                                if (videoPlayer != null) {
                                                                    return new ActivityCreationProgressBinding((ConstraintLayout) view, ivBack, ivLoading, ivProcessingImage, loadingContainer, progressBar, progressContainer, tvLookLater, tvProgressInfo, tvProgressText, videoPlayer);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void initView() {
        ConcurrentHashMap clickMap = ViewClickUtils.clickTimes;
        ImageView ivBack = binding.ivBack;
        ViewClickUtils.setOnClick(ivBack, new ClickListener(this, 0));
        TextView tvLookLater = binding.tvLookLater;
        ViewClickUtils.setOnClick(tvLookLater, new ClickListener(this, 1));
        String str = tag;
        Logger.log(str);
        Logger.log(str);
        long time = makeTime;
        // Only jobs expected to take 1 to 59 seconds take the hidden branch. A makeTime of 0, or
        // of 60 and above, shows the link at once. For example, 45 hides it, while 0 and 90 show
        // it.
        if (time > 0L && time < 60L) {
            Logger.log(str);
            binding.tvLookLater.setVisibility(8);
            // Short jobs hide "look later" and reveal it after 30 seconds.
            progressHandler.postDelayed(new ActivityRunnable(this, 3), 30000L);
        } else {
            Logger.log(str);
            binding.tvLookLater.setVisibility(0);
        }
        Logger.log(str);
    }

    /**
     * Writes false to the preference that onCreate copies into isFreeCreated. It is called from
     * onDestroy.
     */
    public final void disableFreeCreation() {
        String str = tag;
        Logger.log(str);
        AppPreferences.getInstance().putBoolean("free_creation_allowed", false);
        Logger.log(str);
    }

    /**
     * Runs three independent best-effort steps, each in its own try so that one failure does not
     * skip the rest. The steps are a reflective setExtraFlags(1, 1) on the window's runtime class,
     * a reflective full-screen setSystemGestureExclusionRects declared on the direct superclass,
     * and touch listener variant 1 on the root. A missing method raises NoSuchMethodException,
     * which is caught and logged. configureWindow calls this method for device ordinal 2.
     */
    public final void setupGestureExclusion() {
        String str = tag;
        try {
            Logger.log(str);
            try {
                Class windowClass = getWindow().getClass();
                Class[] paramTypes = new Class[2];
                // Both parameter types are int, matching the two boxed ints passed to invoke
                // below.
                paramTypes[1] = paramTypes[0] = int.class;
                windowClass.getMethod("setExtraFlags", paramTypes).invoke(getWindow(), 1, 1);
                Logger.log(str);
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
            try {
                Class superclass = QWACreationProgressActivity.class.getSuperclass();
                Method declaredMethod;
                if (superclass != null) {
                    // getDeclaredMethod looks only at methods declared on that exact class, not
                    // inherited ones. setAccessible is then needed because the method may be
                    // non-public.
                    declaredMethod = superclass.getDeclaredMethod("setSystemGestureExclusionRects", List.class);
                } else {
                    declaredMethod = null;
                }
                if (declaredMethod != null) {
                    declaredMethod.setAccessible(true);
                    // The rectangle spans the whole display, so a 1080x2400 screen gives Rect(0,
                    // 0, 1080, 2400).
                    declaredMethod.invoke(this,
                            KtUtils.listOf(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels)));
                    Logger.log(str);
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
            try {
                binding.root.setOnTouchListener(new TouchListener(1, this));
                Logger.log(str);
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
            Logger.log(str);
        } catch (Exception e) {
            e.getMessage();
            Logger.log(str);
        }
    }

    /**
     * Captures the device type, excludes the full display from system gestures on API 29 and
     * later, and branches on the enum ordinal. Ordinal 2 runs setupGestureExclusion, while 3, 4
     * and all other values only log. The exclusion is applied again on API 30 and later, and touch
     * listener variant 0 is installed on the root. Each step is wrapped so that an exception only
     * logs.
     */
    public final void configureWindow() {
        String str = tag;
        try {
            Logger.log(str);
            DeviceType deviceType = DeviceInfoUtils.getDeviceType();
            // deviceType was read before refresh(), so the branch below uses the value from before
            // the refresh.
            DeviceInfoUtils.refresh();
            deviceType.toString();
            Logger.log(str);
            Logger.log(str);
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    getWindow()
                            .setSystemGestureExclusionRects(KtUtils.listOf(new Rect(0, 0,
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels)));
                    Logger.log(str);
                } catch (Exception e) {
                    e.getMessage();
                    Logger.log(str);
                }
            }
            // The branch depends on the declaration order of DeviceType's constants, so reordering
            // that enum changes which path runs.
            int ordinal = deviceType.ordinal();
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4) {
                        deviceType.toString();
                        Logger.log(str);
                    } else {
                        try {
                            Logger.log(str);
                            try {
                                Logger.log(str);
                                Logger.log(str);
                            } catch (Exception e) {
                                e.getMessage();
                                Logger.log(str);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            Logger.log(str);
                        }
                    }
                } else {
                    try {
                        Logger.log(str);
                        try {
                            Logger.log(str);
                            Logger.log(str);
                        } catch (Exception e) {
                            e.getMessage();
                            Logger.log(str);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        Logger.log(str);
                    }
                }
            } else {
                try {
                    Logger.log(str);
                    setupGestureExclusion();
                } catch (Exception e) {
                    e.getMessage();
                    Logger.log(str);
                }
            }
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    getWindow()
                            .setSystemGestureExclusionRects(KtUtils.listOf(new Rect(0, 0,
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels)));
                    Logger.log(str);
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
            try {
                // A view holds a single OnTouchListener, so this replaces the variant-1 listener
                // that setupGestureExclusion may have just installed.
                binding.root.setOnTouchListener(new TouchListener(0, this));
                Logger.log(str);
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
            Logger.log(str);
        } catch (Exception e) {
            e.getMessage();
            Logger.log(str);
        }
    }

    /**
     * Hides the system bars on API 29 and later. On older versions it only logs. Failures are
     * caught and logged.
     */
    public final void applyFullscreen() {
        String str = tag;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                WindowUtils.hideSystemBars(getWindow());
            }
            Logger.log(str);
        } catch (Exception e) {
            e.getMessage();
            Logger.log(str);
        }
    }

    /**
     * Despite its name, this hides the loading container and cancels the Glide request on
     * ivLoading, which stops the GIF started in onCreate. The visibility change always happens,
     * but the Glide clear runs only while the activity is alive, because Glide.with refuses a
     * destroyed activity. Any exception from the clear is swallowed.
     */
    public final void loadProcessingImage() {
        Logger.log(tag);
        binding.loadingContainer.setVisibility(8);
        if (!isFinishing() && !isDestroyed()) {
            ImageView imageView = binding.ivLoading;
            if (imageView != null) {
                try {
                    if (imageView.getContext() != null) {
                        Glide.with(imageView.getContext()).clear(new ViewClearTarget(imageView));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Sends the result type, result ID (empty string when getResult is null), title, a copy of the
     * image list and the pass-through flags to QWACreationResultActivity. is_points_created is
     * true only when templatePoints is above 0.
     */
    public final void openResultPage(int resultType, SzkjMakeModuleRespAPPVO szkjMakeModuleRespAPPVO, List list) {
        String str = tag;
        Logger.log(str);
        boolean isPointsCreated = templatePoints > 0L;
        Logger.log(str);
        Intent intent = new Intent(this, QWACreationResultActivity.class);
        intent.putExtra("result_type", resultType);
        String result = szkjMakeModuleRespAPPVO.getResult();
        intent.putExtra("result_id", result == null ? "" : result);
        intent.putExtra("result_title", templateTitle);
        intent.putStringArrayListExtra("result_images", new ArrayList<>((Collection) list));
        intent.putExtra("EXTRA_RESULTCOVER_TIME", resultCoverTime);
        intent.putExtra("is_points_created", isPointsCreated);
        intent.putExtra("is_free_created", isFreeCreated);
        intent.putExtra("is_free_template", isFreeTemplate);
        // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP (0x04000000), which clears any activities
        // above an existing result-screen instance instead of stacking a new one on top.
        intent.addFlags(67108864);
        Logger.log(str);
        startActivity(intent);
        // Finishing here keeps the waiting screen from sitting under the result screen.
        finish();
    }

    /**
     * Returns without a request when makeRequestId is empty. Otherwise the reply is handled by
     * QueryCallback, which is bound to this activity.
     */
    public final void queryMakeStatus() {
        int length = makeRequestId.length();
        String str = tag;
        if (length == 0) {
            Logger.log(str);
            return;
        }
        Logger.log(str);
        String requestId = makeRequestId;
        QueryCallback callback = new QueryCallback(this);
        taskManager.queryStatus(requestId, callback);
    }

    /**
     * Used as the default preview and as the fallback when video setup throws. It swaps the video
     * player out for the image view, and both branches load into ivProcessingImage.
     */
    public final void showCoverImage() {
        binding.videoPlayer.setVisibility(8);
        binding.ivProcessingImage.setVisibility(0);
        int length = templateCoverUrl.length();
        String str = tag;
        if (length > 0) {
            Logger.log(str);
            Logger.loadImage(this, templateCoverUrl, binding.ivProcessingImage);
        } else {
            Logger.log(str);
            Logger.loadImage(this, "", binding.ivProcessingImage);
        }
    }

    /**
     * Switches from the loading GIF to the progress area. It clears the GIF, shows the bar at 0,
     * records the start time, and writes the estimate text. For example, a makeTime of 90 gives
     * (90 + 59) / 60 = 2 minutes.
     */
    public final void startProgressTimer() {
        String str = tag;
        Logger.log(str);
        if (!isFinishing() && !isDestroyed()) {
            loadProcessingImage();
        }
        binding.progressContainer.setVisibility(0);
        binding.progressBar.setProgress(0);
        currentProgress = 0;
        progressStartTime = System.currentTimeMillis();
        binding.tvProgressInfo.setText("\u4f5c\u54c1\u6b63\u5728\u751f\u6210\uff0c" + formatEstimatedTime(makeTime));
        Logger.log(str);
        // Posted with no delay, so the first tick runs on the next pass of the main loop. The
        // field keeps the reference that stopProgressTimer needs in order to cancel it.
        TimerRunnable runnable = progressRunnable = new TimerRunnable(this, 0);
        progressHandler.post(runnable);
    }

    /**
     * Despite its name, this starts status polling. It needs a non-empty makeRequestId, resets
     * pollCount, and creates the poll task before querying.
     */
    public final void startTimeout() {
        int length = makeRequestId.length();
        String str = tag;
        if (length == 0) {
            Logger.log(str);
            return;
        }
        pollCount = 0;
        Logger.log(str);
        long intervalSeconds = pollInterval / 1000;
        Logger.log(str);
        pollRunnable = new TimerRunnable(this, 1);
        // Querying once immediately means the first status check is not delayed by a whole
        // interval. The first scheduled run then comes pollInterval later, for example after 15000
        // ms for a makeTime of 45.
        queryMakeStatus();
        Handler handler = pollHandler;
        TimerRunnable runnable = pollRunnable;
        handler.postDelayed(runnable, pollInterval);
    }

    /**
     * Safe to call repeatedly or before any start: a null runnable is skipped, and the field is
     * always left null.
     */
    public final void stopProgressTimer() {
        Logger.log(tag);
        TimerRunnable runnable = progressRunnable;
        if (runnable != null) {
            progressHandler.removeCallbacks(runnable);
        }
        progressRunnable = null;
    }

    /**
     * Works the same way as stopProgressTimer, for pollRunnable on pollHandler.
     */
    public final void stopTimeout() {
        Logger.log(tag);
        TimerRunnable runnable = pollRunnable;
        if (runnable != null) {
            pollHandler.removeCallbacks(runnable);
        }
        pollRunnable = null;
    }

    public final void onTimeoutPlaceholder() {
        Logger.log(tag);
    }

    /**
     * Does not call super, so the back key only shows a toast and never closes the screen.
     */
    @Override
    public final void onBackPressed() {
        Logger.log(tag);
        ToastUtil.show(this,
                "\u5236\u4f5c\u8fc7\u7a0b\u4e2d\u65e0\u6cd5\u8fd4\u56de\uff0c\u8bf7\u7b49\u5f85\u5236\u4f5c\u5b8c\u6210");
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String processingUrlExtra = getIntent().getStringExtra("processing_image_url");
        String requestId = "";
        // Each nullable string extra is coalesced to "" so the later length() checks are safe.
        processingImageUrl = processingUrlExtra == null ? "" : processingUrlExtra;
        String localPathExtra = getIntent().getStringExtra("local_image_path");
        localImagePath = localPathExtra == null ? "" : localPathExtra;
        templateType = getIntent().getIntExtra("template_type", 3);
        String templateIdExtra = getIntent().getStringExtra("template_id");
        templateId = templateIdExtra == null ? "" : templateIdExtra;
        String templateTitleExtra = getIntent().getStringExtra("template_title");
        templateTitle = templateTitleExtra == null ? "" : templateTitleExtra;
        isUsingFaceLibrary = getIntent().getBooleanExtra("is_using_face_library", false);
        long defaultId = 0L;
        getIntent().getLongExtra("face_num", 0L);
        String faceIdExtra = getIntent().getStringExtra("face_id");
        faceId = faceIdExtra == null ? "" : faceIdExtra;
        makeTime = getIntent().getLongExtra("make_time", 0L);
        long[] imageIdsExtra = getIntent().getLongArrayExtra("img_ids");
        imageIds = imageIdsExtra == null ? new long[0] : imageIdsExtra;
        String coverUrlExtra = getIntent().getStringExtra("template_cover_url");
        templateCoverUrl = coverUrlExtra == null ? "" : coverUrlExtra;
        String videoUrlExtra = getIntent().getStringExtra("template_video_url");
        templateVideoUrl = videoUrlExtra == null ? "" : videoUrlExtra;
        resultCoverTime = getIntent().getLongExtra("resultcover_time", 0L);
        templatePoints = getIntent().getLongExtra("template_points", 0L);
        isFreeTemplate = getIntent().getBooleanExtra("is_free_template", false);
        String requestIdExtra = getIntent().getStringExtra("make_request_id");
        // makeRequestId is replaced only by a non-empty extra, so an empty extra keeps the ""
        // default.
        if (requestIdExtra != null) {
            requestId = requestIdExtra;
        }
        int length = requestId.length();
        String str = tag;
        if (length > 0) {
            makeRequestId = requestId;
            Logger.log(str);
        }
        // The preference is read once here. onDestroy later writes it back to false.
        if (isFreeCreated = ((SharedPreferences) AppPreferences.getInstance().preferences).getBoolean("free_creation_allowed", false)) {
            Logger.log(str);
        }
        if (isFreeTemplate) {
            Logger.log(str);
        }
        Analytics.reportPage(Analytics.INSTANCE, this, "making_page", templateId, 8);
        // Poll interval: a third of the expected make time, kept between 5 and 30 seconds.
        long time = makeTime;
        long interval;
        // Integer division applies before the clamp. For example, 0 gives 10000, 14 gives 5000, 16
        // gives 16 / 3 = 5, so 5000, 45 gives 15000, and 120 gives 40000, capped to 30000.
        if (time <= 0L) {
            interval = 10000L;
        } else if (time < 15L) {
            interval = 5000L;
        } else {
            interval = time / 3 * 1000L;
            if (interval < 5000L) {
                interval = 5000L;
            } else if (interval > 30000L) {
                interval = 30000L;
            }
        }
        pollInterval = interval;
        Logger.log(str);
        long intervalSeconds = pollInterval / 1000;
        Logger.log(str);
        if (makeTime > 0L) {
            Logger.log(str);
            formatEstimatedTime(makeTime);
            Logger.log(str);
        } else {
            Logger.log(str);
        }
        initView();
        Logger.log(str);
        Logger.log(str);
        Logger.log(str);
        // The loading GIF is visible and the progress area hidden until startProgressTimer or one
        // of the error handlers changes them.
        binding.loadingContainer.setVisibility(0);
        binding.progressContainer.setVisibility(8);
        Logger.log(str);
        Logger.loadGif(this, R.mipmap.gif_loading2, binding.ivLoading);
        // The video preview is used only for template type 1 with a non-empty video URL. Every
        // other case shows the cover image.
        if (templateType == 1 && templateVideoUrl.length() > 0) {
            Logger.log(str);
            binding.ivProcessingImage.setVisibility(8);
            binding.videoPlayer.setVisibility(0);
            try {
                // http and https URLs go through setVideoURI. Anything else is treated as a local
                // file path for setVideoPath.
                boolean isRemote = StringUtils.startsWith(templateVideoUrl, "http://", false)
                        || StringUtils.startsWith(templateVideoUrl, "https://", false);
                Logger.log(str);
                if (isRemote) {
                    binding.videoPlayer.setVideoURI(Uri.parse(templateVideoUrl));
                    Logger.log(str);
                } else {
                    binding.videoPlayer.setVideoPath(templateVideoUrl);
                    Logger.log(str);
                }
                binding.videoPlayer.setOnPreparedListener(new PreparedListener(0, this));
                binding.videoPlayer.setOnCompletionListener(new CompletionListener(this, 0));
                binding.videoPlayer.setOnErrorListener(new ErrorListener(this, 0));
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
                e.printStackTrace();
                // Any exception during video setup falls back to the static cover image.
                showCoverImage();
            }
        } else {
            Logger.log(str);
            showCoverImage();
        }
        // A request ID means the job already exists, so only progress and polling start. Without
        // one, a job is created only when both templateId and processingImageUrl are non-empty. If
        // either is empty, the method only logs and the screen stays on the loading GIF with no
        // job.
        if (makeRequestId.length() > 0) {
            Logger.log(str);
            startProgressTimer();
            startTimeout();
        } else if (templateId.length() == 0) {
            Logger.log(str);
        } else if (processingImageUrl.length() == 0) {
            Logger.log(str);
            Logger.log(str);
        } else {
            Long parsedTemplateId = NumberUtils.toLongOrNull(templateId);
            // A non-numeric templateId becomes 0 rather than aborting.
            long templateIdValue = parsedTemplateId != null ? parsedTemplateId.longValue() : defaultId;
            Logger.log(str);
            Logger.log(str);
            int type = templateType;
            int makeType;
            // Type 2 maps to make type 2. Types 1 and 3, and any other value, map to make type 1.
            if (type != 1) {
                if (type == 2) {
                    Logger.log(str);
                    makeType = 2;
                } else {
                    if (type != 3) {
                        Logger.log(str);
                    } else {
                        Logger.log(str);
                    }
                    makeType = 1;
                }
            } else {
                Logger.log(str);
                makeType = 1;
            }
            Logger.log(str);
            Logger.log(str);
            Logger.log(str);
            Logger.log(str);
            Logger.log(str);
            Logger.log(str);
            Logger.log(str);
            Arrays.toString(imageIds);
            Logger.log(str);
            // With the face library, a non-empty imageIds array wins and is sent through
            // MultiImageCallback. Otherwise a numeric faceId is sent as a one-element list through
            // FaceCallback. An empty or non-numeric faceId finishes the activity.
            if (isUsingFaceLibrary) {
                Logger.log(str);
                Logger.log(str);
                Arrays.toString(imageIds);
                Logger.log(str);
                Logger.log(str);
                Logger.log(str);
                Logger.log(str);
                if (imageIds.length != 0) {
                    Logger.log(str);
                    List list = ArrayUtils.toList(imageIds);
                    list.toString();
                    Logger.log(str);
                    taskManager.createWithFaces(templateIdValue, makeType, list, new MultiImageCallback(this));
                } else if (faceId.length() > 0) {
                    Logger.log(str);
                    Logger.log(str);
                    Long parsedFaceId = NumberUtils.toLongOrNull(faceId);
                    if (parsedFaceId != null) {
                        List list = KtUtils.listOf(parsedFaceId);
                        list.toString();
                        Logger.log(str);
                        try {
                            taskManager.createWithFaces(templateIdValue, makeType, list, new FaceCallback(this));
                        } catch (Exception e) {
                            // The creation failure is rethrown as CreationException, which leaves
                            // onCreate, so the root.post at the end is not reached.
                            throw new CreationException();
                        }
                    } else {
                        Logger.log(str);
                        finish();
                    }
                } else {
                    Logger.log(str);
                    finish();
                }
                Logger.log(str);
            } else {
                Logger.log(str);
                Logger.log(str);
                Logger.log(str);
                Logger.log(str);
                // Without the face library, the local file must be named and must exist. Either
                // failure shows a toast and finishes before any request is made.
                if (localImagePath.length() == 0) {
                    Logger.log(str);
                    ToastUtil.show(this,
                            "\u672c\u5730\u56fe\u7247\u8def\u5f84\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5f00\u59cb\u5236\u4f5c");
                    finish();
                } else {
                    File file = new File(localImagePath);
                    if (!file.exists()) {
                        Logger.log(str);
                        ToastUtil.show(this,
                                "\u672c\u5730\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u5f00\u59cb\u5236\u4f5c");
                        finish();
                    } else {
                        file.length();
                        Logger.log(str);
                        Logger.log(str);
                        Logger.log(str);
                        Logger.log(str);
                        Logger.log(str);
                        Logger.log(str);
                        Logger.log(str);
                        taskManager.createWithLocalImage(templateIdValue, makeType, localImagePath, new LocalImageCallback(this));
                        Logger.log(str);
                    }
                }
            }
        }
        // Posted to the root so it runs after the view is attached. It is also reached after the
        // finish() calls above.
        binding.root.post(new ActivityRunnable(this, 2));
    }

    @Override
    public final void onDestroy() {
        String str = tag;
        super.onDestroy();
        stopTimeout();
        stopProgressTimer();
        progressHandler.removeCallbacksAndMessages(null);
        if (templateType == 1 && templateVideoUrl.length() > 0 && binding.videoPlayer.getVisibility() == 0) {
            try {
                binding.videoPlayer.stopPlayback();
                Logger.log(str);
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
        }
        applyFullscreen();
        disableFreeCreation();
    }

    @Override
    public final void onPause() {
        super.onPause();
        String str = tag;
        Logger.log(str);
        if (templateType == 1 && templateVideoUrl.length() > 0 && binding.videoPlayer.getVisibility() == 0) {
            try {
                if (binding.videoPlayer.isPlaying()) {
                    binding.videoPlayer.pause();
                    Logger.log(str);
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        String str = tag;
        Logger.log(str);
        if (templateType == 1 && templateVideoUrl.length() > 0 && binding.videoPlayer.getVisibility() == 0) {
            try {
                if (binding.videoPlayer.isPlaying()) {
                    Logger.log(str);
                } else {
                    binding.videoPlayer.start();
                    Logger.log(str);
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.log(str);
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(this, 1), 200L);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            binding.root.post(new ActivityRunnable(this, 0));
        }
    }
}
