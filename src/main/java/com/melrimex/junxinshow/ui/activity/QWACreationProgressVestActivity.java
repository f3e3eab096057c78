/*
 * Runs the screen shown while a creation job is made on a server: it reads the job's inputs from
 * the launching intent, starts a new make request or resumes polling an existing request id, and
 * animates a progress display until the job finishes. Three main-looper handlers share this
 * activity's state: one re-runs a progress task, one polls the make result, and one holds delayed
 * timeouts. onCreate decides the path. A new request goes through the creation API with a face-id
 * list or a local file, and onMakeResponse feeds the returned id back onto the UI thread.
 * onDestroy cancels every pending task and animation, and clears the one-shot free-creation
 * preference.
 */
package com.melrimex.junxinshow.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjMakeModuleRespAPPVO;
import com.google.android.material.imageview.ShapeableImageView;
import com.tortefen.xjhz.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ActionRunnable;
import unnamed.ActivityCreationProgressVestBinding;
import unnamed.ActivityTask;
import unnamed.AnimatorEndListener;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ArrayCreateCallback;
import unnamed.ArrayUtils;
import unnamed.ClickListener;
import unnamed.CreationTaskManager;
import unnamed.DialogCallback;
import unnamed.DialogUtils;
import unnamed.FileCreateCallback;
import unnamed.KotlinHelper;
import unnamed.LayoutBinding;
import unnamed.ListCreateCallback;
import unnamed.NumberUtils;
import unnamed.StringUtils;
import unnamed.TaskCallback;
import unnamed.ToastUtil;
import unnamed.ViewClickUtils;
import unnamed.ViewLookup;
import unnamed.WindowUtils;

/**
 * The binding type parameter gives the view set that inflateBinding builds and that every method
 * reaches through this.binding.
 */
public final class QWACreationProgressVestActivity extends BaseActivity<ActivityCreationProgressVestBinding> {
    public static final int DEFAULT_VALUE = 0;

    public final String tag = "CreationProgressVest";
    public String processingImageUrl = "";
    public String localImagePath = "";
    /**
     * Defaults to 3, which onCreate maps to the same request type as 1 because only 2 gets its own
     * value.
     */
    public int templateType = 3;
    public String templateId = "";
    public String templateTitle = "";
    public boolean isUsingFaceLibrary = false;
    public String faceId = "";
    public long makeTime = 0;
    public long[] imageIds = new long[0];
    public long resultCoverTime = 0;
    public long templatePoints = 0;
    public boolean isFreeTemplate = false;
    public boolean freeCreationAllowed = false;
    public String makeRequestId = "";
    public final CreationTaskManager creationApi = new CreationTaskManager();
    /**
     * Set back to 0 each time startPolling runs; maxPollAttempts is the limit kept next to it.
     */
    public int pollAttempts = 0;
    /**
     * All three handlers use the main looper, so their posted runnables run on the UI thread and
     * may touch views directly.
     */
    public final Handler pollHandler = new Handler(Looper.getMainLooper());
    public ActionRunnable pollTask;
    /**
     * Only the starting value; onCreate recomputes it from makeTime before any polling is
     * scheduled.
     */
    public long pollDelay = 10000L;
    public final int maxPollAttempts = 3;
    public final Handler progressHandler = new Handler(Looper.getMainLooper());
    public ActionRunnable progressTask;
    public int progressValue = 0;
    public long progressStartTime = 0;
    public int progressStep = 0;
    public final List<String> loadingMessages = KotlinHelper.listOf("正在为您创作精彩内容...", "AI 正在施展魔法...", "灵感正在碰撞...", "创意正在成形...", "即将呈现精彩...");
    public AnimatorSet pulseAnimator;
    public ObjectAnimator rotateAnimator;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public ActionRunnable timeoutTask;

    public QWACreationProgressVestActivity() {
    }

    @Override
    public final LayoutBinding inflateBinding(LayoutInflater inflater) {
        // Inflated without a parent so the binding root can be attached by the base class later.
        View root = inflater.inflate(R.layout.activity_creation_progress_vest, null, false);
        // Holds the id of the lookup being tried, so after a failed lookup it names the view that
        // was missing.
        int id;
        // Each required child is looked up in turn; the first missing one is reported below
        missing:
        {
            id = R.id.animationContainer;
            if ((FrameLayout) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.glowRing;
            View glowRing = ViewLookup.findChildViewById(root, id);
            if (glowRing == null) break missing;
            id = R.id.ivBack;
            ImageView ivBack = (ImageView) ViewLookup.findChildViewById(root, id);
            if (ivBack == null) break missing;
            id = R.id.ivLoading;
            ImageView ivLoading = (ImageView) ViewLookup.findChildViewById(root, id);
            if (ivLoading == null) break missing;
            id = R.id.ivProcessingImage;
            if ((ShapeableImageView) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.loadingContainer;
            if ((LinearLayout) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.navigationBar;
            if ((LinearLayout) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewLookup.findChildViewById(root, id);
            if (progressBar == null) break missing;
            id = R.id.progressContainer;
            LinearLayout progressContainer = (LinearLayout) ViewLookup.findChildViewById(root, id);
            if (progressContainer == null) break missing;
            id = R.id.pulseCircle;
            View pulseCircle = ViewLookup.findChildViewById(root, id);
            if (pulseCircle == null) break missing;
            id = R.id.statusContainer;
            if ((LinearLayout) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.tvLoadingText;
            TextView tvLoadingText = (TextView) ViewLookup.findChildViewById(root, id);
            if (tvLoadingText == null) break missing;
            id = R.id.tvLookLater;
            TextView tvLookLater = (TextView) ViewLookup.findChildViewById(root, id);
            if (tvLookLater == null) break missing;
            id = R.id.tvProgressInfo;
            TextView tvProgressInfo = (TextView) ViewLookup.findChildViewById(root, id);
            if (tvProgressInfo == null) break missing;
            id = R.id.tvProgressText;
            TextView tvProgressText = (TextView) ViewLookup.findChildViewById(root, id);
            if (tvProgressText == null) break missing;
            id = R.id.tvSubText;
            TextView tvSubText = (TextView) ViewLookup.findChildViewById(root, id);
            if (tvSubText == null) break missing;
            id = R.id.tvTitle;
            if ((TextView) ViewLookup.findChildViewById(root, id) == null) break missing;
            id = R.id.videoPlayer;
            if ((VideoView) ViewLookup.findChildViewById(root, id) == null) break missing;
            // Only the views later used through the binding are passed in; the other lookups just
            // check that the layout contains them.
            return new ActivityCreationProgressVestBinding((ConstraintLayout) root, glowRing, ivBack, ivLoading,
                    progressBar, progressContainer, pulseCircle, tvLoadingText, tvLookLater, tvProgressInfo,
                    tvProgressText, tvSubText);
        }
        // Reached only by a break, and id then holds the failed lookup, so the message names that
        // resource, for example its package-qualified entry name.
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void initView() {
        // Touches the click utility's static state so it is initialised before use
        ConcurrentHashMap clickMap = ViewClickUtils.clickMap;
        ImageView ivBack = ((ActivityCreationProgressVestBinding) this.binding).ivBack;
        ViewClickUtils.bindClick(ivBack, new ClickListener(this, 0));

        TextView tvLookLater = ((ActivityCreationProgressVestBinding) this.binding).tvLookLater;
        ViewClickUtils.bindClick(tvLookLater, new ClickListener(this, 1));

        ((ActivityCreationProgressVestBinding) this.binding).tvProgressInfo.setText("预计需要" + (makeTime <= 0 ? "1分钟" : makeTime < 60 ? makeTime + "秒" : (makeTime + 59) / 60 + "分钟"));

        // Short jobs hide "look later" for the first 30 seconds
        if (makeTime > 0 && makeTime < 60) {
            ((ActivityCreationProgressVestBinding) this.binding).tvLookLater.setVisibility(View.GONE);
            // No reference to this task is kept, so it is removed only by the
            // removeCallbacksAndMessages(null) call in onDestroy.
            timeoutHandler.postDelayed(new ActivityTask(this, 1), 30000L);
        } else {
            ((ActivityCreationProgressVestBinding) this.binding).tvLookLater.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true only after it has shown the dialog: the numeric code matches, or the message
     * contains that code or the "违规" text, with case-insensitive matching.
     */
    public final boolean handleViolation(int code, String message) {
        if (code == 1008007004 ||
                StringUtils.contains(message, "1008007004", false) ||
                StringUtils.contains(message, "违规", false)) {
            DialogUtils.showDialog(this, 8, "您所选择的照片涉嫌违规，请重新选择一张后重试", new DialogCallback(this, 0));
            return true;
        }
        return false;
    }

    /**
     * Runs from onDestroy; below API 29 it does nothing, and any exception from the window
     * adjustment is caught and only logged with the tag.
     */
    public final void configureWindow() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                WindowUtils.adjustWindow(getWindow());
            }
        } catch (Exception e) {
            e.getMessage();
            AppUtils.log(tag);
        }
    }

    /**
     * Resets the bar and progressValue to 0 and records the start time before the first run, so
     * the progress task measures from this call.
     */
    public final void startProgress() {
        AppUtils.log(tag);
        ((ActivityCreationProgressVestBinding) this.binding).progressContainer.setVisibility(View.VISIBLE);
        ((ActivityCreationProgressVestBinding) this.binding).progressBar.setProgress(0);
        progressValue = 0;
        progressStartTime = System.currentTimeMillis();
        ((ActivityCreationProgressVestBinding) this.binding).tvSubText.setText("正在生成您的作品");
        progressTask = new ActionRunnable(this, 0);
        // The first run is posted with no delay; only removeCallbacks on progressTask, in
        // onDestroy or showCompleteState, stops it.
        progressHandler.post(progressTask);
    }

    /**
     * Needs a request id: with an empty one it only logs and schedules nothing.
     */
    public final void startPolling() {
        if (makeRequestId.length() == 0) {
            AppUtils.log(tag);
            return;
        }

        pollAttempts = 0;
        // A new runnable replaces any earlier pollTask reference, so stopPolling can remove only
        // the latest one.
        pollTask = new ActionRunnable(this, 1);

        if (makeRequestId.length() != 0) {
            // Queries the result at once, then the delayed post below schedules pollTask one
            // pollDelay later.
            creationApi.queryMakeResult(makeRequestId, new TaskCallback(this));
        }
        Handler handler = pollHandler;
        ActionRunnable task = pollTask;
        handler.postDelayed(task, pollDelay);
    }

    public final void stopPolling() {
        ActionRunnable task = pollTask;
        if (task != null) {
            pollHandler.removeCallbacks(task);
        }
        pollTask = null;
    }

    @Override
    public final void onBackPressed() {
        AppUtils.log(tag);
        ToastUtil.show(this, "制作过程中无法返回，请等待制作完成");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String stringExtra = getIntent().getStringExtra("processing_image_url");
        // Every missing string extra becomes "", so the length checks later in onCreate never see
        // null.
        if (stringExtra == null) stringExtra = "";
        this.processingImageUrl = stringExtra;

        String stringExtra2 = getIntent().getStringExtra("local_image_path");
        if (stringExtra2 == null) stringExtra2 = "";
        this.localImagePath = stringExtra2;

        this.templateType = getIntent().getIntExtra("template_type", 3);

        String stringExtra3 = getIntent().getStringExtra("template_id");
        if (stringExtra3 == null) stringExtra3 = "";
        this.templateId = stringExtra3;

        String stringExtra4 = getIntent().getStringExtra("template_title");
        if (stringExtra4 == null) stringExtra4 = "";
        this.templateTitle = stringExtra4;

        this.isUsingFaceLibrary = getIntent().getBooleanExtra("is_using_face_library", false);

        this.getIntent().getLongExtra("face_num", 0L);

        String stringExtra5 = getIntent().getStringExtra("face_id");
        if (stringExtra5 == null) stringExtra5 = "";
        this.faceId = stringExtra5;

        this.makeTime = getIntent().getLongExtra("make_time", 0L);

        long[] longArrayExtra = getIntent().getLongArrayExtra("img_ids");
        // A missing id array becomes an empty one, which sends the face-library branch on to the
        // single faceId.
        if (longArrayExtra == null) longArrayExtra = new long[0];
        this.imageIds = longArrayExtra;

        this.getIntent().getStringExtra("template_cover_url");
        this.getIntent().getStringExtra("template_video_url");

        this.resultCoverTime = getIntent().getLongExtra("resultcover_time", 0L);
        this.templatePoints = getIntent().getLongExtra("template_points", 0L);
        this.isFreeTemplate = getIntent().getBooleanExtra("is_free_template", false);

        String stringExtra6 = getIntent().getStringExtra("make_request_id");
        if (stringExtra6 == null) stringExtra6 = "";
        this.makeRequestId = stringExtra6;

        AppPreferences preferences = AppPreferences.getInstance();
        // Read once here; onDestroy writes false back, so the flag covers only one visit to this
        // screen.
        this.freeCreationAllowed = ((SharedPreferences) preferences.prefs).getBoolean("free_creation_allowed", false);

        // Poll every third of the expected make time, kept between 5 and 30 seconds
        pollDelay = makeTime <= 0 ? 10000L :
                makeTime < 15 ? 5000L :
                        Math.min(30000, Math.max(5000, (makeTime / 3) * 1000));

        AppUtils.log(tag);

        // Must run after makeTime is read, since the estimate text and the visibility of the
        // look-later button depend on it.
        initView();

        AppUtils.loadImage(this, R.mipmap.gif_loading2, ((ActivityCreationProgressVestBinding) this.binding).ivLoading);

        // The three animators share one set and one duration, so the circle grows and brightens in
        // a 2-second swell.
        ObjectAnimator animator = ObjectAnimator.ofFloat(((ActivityCreationProgressVestBinding) this.binding).pulseCircle, "scaleX", 0.8F, 1.0F, 0.8F);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(((ActivityCreationProgressVestBinding) this.binding).pulseCircle, "scaleY", 0.8F, 1.0F, 0.8F);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(((ActivityCreationProgressVestBinding) this.binding).pulseCircle, "alpha", 0.5F, 1.0F, 0.5F);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator, animator2, animator3);
        animatorSet.setDuration(2000L);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The listener gets the set itself, so it can act on that same set when a cycle ends.
        animatorSet.addListener(new AnimatorEndListener(this, animatorSet));
        animatorSet.start();
        this.pulseAnimator = animatorSet;

        ObjectAnimator animator5 = ObjectAnimator.ofFloat(((ActivityCreationProgressVestBinding) this.binding).glowRing, "rotation", 0.0F, 360.0F);
        animator5.setDuration(8000L);
        animator5.setInterpolator(new LinearInterpolator());
        // A repeat count of -1 is ValueAnimator.INFINITE, so the ring turns once every 8 seconds
        // until onDestroy cancels it.
        animator5.setRepeatCount(-1);
        animator5.start();
        this.rotateAnimator = animator5;

        // Kept in a field so onDestroy can remove it before it fires, 3 seconds after creation.
        timeoutTask = new ActionRunnable(this, 2);
        timeoutHandler.postDelayed(timeoutTask, 3000L);

        // An existing request id means the job was already submitted, so the screen resumes
        // progress and polling and sends no new make request.
        if (makeRequestId.length() > 0) {
            AppUtils.log(tag);
            startProgress();
            startPolling();
        } else {
            if (templateId.length() == 0) {
                AppUtils.log(tag);
            } else if (processingImageUrl.length() == 0 && !isUsingFaceLibrary && localImagePath.length() == 0) {
                AppUtils.log(tag);
            } else {
                Long parsedTemplateId = NumberUtils.toLongOrNull(templateId);
                // A template id that does not parse as a number is sent as 0 rather than stopping
                // the request.
                long templateIdValue = parsedTemplateId != null ? (long) parsedTemplateId : 0L;

                // Maps type 2 to 2 and every other value, the default 3 included, to 1.
                int templateTypeParam = this.templateType == 1 ? 1 :
                        this.templateType == 2 ? 2 : 1;

                if (isUsingFaceLibrary) {
                    // A non-empty id array takes priority; the single faceId is used only when the
                    // array is empty.
                    if (!(imageIds.length == 0)) {
                        List images = ArrayUtils.toList(imageIds);
                        creationApi.makeWithFaceIds(templateIdValue, templateTypeParam, images, new ArrayCreateCallback(this));
                    } else if (faceId.length() > 0) {
                        Long faceIdLong = NumberUtils.toLongOrNull(faceId);
                        // A faceId that does not parse as a number sends no request at all, and
                        // the screen stays in its loading state.
                        if (faceIdLong != null) {
                            List ids = KotlinHelper.listOfSingle(faceIdLong);
                            creationApi.makeWithFaceIds(templateIdValue, templateTypeParam, ids, new ListCreateCallback(this));
                        }
                    }
                } else {
                    // Reached when only the processing image URL was given and the face library is
                    // off: this path logs and sends nothing.
                    if (localImagePath.length() == 0) {
                        AppUtils.log(tag);
                    } else if (!new File(localImagePath).exists()) {
                        AppUtils.log(tag);
                        ToastUtil.show(this, "本地图片文件不存在");
                        // Closes the screen, so none of the polling or progress paths start.
                        finish();
                    } else {
                        creationApi.makeWithLocalImage(templateIdValue, templateTypeParam, localImagePath, new FileCreateCallback(this));
                    }
                }
            }
        }

        ((ActivityCreationProgressVestBinding) this.binding).root.post(new ActivityTask(this, 0));
    }

    @Override
    public final void onDestroy() {
        // Every pending task and animation is cleared next, since the handlers and animators would
        // otherwise keep using this destroyed activity.
        super.onDestroy();

        stopPolling();

        ActionRunnable task = progressTask;
        if (task != null) {
            progressHandler.removeCallbacks(task);
        }
        progressTask = null;

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        Animator animator = rotateAnimator;
        if (animator != null) {
            animator.cancel();
        }

        ActionRunnable messageTask = timeoutTask;
        if (messageTask != null) {
            timeoutHandler.removeCallbacks(messageTask);
        }
        // Drops everything still queued on the timeout handler, including the untracked 30-second
        // task from initView.
        timeoutHandler.removeCallbacksAndMessages(null);

        configureWindow();
        AppPreferences.getInstance().putBoolean("free_creation_allowed", false);
    }

    /**
     * Static so callbacks can pass the activity in; a null response or null result is treated as
     * "".
     */
    public static final void onMakeResponse(SzkjMakeModuleRespAPPVO appvo, QWACreationProgressVestActivity activity) {
        String result;
        if (appvo != null) {
            result = appvo.getResult();
        } else {
            result = null;
        }
        if (result == null) {
            result = "";
        }

        if (result.length() > 0) {
            // The id is stored on the calling thread, and only the follow-up work is moved to the
            // UI thread.
            activity.makeRequestId = result;
            AppUtils.log(activity.tag);
            // runOnUiThread runs the task at once when called on the main thread and otherwise
            // posts it there; an empty result takes the other task below.
            activity.runOnUiThread(new ActivityTask(activity, 2));
        } else {
            activity.runOnUiThread(new ActivityTask(activity, 3));
        }
    }

    /**
     * Unlike initView, this always shows the look-later button and stops the progress task, so no
     * more progress updates run after completion.
     */
    public static final void showCompleteState(QWACreationProgressVestActivity activity) {
        ((ActivityCreationProgressVestBinding) activity.binding).progressContainer.setVisibility(View.GONE);

        ActionRunnable task = activity.progressTask;
        if (task != null) {
            activity.progressHandler.removeCallbacks(task);
        }
        activity.progressTask = null;

        ((ActivityCreationProgressVestBinding) activity.binding).tvLookLater.setVisibility(View.VISIBLE);
    }
}
