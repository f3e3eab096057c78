/*
 * Shows a finished creation result (a video, a swipeable gallery or a single image, chosen by the
 * "result_type" extra) and lets the user save it to the gallery or share it. Save and share can be
 * gated behind a subscription pay popup. onCreate reads the intent extras and builds the view. For
 * paid results of users who are not subscribed, it disables save and share and posts a delayed
 * task after resultCoverTime seconds. Payment goes through payManager.createPayOrder with callback
 * objects, a 60-second timeout posted on mainHandler, and WeChat results arriving as sticky bus
 * events that onResume also drains. The flags isBusy, isShareBusy, isPaymentDone and
 * isPaymentCancelled are shared between these paths and the helper callbacks, which are handed
 * this activity.
 */
package com.melrimex.junxinshow.ui.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.bumptech.glide.a;
import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.PayPopGoodsVO;
import com.melrimex.junxinshow.model.SzkjGoodsPayPopRespVO;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tortefen.xjhz.R;
import com.youth.banner.Banner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import unnamed.ActivityCreationResultBinding;
import unnamed.Analytics;
import unnamed.BannerAdapter;
import unnamed.BannerClickListener;
import unnamed.BaseViewBinding;
import unnamed.ClickListener;
import unnamed.CloseUtils;
import unnamed.CollectionUtils;
import unnamed.CompletionListener;
import unnamed.CreationTaskManager;
import unnamed.DelayedRunnable;
import unnamed.DeviceInfoUtils;
import unnamed.DialogAction;
import unnamed.DownloadListener;
import unnamed.EmptyCollections;
import unnamed.ErrorListener;
import unnamed.EventBusManager;
import unnamed.EventSubscriber;
import unnamed.ImageRequest;
import unnamed.ImageSaveCallback;
import unnamed.ImageSaver;
import unnamed.ListUtils;
import unnamed.LoadingHelper;
import unnamed.Logger;
import unnamed.PayGoodsCallback;
import unnamed.PayPopupCallback;
import unnamed.PayResultCallback;
import unnamed.PayStateManager;
import unnamed.PayType;
import unnamed.PendingHelper;
import unnamed.PermissionCallback;
import unnamed.PermissionHelper;
import unnamed.PopupDialog;
import unnamed.PopupFactory;
import unnamed.PreferenceManager;
import unnamed.PreparedListener;
import unnamed.ProgressRunnable;
import unnamed.ResourceCleaner;
import unnamed.ResultTask;
import unnamed.SaveImageCallback;
import unnamed.SaveProgress;
import unnamed.StringUtils;
import unnamed.SubscribePopup;
import unnamed.SubscribeResultCallback;
import unnamed.ToastUtil;
import unnamed.UserManager;
import unnamed.ViewBindingUtil;
import unnamed.ViewClickUtils;
import unnamed.WeChatPayEvent;
import unnamed.WxApiHolder;
import unnamed.WxPayCallback;

/**
 * The binding type parameter is the view holder built by inflateBinding, reached through the
 * inherited binding field in every UI method below.
 */
public final class QWACreationResultActivity extends BaseActivity<ActivityCreationResultBinding> {

    public static final int ZERO_VALUE = 0;

    /**
     * Shared singleton taken in the constructor; its requestPermission is used by both save and
     * share when hasStoragePermission reports false.
     */
    public final PermissionHelper permissionHelper;
    /**
     * Pay popup currently on screen, or null; onDestroy dismisses it if still showing, and
     * handleSubscribeResult dismisses it before finishing.
     */
    public SubscribePopup popupDialog;
    public SzkjGoodsPayPopRespVO payPopResp;
    public PayPopGoodsVO selectedGoods;
    /**
     * Pay type last passed to payGoods; stays -1 until the user has picked one.
     */
    public int selectedPayType = -1;
    /**
     * Set true by each handled WeChat result status and reset to false whenever scheduleTimeout
     * posts a new timeout.
     */
    public boolean isPaymentDone;
    /**
     * Once true, later SUCCESS or FAILED events only log instead of showing a toast or dialog;
     * startPayment and the WeChat branch of payGoods reset it to false for a new attempt.
     */
    public boolean isPaymentCancelled;
    /**
     * Delay in milliseconds (60 s) that scheduleTimeout waits before running the timeout task.
     */
    public final long timeoutMillis = 60000L;
    /**
     * Pending timeout runnable on mainHandler, or null; cancelTimeout removes it and clears this
     * field, so at most one is posted at a time.
     */
    public ResultTask timeoutTask;
    public PendingHelper pendingHelper;
    /**
     * Creates pay orders for both startPayment and payGoods; in this class channel 0 goes with
     * PayType.WECHAT and channel 1 with PayType.ALIPAY.
     */
    public final CreationTaskManager payManager = new CreationTaskManager();

    /**
     * Result media locations from the "result_images" extra: remote URLs, absolute local paths or
     * a video path. The constructor and onCreate both assign a non-null list.
     */
    public List<String> imagePaths;
    public String workTitle;
    public final int defaultType = 3;
    /**
     * 1 shows the video view, 2 the banner gallery, 3 or any other value the single image; the
     * same value decides what save and share act on.
     */
    public int resultType;
    /**
     * Seconds to wait before the delayed task posted in onCreate runs; 0 or a negative value posts
     * it without delay.
     */
    public long resultCoverTime;
    /**
     * If any of these three creation flags is set, onCreate skips disabling the buttons and skips
     * the delayed task.
     */
    public boolean isPointsCreated;
    public boolean isFreeCreated;
    public boolean isFreeTemplate;
    public String templateCoverUrl;
    public long unusedTime;
    public final long delayMillis = 2000L;
    /**
     * Main-thread handler that owns the payment timeout, so cancelTimeout must remove callbacks
     * from this same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int counter;

    /**
     * Defaults match the ones onCreate falls back to when extras are absent, so the fields hold
     * usable values before onCreate runs.
     */
    public QWACreationResultActivity() {
        this.resultType = 3;
        this.workTitle = "作品名称";
        this.imagePaths = EmptyCollections.INSTANCE;
        this.permissionHelper = PermissionHelper.Companion.getInstance();
        this.templateCoverUrl = "";
    }

    /**
     * While true, onBackPressed ignores the back key; set when the pay popup opens or a video
     * share starts, cleared by clearBusy.
     */
    public boolean isBusy;

    /**
     * True from a share click until enableShareButton runs after a share finishes or fails.
     */
    public boolean isShareBusy;

    /**
     * Listener this activity installed on UserManager; onDestroy clears the manager's listener
     * only if it is still this one, so a listener installed later is left alone.
     */
    private Object subscribeCallback;

    // Turns a JSON object into "key=value&..." with URL-encoded values, skipping empty values
    public static final String buildQueryString(QWACreationResultActivity activity, String json) {
        // Example: for {"a":"x y","b":""} only a is kept, and URLEncoder turns the space into "+",
        // giving "a=x+y". Pairs follow the keys() iteration order. If parsing fails, the catch
        // leaves json untouched, so the input string itself is returned.
        try {
            JSONObject object = new JSONObject(json);
            ArrayList<String> params = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = object.optString(key, "");
                if (value.length() > 0) {
                    params.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
            }
            // The collected key=value pieces are joined with "&" separators, replacing the JSON
            // input in the returned variable.
            json = CollectionUtils.joinToString(params, "&", null, null, null, 62);
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
        }
        return json;
    }

    /**
     * Picks a pay channel from payType and from which pay apps are installed, then asks payManager
     * for an order. Example: payType 2 with only Alipay installed sets channel 1 and
     * PayType.ALIPAY; with neither app installed it shows a toast and returns. The loading
     * indicator is shown first and hidden on every early return and in the outer catch; on the
     * order path it stays shown and is not hidden here.
     */
    public static final void startPayment(QWACreationResultActivity activity, long goodsId, int payType) {
        try {
            Logger.log("CreationResultActivity");
            int channel = 0;
            // Cleared so that results of this new attempt are not muted by an earlier cancel.
            activity.isPaymentCancelled = false;
            LoadingHelper.show(activity);
            boolean wechatInstalled;
            try {
                // When the SDK handle exists it is asked directly; otherwise a package lookup
                // decides, where NameNotFoundException means not installed. Any other exception
                // also counts as not installed.
                IWXAPI api = WxApiHolder.api;
                if (api != null) {
                    wechatInstalled = api.isWXAppInstalled();
                } else {
                    PackageManager packageManager = activity.getPackageManager();
                    try {
                        packageManager.getPackageInfo("com.tencent.mm", 0);
                        wechatInstalled = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        wechatInstalled = false;
                    }
                }
            } catch (Exception e) {
                wechatInstalled = false;
            }
            boolean alipayInstalled;
            // Alipay presence is a plain package lookup; any exception means it is absent.
            try {
                activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
                alipayInstalled = true;
            } catch (Exception e) {
                alipayInstalled = false;
            }
            Logger.log("CreationResultActivity");
            // payType 0 requires WeChat and keeps channel 0, 1 requires Alipay and sets channel 1,
            // and 2 prefers WeChat and falls back to Alipay. Any other value is rejected with a
            // toast.
            if (payType == 0) {
                if (!wechatInstalled) {
                    LoadingHelper.hide();
                    ToastUtil.show(activity, "未检测到微信客户端，请先安装微信");
                    return;
                }
            } else if (payType == 1) {
                if (!alipayInstalled) {
                    LoadingHelper.hide();
                    ToastUtil.show(activity, "未检测到支付宝客户端，请先安装支付宝");
                    return;
                }
                channel = 1;
            } else if (payType == 2) {
                if (wechatInstalled) {
                    Logger.log("CreationResultActivity");
                } else {
                    if (!alipayInstalled) {
                        LoadingHelper.hide();
                        ToastUtil.show(activity, "未检测到微信或支付宝客户端，请先安装其中一个");
                        return;
                    }
                    Logger.log("CreationResultActivity");
                    channel = 1;
                }
            } else {
                LoadingHelper.hide();
                ToastUtil.show(activity, "不支持的支付类型：" + payType);
                return;
            }
            PayType type = channel == 0 ? PayType.WECHAT : PayType.ALIPAY;
            Logger.log("CreationResultActivity");
            // The callback receives the activity, the chosen channel and the matching PayType.
            activity.payManager.createPayOrder(channel, goodsId, 0, new PayResultCallback(activity, channel, type));
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
            LoadingHelper.hide();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into the cache directory, named "share_image_" plus
     * the current time as yyyyMMdd_HHmmss plus ".jpg". Returns that file, or null on any
     * exception. Two calls within the same second produce the same name, so the second overwrites
     * the first.
     */
    public static final File saveBitmapToCache(QWACreationResultActivity activity, Bitmap bitmap) {
        File file;
        try {
            String fileName = "share_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                    + ".jpg";
            File cacheDir = activity.getCacheDir();
            file = new File(cacheDir, fileName);
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
            Logger.log("CreationResultActivity");
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
            file = null;
        }
        return file;
    }

    /**
     * Returns true only when the bitmap was fully written to shared storage; every failure path
     * returns false, and the outer catch turns exceptions into false.
     */
    public static final boolean saveBitmapToGallery(QWACreationResultActivity activity, Bitmap bitmap, String fileName) {
        try {
            boolean saved;
            // Two compat routes hand the work to Analytics.saveBitmap and report a failure through
            // Analytics.onSaveFailed. Only when neither applies does the MediaStore path below
            // run.
            if (DeviceInfoUtils.shouldUseCompatSave()) {
                Logger.log("CreationResultActivity");
                saved = Analytics.saveBitmap(activity, bitmap, fileName);
                if (!saved) {
                    Logger.log("CreationResultActivity");
                    Analytics.onSaveFailed(activity);
                    Logger.log("CreationResultActivity");
                }
                return saved;
            }
            if (Analytics.isCompatMode()) {
                Logger.log("CreationResultActivity");
                saved = Analytics.saveBitmap(activity, bitmap, fileName);
                if (!saved) {
                    Logger.log("CreationResultActivity");
                    Analytics.onSaveFailed(activity);
                    Logger.log("CreationResultActivity");
                }
                return saved;
            }
            // The literal keys are the MediaStore column names for display name, MIME type,
            // relative path and pending flag.
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "image/jpeg");
            int sdkInt = Build.VERSION.SDK_INT;
            // From API 29 the row goes under Pictures/HyShow and starts pending, so it stays
            // hidden from other apps until the flag is cleared after a successful compress.
            if (sdkInt >= 29) {
                values.put("relative_path", Environment.DIRECTORY_PICTURES + "/HyShow");
                values.put("is_pending", Integer.valueOf(1));
            }
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the provider refused the insert; no row was created, so there is
            // nothing to delete.
            if (uri == null) {
                Logger.log("CreationResultActivity");
                return false;
            }
            Logger.log("CreationResultActivity");
            OutputStream stream = activity.getContentResolver().openOutputStream(uri);
            // A row exists but cannot be written to, so it is deleted to avoid leaving an empty
            // entry in the gallery.
            if (stream == null) {
                Logger.log("CreationResultActivity");
                try {
                    activity.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    Logger.log("CreationResultActivity");
                }
                return false;
            }
            try {
                // Quality 100 here, against 90 for the share copy in the cache. If compression
                // fails the inserted row is deleted and false is returned.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                    if (sdkInt >= 29) {
                        ContentValues pendingValues = new ContentValues();
                        pendingValues.put("is_pending", Integer.valueOf(0));
                        activity.getContentResolver().update(uri, pendingValues, null, null);
                        Logger.log("CreationResultActivity");
                    }
                    Logger.log("CreationResultActivity");
                    saved = true;
                } else {
                    Logger.log("CreationResultActivity");
                    try {
                        activity.getContentResolver().delete(uri, null, null);
                    } catch (Exception e) {
                        Logger.log("CreationResultActivity");
                    }
                    saved = false;
                }
            } catch (Throwable t) {
                CloseUtils.closeFinally(stream, t);
                throw t;
            }
            // The normal path closes the stream with no pending throwable before returning the
            // outcome.
            CloseUtils.closeFinally(stream, null);
            return saved;
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
            e.printStackTrace();
            Logger.log("CreationResultActivity");
            Analytics.onSaveFailed(activity);
            Logger.log("CreationResultActivity");
            return false;
        }
    }

    /**
     * Replaces any pending payment timeout with a ResultTask for orderId, posted 60 s later on
     * mainHandler, and clears isPaymentDone so the new order starts unresolved. cancelTimeout has
     * to come first, or an older task would stay posted alongside the new one.
     */
    public static final void scheduleTimeout(QWACreationResultActivity activity, String orderId) {
        activity.cancelTimeout();
        activity.isPaymentDone = false;
        long timeout = activity.timeoutMillis;
        Logger.log("CreationResultActivity");
        ResultTask task = activity.timeoutTask = new ResultTask(activity, orderId, 2);
        activity.mainHandler.postDelayed(task, timeout);
    }

    /**
     * Binds the views by hand: each required child is looked up in turn, and id is updated before
     * each lookup. When one is missing, id still holds that view's ID and the thrown
     * NullPointerException names it; for example, a missing tvTitle puts its resource name at the
     * end of the message. bottomContainer and navigationBar must be present but are not kept in
     * the binding.
     */
    @Override
    public final BaseViewBinding inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_creation_result, null, false);
        int id = R.id.bannerGallery;
        Banner bannerGallery = (Banner) ViewBindingUtil.findChildViewById(view, R.id.bannerGallery);
        if (bannerGallery != null) {
            id = R.id.bottomContainer;
            if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.bottomContainer) != null) {
                id = R.id.btnSave;
                LinearLayout btnSave = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.btnSave);
                if (btnSave != null) {
                    id = R.id.btnShare;
                    LinearLayout btnShare = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.btnShare);
                    if (btnShare != null) {
                        id = R.id.ivBack;
                        ImageView ivBack = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivBack);
                        if (ivBack != null) {
                            id = R.id.ivSingleImage;
                            ImageView ivSingleImage = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivSingleImage);
                            if (ivSingleImage != null) {
                                id = R.id.navigationBar;
                                if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.navigationBar) != null) {
                                    id = R.id.tvTitle;
                                    TextView tvTitle = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvTitle);
                                    if (tvTitle != null) {
                                        id = R.id.videoContainer;
                                        FrameLayout videoContainer = (FrameLayout) ViewBindingUtil.findChildViewById(view, R.id.videoContainer);
                                        if (videoContainer != null) {
                                            id = R.id.videoView;
                                            VideoView videoView = (VideoView) ViewBindingUtil.findChildViewById(view, R.id.videoView);
                                            if (videoView != null) {
                                                return new ActivityCreationResultBinding((ConstraintLayout) view, bannerGallery,
                                                        btnSave, btnShare, ivBack, ivSingleImage, tvTitle, videoContainer,
                                                        videoView);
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
        // Reached only when a lookup returned null; id then holds the ID of the view that was
        // missing.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Sets the title, then wires the back, share and save views to ClickListener instances told
     * apart by 0, 1 and 2. It needs binding to exist and workTitle to be read already, which
     * onCreate arranges by calling it after reading the extras.
     */
    @Override
    public final void initView() {
        binding.tvTitle.setText(workTitle);

        ViewClickUtils.setOnClick(binding.ivBack, new ClickListener(this, 0));
        ViewClickUtils.setOnClick(binding.btnShare, new ClickListener(this, 1));
        ViewClickUtils.setOnClick(binding.btnSave, new ClickListener(this, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before initView so the title and type come from the caller; absent
        // values fall back to the same defaults the constructor set.
        resultType = getIntent().getIntExtra("result_type", 3);
        String resultId = getIntent().getStringExtra("result_id");
        workTitle = getIntent().getStringExtra("result_title");
        if (workTitle == null) {
            workTitle = "作品名称";
        }
        ArrayList<String> images = getIntent().getStringArrayListExtra("result_images");
        imagePaths = images != null ? images : new ArrayList<>();
        boolean fromWorkFragment = getIntent().getBooleanExtra("from_work_fragment", false);
        String cover = getIntent().getStringExtra("EXTRA_TEMPLATE_COVER_URL");
        templateCoverUrl = cover != null ? cover : "";
        resultCoverTime = getIntent().getLongExtra("EXTRA_RESULTCOVER_TIME", 0L);
        isPointsCreated = getIntent().getBooleanExtra("is_points_created", false);
        isFreeCreated = getIntent().getBooleanExtra("is_free_created", false);
        isFreeTemplate = getIntent().getBooleanExtra("is_free_template", false);
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");

        String templateId = getIntent().getStringExtra("template_id");
        if (templateId == null) templateId = "";
        Analytics.trackPage(Analytics.INSTANCE, this,
                "result_page", templateId, 8);

        // Guarded so that registration happens once; onDestroy unregisters under the matching
        // isRegistered check.
        if (!EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().register(this);
            Logger.log("CreationResultActivity");
        }

        initView();

        switch (resultType) {
            case 1 /* TYPE_VIDEO */:
                showVideo();
                break;
            case 2 /* TYPE_GALLERY */:
                binding.videoView.setVisibility(View.GONE);
                binding.bannerGallery.setVisibility(View.VISIBLE);
                binding.ivSingleImage.setVisibility(View.GONE);
                // An empty list becomes a single "" item, so the adapter always has one page; the
                // gallery then loops on its own.
                BannerAdapter adapter = new BannerAdapter(!imagePaths.isEmpty() ? imagePaths : ListUtils.listOf(""), BannerClickListener.INSTANCE);
                binding.bannerGallery.setAdapter(adapter);
                binding.bannerGallery.isAutoLoop(true);
                binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f);
                binding.bannerGallery.setBannerRound(10.0f);
                binding.bannerGallery.start();
                break;
            case 3 /* TYPE_SINGLE */:
            default:
                showSingleImage();
                break;
        }

        // Paid-result path. Example: resultCoverTime 3 gives a 3000 ms delay before
        // DelayedRunnable(this, 1) runs on the root view, and 0 posts it at once. Non-subscribers
        // get save and share disabled at half opacity until enableButtons runs.
        if (!isPointsCreated && !isFreeCreated && !isFreeTemplate) {
            long delay = resultCoverTime > 0L ? resultCoverTime * 1000 : 0L;
            Logger.log("CreationResultActivity");
            Logger.log("CreationResultActivity");
            UserManager userManager = UserManager.Companion.getInstance();
            if (userManager.isSubscribed()) {
                Logger.log("CreationResultActivity");
            } else {
                Logger.log("CreationResultActivity");
                binding.btnSave.setEnabled(false);
                binding.btnSave.setAlpha(0.5f);
                binding.btnShare.setEnabled(false);
                binding.btnShare.setAlpha(0.5f);
            }
            Logger.log("CreationResultActivity");
            binding.root.postDelayed(new DelayedRunnable(this, 1), delay);
        } else {
            if (isPointsCreated) {
                Logger.log("CreationResultActivity");
            }
            // A free creation uses up the allowance by writing false to "free_creation_allowed".
            if (isFreeCreated) {
                Logger.log("CreationResultActivity");
                PreferenceManager.getInstance().putBoolean("free_creation_allowed", false);
                Logger.log("CreationResultActivity");
            }
            if (isFreeTemplate) {
                Logger.log("CreationResultActivity");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.log("CreationResultActivity");
        // A WeChat result posted while the activity was in the background is handled here as well;
        // onWeChatPaymentResult removes the sticky event, so it is processed once.
        WeChatPayEvent stickyEvent = (WeChatPayEvent) EventBusManager.getDefault().getStickyEvent();
        if (stickyEvent != null) {
            Logger.log("CreationResultActivity");
            onWeChatPaymentResult(stickyEvent);
        }

        // DelayedRunnable(this, 0) runs 200 ms after each resume on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 0), 200L);

        // The listener is replaced rather than added: the field is nulled, the new callback is
        // set, and it is remembered for the comparison in onDestroy.
        UserManager um = UserManager.Companion.getInstance();
        SubscribeResultCallback callback = new SubscribeResultCallback(this, um);
        um.subscribeListener = null;
        um.setSubscribeListener(callback);
        subscribeCallback = callback;

        // 恢复视频播放
        if (resultType == 1 && binding.videoContainer.getVisibility() == View.VISIBLE) {
            Logger.log("CreationResultActivity");
            // If the view cannot resume playback, showVideo rebuilds it from the stored paths.
            try {
                if (binding.videoView.isPlaying()) {
                    Logger.log("CreationResultActivity");
                } else {
                    Logger.log("CreationResultActivity");
                    binding.videoView.start();
                    Logger.log("CreationResultActivity");
                }
            } catch (Exception e) {
                Logger.log("CreationResultActivity");
                showVideo();
            }
        }

        // When PayStateManager reports state 0, both buttons are turned back on after every
        // resume.
        if (PayStateManager.getInstance().getState() == 0) {
            enableButtons();
        }
    }

    /**
     * In video mode, only a video that is playing gets paused; exceptions are logged and ignored.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Logger.log("CreationResultActivity");
        if (resultType == 1 && binding.videoContainer.getVisibility() == View.VISIBLE) {
            Logger.log("CreationResultActivity");
            try {
                if (!binding.videoView.isPlaying()) {
                    Logger.log("CreationResultActivity");
                } else {
                    Logger.log("CreationResultActivity");
                    binding.videoView.pause();
                }
            } catch (Exception e) {
                Logger.log("CreationResultActivity");
            }
        }
    }

    /**
     * Tears down in order. The timeout is removed so its task cannot run after destruction, and
     * the bus is unregistered. The popup is dismissed and dropped, and the subscribe listener is
     * cleared only if it is ours. Then shared cleanup runs, the busy flag is reset and the video
     * container is emptied.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Logger.log("CreationResultActivity");

        cancelTimeout();

        if (EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().unregister(this);
            Logger.log("CreationResultActivity");
        }

        Dialog dialog = popupDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
        popupDialog = null;
        UserManager um = UserManager.Companion.getInstance();
        if (um.subscribeListener == subscribeCallback) {
            um.subscribeListener = null;
        }
        ResourceCleaner.cleanup();
        clearBusy();
        binding.videoContainer.removeAllViews();
    }

    /**
     * While isBusy is true (pay popup open or video share running) back does nothing; otherwise a
     * close event is tracked with the template ID, or "" when that extra is absent.
     */
    @Override
    public final void onBackPressed() {
        if (isBusy) {
            Logger.log("CreationResultActivity");
            return;
        }
        String tId = getIntent().getStringExtra("template_id");
        if (tId == null) tId = "";
        Analytics.trackEvent(Analytics.INSTANCE, this, "result_page_close",
                tId, 8);
        Logger.log("CreationResultActivity");
        super.onBackPressed();
    }

    /**
     * Shows the first path in the single image view, or "" when the list is empty.
     */
    public final void showSingleImage() {
        binding.bannerGallery.setVisibility(View.GONE);
        binding.videoView.setVisibility(View.GONE);
        binding.ivSingleImage.setVisibility(View.VISIBLE);
        String imageUrl = !imagePaths.isEmpty() ? imagePaths.get(0) : "";
        Logger.loadImage(this, imageUrl, binding.ivSingleImage);
    }

    /**
     * If findVideoPath finds nothing, each path is only classified in the log, a toast is shown
     * and nothing plays. A local path that does not exist, or whose check throws, makes the method
     * return silently.
     */
    public final void showVideo() {
        binding.bannerGallery.setVisibility(View.GONE);
        binding.ivSingleImage.setVisibility(View.GONE);
        binding.videoContainer.setVisibility(View.VISIBLE);
        String videoPath = findVideoPath();
        if (videoPath.length() == 0) {
            for (String imagePath : imagePaths) {
                Logger.log("CreationResultActivity");
                if (StringUtils.contains(imagePath, ".mp4", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".webm", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".avi", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".mov", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".mkv", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, "video", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, "mp4", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".jpg", true) || StringUtils.contains(imagePath, ".jpeg", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".png", true)) {
                    Logger.log("CreationResultActivity");
                } else if (StringUtils.contains(imagePath, ".gif", true)) {
                    Logger.log("CreationResultActivity");
                } else {
                    Logger.log("CreationResultActivity");
                }
            }
            Logger.log("CreationResultActivity");
            ToastUtil.show(this, "视频文件不可用");
            return;
        }
        boolean isUrl = StringUtils.startsWith(videoPath, "http://", false) || StringUtils.startsWith(videoPath, "https://", false);
        if (!isUrl) {
            try {
                boolean exists = new File(videoPath).exists();
                Logger.log("CreationResultActivity");
                if (!exists) {
                    return;
                }
            } catch (Exception e) {
                Logger.log("CreationResultActivity");
                return;
            }
        }
        // http and https paths go through setVideoURI and anything else through setVideoPath; any
        // failure here shows a toast with the exception message.
        try {
            if (isUrl) {
                binding.videoView.setVideoURI(Uri.parse(videoPath));
            } else {
                binding.videoView.setVideoPath(videoPath);
            }
            // Listeners are attached before start so the prepare, completion and error callbacks
            // are in place for the first playback.
            binding.videoView.setOnPreparedListener(new PreparedListener(1, this));
            binding.videoView.setOnCompletionListener(new CompletionListener(this, 1));
            binding.videoView.setOnErrorListener(new ErrorListener(this, 1));
            // 使用isFinishing和isDestroyed避免Activity销毁后崩溃
            if (!isFinishing() && !isDestroyed()) {
                binding.videoView.start();
            }
        } catch (Exception e) {
            ToastUtil.show(this, "视频设置失败: " + e.getMessage());
        }
    }

    /**
     * Three passes in priority order. Example: ["cover.jpg", "out.MP4"] returns "out.MP4" in the
     * first pass, because the extension check runs on a lower-cased copy while the original string
     * is returned. "clips/video_01" fails pass one and is returned by pass two, since it contains
     * "video" and has no image extension. A path containing "opus" is the last resort. Returns ""
     * when nothing matches, which callers treat as no video.
     */
    public final String findVideoPath() {
        Logger.log("CreationResultActivity");
        for (String path : imagePaths) {
            String lower = path.toLowerCase(Locale.ROOT);
            if (StringUtils.endsWith(lower, ".mp4") ||
                    StringUtils.endsWith(lower, ".webm") ||
                    StringUtils.endsWith(lower, ".avi") ||
                    StringUtils.endsWith(lower, ".mov") ||
                    StringUtils.endsWith(lower, ".mkv")) {
                Logger.log("CreationResultActivity");
                return path;
            }
        }

        for (String path : imagePaths) {
            if (StringUtils.contains(path, "video", true) &&
                    !StringUtils.endsWith(path.toLowerCase(Locale.ROOT), ".webp") &&
                    !StringUtils.endsWith(path.toLowerCase(Locale.ROOT), ".jpg") &&
                    !StringUtils.endsWith(path.toLowerCase(Locale.ROOT), ".jpeg") &&
                    !StringUtils.endsWith(path.toLowerCase(Locale.ROOT), ".png") &&
                    !StringUtils.endsWith(path.toLowerCase(Locale.ROOT), ".gif")) {
                Logger.log("CreationResultActivity");
                return path;
            }
        }

        for (String path : imagePaths) {
            if (StringUtils.contains(path, "opus", true)) {
                Logger.log("CreationResultActivity");
                return path;
            }
        }
        Logger.log("CreationResultActivity");
        return "";
    }

    /**
     * Disables share at half opacity first, so further taps do nothing until enableShareButton
     * runs. With permission, video results go to shareVideo and others to shareImage; without it,
     * the request is handed to PermissionCallback(this, 1).
     */
    public final void onShareClick() {
        isShareBusy = true;
        binding.btnShare.setEnabled(false);
        binding.btnShare.setAlpha(0.5f);
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        PermissionHelper helper = permissionHelper;
        boolean granted = PermissionHelper.hasStoragePermission(this);
        Logger.log("CreationResultActivity");
        if (granted) {
            Logger.log("CreationResultActivity");
            if (resultType == 1) {
                shareVideo();
            } else {
                shareImage();
            }
        } else {
            Logger.log("CreationResultActivity");
            helper.requestPermission(this, new PermissionCallback(this, 1));
        }
    }

    /**
     * An empty path re-enables share at once. Otherwise a progress runnable is posted on the UI
     * thread, isBusy blocks back, and a ResultTask in mode 0 runs on a new background thread.
     * Nothing in this method clears isBusy or re-enables share once that thread has started.
     */
    public final void shareVideo() {
        String videoPath = findVideoPath();
        if (videoPath.length() == 0) {
            Logger.log("CreationResultActivity");
            ToastUtil.show(this, "没有可分享的视频");
            enableShareButton();
            return;
        }
        Logger.log("CreationResultActivity");
        runOnUiThread(new ProgressRunnable(true, this, 0));
        Logger.log("CreationResultActivity");
        isBusy = true;
        new Thread(new ResultTask(this, videoPath, 0)).start();
    }

    /**
     * Source order: the first entry of imagePaths for types 2 and 3, then templateCoverUrl, then
     * the first non-empty path. A leading "/" means a local file shared directly; any other
     * non-empty value is downloaded first. Example: type 3 with imagePaths ["", "b.png"] and no
     * cover URL ends up sharing "b.png" through downloadAndShare. Every dead end shows a toast and
     * re-enables share.
     */
    public final void shareImage() {
        String imagePath = "";
        switch (resultType) {
            case 2:
                if (!imagePaths.isEmpty()) imagePath = imagePaths.get(0);
                break;
            case 3:
                if (!imagePaths.isEmpty()) imagePath = imagePaths.get(0);
                break;
            default:
                break;
        }
        Logger.log("CreationResultActivity");
        StringUtils.startsWith(imagePath, "/", false);
        Logger.log("CreationResultActivity");

        if (imagePath.length() > 0) {
            Logger.log("CreationResultActivity");
            boolean isLocalFile = StringUtils.startsWith(imagePath, "/", false);
            if (isLocalFile) {
                File file = new File(imagePath);
                if (file.exists()) {
                    shareFile(file);
                } else {
                    Logger.log("CreationResultActivity");
                    ToastUtil.show(this, "图片文件不存在");
                    enableShareButton();
                }
            } else {
                downloadAndShare(imagePath);
            }
        } else {
            Logger.log("CreationResultActivity");
            if (templateCoverUrl.length() > 0) {
                Logger.log("CreationResultActivity");
                downloadAndShare(templateCoverUrl);
            } else {
                if (!imagePaths.isEmpty()) {
                    String firstImagePath = null;
                    for (String path : imagePaths) {
                        if (path.length() > 0) {
                            firstImagePath = path;
                            break;
                        }
                    }
                    if (firstImagePath != null && firstImagePath.length() > 0) {
                        Logger.log("CreationResultActivity");
                        downloadAndShare(firstImagePath);
                        return;
                    }
                }
                Logger.log("CreationResultActivity");
                ToastUtil.show(this, "无法获取可分享的图片");
                enableShareButton();
            }
        }
    }

    /**
     * Shows a preparing toast, builds an image request for the URL, and delivers the result to
     * DownloadListener together with that URL.
     */
    public final void downloadAndShare(String imageUrl) {
        ToastUtil.show(this, "正在准备分享...");
        ImageRequest request = (ImageRequest) a.b(this)
                .c(this)
                .m()
                .load(imageUrl)
                .applyOptions();
        request.into(new DownloadListener(this, imageUrl), request);
    }

    public final void enableShareButton() {
        binding.btnShare.setEnabled(true);
        binding.btnShare.setAlpha(1.0f);
        isShareBusy = false;
    }

    public final void shareFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " - 使用HyShow制作");
            Uri uri = FileProvider.d(this, file, getPackageName() + ".fileprovider");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享到"));
            Logger.log("CreationResultActivity");
            enableShareButton();
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
            ToastUtil.show(this, "分享失败: " + e.getMessage());
            enableShareButton();
        }
    }

    /**
     * Same pattern as share: save is disabled first, then saveMedia runs directly or after
     * PermissionCallback(this, 0) is handed the permission request.
     */
    public final void onSaveClick() {
        binding.btnSave.setEnabled(false);
        binding.btnSave.setAlpha(0.5f);
        PermissionHelper helper = permissionHelper;
        boolean granted = PermissionHelper.hasStoragePermission(this);
        Logger.log("CreationResultActivity");
        if (granted) {
            Logger.log("CreationResultActivity");
            saveMedia();
        } else {
            Logger.log("CreationResultActivity");
            helper.requestPermission(this, new PermissionCallback(this, 0));
        }
    }

    /**
     * Each case that finds nothing to save re-enables save itself. The video case saves on a new
     * thread through ResultTask in mode 1. The gallery case starts one image load per path, and
     * the single case defers to saveImage.
     */
    public final void saveMedia() {
        switch (resultType) {
            case 1:
                String videoPath = findVideoPath();
                if (videoPath.length() == 0) {
                    ToastUtil.show(this, "没有可保存的视频");
                    enableSaveButton();
                    return;
                }
                Logger.log("CreationResultActivity");
                ToastUtil.show(this, "正在保存视频...");
                new Thread(new ResultTask(this, videoPath, 1)).start();
                break;
            case 2:
                if (imagePaths.isEmpty()) {
                    ToastUtil.show(this, "没有可保存的图片");
                    enableSaveButton();
                    return;
                }
                Logger.log("CreationResultActivity");
                ToastUtil.show(this, "正在保存" + imagePaths.size() + "张图片...");
                // Every request shares one SaveProgress and gets its own index and the total; for
                // example, three images give indexes 0, 1 and 2, each with total 3.
                SaveProgress saveProgress = new SaveProgress();
                int totalCount = imagePaths.size();

                int index = 0;
                for (String imagePath : imagePaths) {
                    ImageRequest request = a.b(this)
                            .c(this)
                            .m()
                            .load(imagePath);
                    request.into(new SaveImageCallback(this, index, saveProgress, totalCount, imagePath), request);
                    index++;
                }
                break;
            case 3:
            default:
                saveImage();
                break;
        }
    }

    /**
     * Enables both buttons immediately, then posts DelayedRunnable(this, 2) one second later.
     */
    public final void delayEnableButtons() {
        Logger.log("CreationResultActivity");
        enableButtons();
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 2), 1000L);
    }

    /**
     * Saves only the first path; ImageSaveCallback receives the loaded result and handles the
     * outcome.
     */
    public final void saveImage() {
        if (imagePaths.isEmpty()) {
            ToastUtil.show(this, "没有可保存的图片");
            enableSaveButton();
            return;
        }
        String imagePath = imagePaths.get(0);
        Logger.log("CreationResultActivity");
        ToastUtil.show(this, "正在保存图片...");
        ImageRequest request = a.b(this)
                .c(this)
                .m()
                .load(imagePath);
        request.into(new ImageSaveCallback(this), request);
    }

    /**
     * Returns true only when the content was saved; an empty URL returns false at once. In compat
     * mode, Analytics.downloadToGallery does the whole job. Otherwise this is blocking java.net
     * I/O, with 30 s connect and read timeouts.
     */
    public final boolean downloadImage(String urlString, String saveName) {
        boolean result = false;
        try {
            if (urlString.length() == 0) {
                Logger.log("CreationResultActivity");
                return false;
            }
            if (Analytics.isCompatMode()) {
                Logger.log("CreationResultActivity");
                boolean saved = Analytics.downloadToGallery(this, urlString, saveName);
                if (!saved) {
                    Logger.log("CreationResultActivity");
                    Analytics.onSaveFailed(this);
                    Logger.log("CreationResultActivity");
                    Analytics.onDownloadFailed(this, urlString);
                    Logger.log("CreationResultActivity");
                }
                return saved;
            }

            // Paths starting with "/" become file URLs, so local files and remote URLs share the
            // same connection-and-save code.
            URL url = urlString.startsWith("/") ? new java.io.File(urlString).toURI().toURL() : new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "keep-alive");

            try {
                connection.connect();

                // Only HTTP connections get a status check; any code other than 200 disconnects
                // and returns false. File connections skip straight to saving.
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) connection;
                    int responseCode = h.getResponseCode();
                    Logger.log("CreationResultActivity");
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        responseCode = h.getResponseCode();
                        Logger.log("CreationResultActivity");
                        h.disconnect();
                        return false;
                    }
                }
            } catch (Exception e) {
                Logger.log("CreationResultActivity");
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                return false;
            }
            boolean saveResult = ImageSaver.saveFromConnection(this, urlString, saveName, connection);
            if (saveResult) {
                Logger.log("CreationResultActivity");
            } else {
                Logger.log("CreationResultActivity");
                if (Analytics.isCompatMode()) {
                    Logger.log("CreationResultActivity");
                    Analytics.onSaveFailed(this);
                    Logger.log("CreationResultActivity");
                    Analytics.onSaveFallback(this);
                    Logger.log("CreationResultActivity");
                    Analytics.onDownloadFailed(this, urlString);
                    Logger.log("CreationResultActivity");
                }
            }
            result = saveResult;
        } catch (Exception e) {
            e.printStackTrace();
            if (Analytics.isCompatMode()) {
                Analytics.onSaveFailed(this);
                Logger.log("CreationResultActivity");
                Analytics.onDownloadFailed(this, urlString);
                Logger.log("CreationResultActivity");
            }
        }
        return result;
    }

    /**
     * Does nothing for subscribers. Otherwise it stores resp, tags the intent with trigger_type
     * "resultcover", and records the first goods ID under "goods_id" unless one is already
     * present. isBusy is set before the dialog is built, so back is blocked while it is up; in
     * this class only clearBusy, through handleSubscribeResult or onDestroy, releases it.
     * Exceptions are logged, so the popup may be left partly configured.
     */
    public final void showPayPopup(SzkjGoodsPayPopRespVO resp) {
        if (UserManager.Companion.getInstance().isSubscribed()) {
            return;
        }
        payPopResp = resp;
        List<PayPopGoodsVO> list = resp.getList();
        if (list != null) {
            int index = 0;
            for (PayPopGoodsVO goods : list) {
                index++;
            }
        }

        try {
            getIntent().putExtra("trigger_type", "resultcover");
            String templateId = getIntent().getStringExtra("template_id");
            if (templateId == null) templateId = "";

            String collectId = getIntent().getStringExtra("collect_id");
            if (collectId == null) collectId = "";

            String tId = templateId;
            if (tId.length() > 0 && !getIntent().hasExtra("template_id")) {
                getIntent().putExtra("template_id", tId);
            }
            if (collectId.length() > 0 && !getIntent().hasExtra("collect_id")) {
                getIntent().putExtra("collect_id", collectId);
            }

            List<PayPopGoodsVO> goods = resp.getList();
            PayPopGoodsVO firstGoods = goods != null ? (PayPopGoodsVO) CollectionUtils.firstOrNull(goods) : null;
            // Example: a first goods with ID 42 gives "42"; an empty or null list gives "", which
            // reaches the factory as null.
            String targetGoodsId = firstGoods != null ? String.valueOf(firstGoods.getId()) : "";
            if (targetGoodsId.length() > 0 && !getIntent().hasExtra("goods_id")) {
                getIntent().putExtra("goods_id", targetGoodsId);
            }
            String desc = firstGoods != null ? firstGoods.getConent3() : null;
            // Without a first goods or its description, a default renewal text is used.
            if (desc == null) desc = "以¥xx.xx每T的价格自动续费,可随时取消。";

            String defaultResultImage = "";
            switch (resultType) {
                case 2:
                    if (!imagePaths.isEmpty()) defaultResultImage = imagePaths.get(0);
                    break;
                case 3:
                default:
                    if (!imagePaths.isEmpty()) defaultResultImage = imagePaths.get(0);
                    break;
            }
            Logger.log("CreationResultActivity");
            isBusy = true;
            popupDialog = PopupFactory.createPayDialog(this, desc, defaultResultImage,
                    new PayPopupCallback(this, resp, 0), new PayPopupCallback(this, resp, 1),
                    templateId, collectId, targetGoodsId.length() > 0 ? targetGoodsId : null);

            // The subscribe button label comes from the response, with a default when it is null.
            String subLabel = resp.getSubscribe() != null ? resp.getSubscribe() : "订阅";
            if (popupDialog != null) {
                popupDialog.btnSubscribe.setText(subLabel);
            }

            // Close type, opacity and close time go unchanged to configureClose.
            long closeType = resp.getCloseType();
            long closeOpacity = resp.getCloseDiaphaneity();
            long closeTimeout = resp.getCloseTime();
            Logger.log("CreationResultActivity");
            if (popupDialog != null) {
                popupDialog.configureClose(closeType, closeOpacity, closeTimeout);
            }
        } catch (Exception e) {
            Logger.log("CreationResultActivity");
        }
    }

    /**
     * Restores both buttons to enabled at full opacity; isShareBusy is left as it is.
     */
    public final void enableButtons() {
        Logger.log("CreationResultActivity");
        binding.btnSave.setEnabled(true);
        binding.btnSave.setAlpha(1.0f);
        binding.btnShare.setEnabled(true);
        binding.btnShare.setAlpha(1.0f);
    }

    public final void enableSaveButton() {
        binding.btnSave.setEnabled(true);
        binding.btnSave.setAlpha(1.0f);
    }

    /**
     * The only place in this class that clears isBusy, which re-enables the back key.
     */
    public final void clearBusy() {
        Logger.log("CreationResultActivity");
        isBusy = false;
    }

    /**
     * necessarily equal to 1 releases the buttons, dismisses the popup and finishes the activity;
     * any other value only releases the buttons and keeps the screen open.
     */
    public final void handleSubscribeResult(SzkjGoodsPayPopRespVO response) {
        Logger.log("CreationResultActivity");
        int necessarily = response.getNecessarily();

        if (necessarily == 1) {
            Logger.log("CreationResultActivity");
            Logger.log("CreationResultActivity");
            clearBusy();
            enableButtons();
            Dialog dialog = popupDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            popupDialog = null;
            finish();
        } else {
            Logger.log("CreationResultActivity");
            clearBusy();
            enableButtons();
        }
    }

    /**
     * Delivered on the main thread as a sticky event, and also called directly from onResume;
     * removing the sticky event first stops it from being handled again. SUCCESS, CANCEL and
     * FAILED all mark the payment done and cancel the timeout, and other statuses do nothing. A
     * cancel sets isPaymentCancelled, so a later SUCCESS or FAILED for the same attempt only logs.
     * UI is shown only while the activity is neither finishing nor destroyed.
     */
    @EventSubscriber(sticky = true, threadMode = ThreadMode.MAIN)
    public final void onWeChatPaymentResult(WeChatPayEvent event) {
        Logger.log("CreationResultActivity");
        Logger.log("CreationResultActivity");
        EventBusManager.getDefault().removeStickyEvent(event);

        String status = event.status;

        switch (status) {
            case "SUCCESS":
                isPaymentDone = true;
                cancelTimeout();
                if (!isPaymentCancelled) {
                    Logger.log("CreationResultActivity");
                    if (!isFinishing() && !isDestroyed()) {
                        ToastUtil.show(this, "支付成功！");
                        delayEnableButtons();
                    }
                } else {
                    Logger.log("CreationResultActivity");
                }
                break;
            case "CANCEL":
                isPaymentDone = true;
                isPaymentCancelled = true;
                cancelTimeout();
                Logger.log("CreationResultActivity");
                if (!isFinishing() && !isDestroyed()) {
                    showMessageDialog("支付已取消");
                }
                break;
            case "FAILED":
                isPaymentDone = true;
                cancelTimeout();
                if (!isPaymentCancelled) {
                    Logger.log("CreationResultActivity");
                    if (!isFinishing() && !isDestroyed()) {
                        showMessageDialog("微信支付失败: " + event.errorMessage);
                    }
                } else {
                    Logger.log("CreationResultActivity");
                }
                break;
        }
    }

    /**
     * Fills in trigger_type when absent, then shows a PopupDialog in mode 1 whose action is
     * DialogAction(dialog, this, 3). The message is stored on the dialog and also written straight
     * into tvMessage when that view is found.
     */
    public final void showMessageDialog(String message) {
        Logger.log("CreationResultActivity");
        String templateId = getIntent().getStringExtra("template_id");
        if (templateId == null) templateId = "";
        String collectId = getIntent().getStringExtra("collect_id");
        if (collectId == null) collectId = "";
        String goodsId = getIntent().getStringExtra("goods_id");
        if (goodsId == null) goodsId = "";

        String tId = templateId;
        if (!getIntent().hasExtra("trigger_type")) {
            getIntent().putExtra("trigger_type", "resultcover");
        }
        if (tId.length() > 0 && !getIntent().hasExtra("template_id")) {
            getIntent().putExtra("template_id", tId);
        }
        if (collectId.length() > 0 && !getIntent().hasExtra("collect_id")) {
            getIntent().putExtra("collect_id", collectId);
        }
        if (goodsId.length() > 0 && !getIntent().hasExtra("goods_id")) {
            getIntent().putExtra("goods_id", goodsId);
        }

        PopupDialog dialog = new PopupDialog(this, 1);
        dialog.message = message;
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
        dialog.action = new DialogAction(dialog, this, 3);
        dialog.show();
    }

    /**
     * Remembers the goods and pay type for later callbacks. Type 1 checks for the Alipay package
     * and orders on channel 1 with PayGoodsCallback. Type 2 resets isPaymentCancelled, checks for
     * WeChat and orders on channel 0 with WxPayCallback. Loading is shown only after the app check
     * passes, and other types only record the selection.
     */
    public final void payGoods(PayPopGoodsVO goods, int payType) {
        Logger.log("CreationResultActivity");
        selectedGoods = goods;
        selectedPayType = payType;

        switch (payType) {
            case 1:
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                try {
                    getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
                } catch (Exception e) {
                    Logger.log("CreationResultActivity");
                    ToastUtil.show(this, "请先安装支付宝客户端");
                    return;
                }
                LoadingHelper.show(this);
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                payManager.createPayOrder(1, goods.getId(), 0, new PayGoodsCallback(this));
                break;
            case 2:
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                isPaymentCancelled = false;
                boolean wechatInstalled = true;
                // The same detection as in startPayment: the SDK handle when present, otherwise a
                // package lookup; any exception counts as not installed.
                try {
                    IWXAPI api = WxApiHolder.api;
                    if (api != null) {
                        if (!api.isWXAppInstalled()) {
                            wechatInstalled = false;
                        }
                    } else {
                        PackageManager pm = getPackageManager();
                        try {
                            pm.getPackageInfo("com.tencent.mm", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            wechatInstalled = false;
                        }
                    }
                } catch (Exception e) {
                    wechatInstalled = false;
                }
                if (!wechatInstalled) {
                    Logger.log("CreationResultActivity");
                    ToastUtil.show(this, "请先安装微信客户端");
                    return;
                }
                LoadingHelper.show(this);
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                Logger.log("CreationResultActivity");
                payManager.createPayOrder(0, goods.getId(), 0, new WxPayCallback(this));
                break;
            default:
                break;
        }
    }

    /**
     * Calling it when nothing is pending does nothing; clearing the field lets scheduleTimeout and
     * onDestroy call it unconditionally.
     */
    public final void cancelTimeout() {
        ResultTask task = timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
            timeoutTask = null;
            Logger.log("CreationResultActivity");
        }
    }
}
