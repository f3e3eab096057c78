/*
 * Runs a screen where the user takes or picks a photo, chooses a module from paged category lists,
 * and submits a making task; it can also send a text prompt with a timeout and save the results. A
 * new image from onActivityResult fills imageUri and sometimes imagePath, and clears
 * selectedModule and every fragment's highlight. applyModule then records the chosen module.
 * processSelectedImage or handleImagePath turns the image into a local path, and then either
 * reuses a cached face id or runs face detection. Their callbacks end in submitMaking. takePhoto
 * must create cameraFile before a camera intent starts, because the camera result reads that same
 * file back.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;

import com.bumptech.glide.a;
import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjModuleCategoryRespAPPVO;
import com.melrimex.junxinshow.model.SzkjModuleRespAPPVO;
import com.melrimex.junxinshow.utils.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import unnamed.BaseBinding;
import unnamed.CameraHelper;
import unnamed.CategoryFactory;
import unnamed.CategoryFragment;
import unnamed.CategoryLoadCallback;
import unnamed.CategoryPagerAdapter;
import unnamed.CheckResult;
import unnamed.ClickListener;
import unnamed.CloseHelper;
import unnamed.CoroutineLauncher;
import unnamed.CoroutineUtils;
import unnamed.CreationTaskManager;
import unnamed.DeviceInfoUtils;
import unnamed.DialogCallback;
import unnamed.DialogUtils;
import unnamed.DispatcherHolder;
import unnamed.EmptyList;
import unnamed.FaceDetectCallback;
import unnamed.ImageChecker;
import unnamed.ImageLoadCallback;
import unnamed.ImageMakeCallback;
import unnamed.ImageRequest;
import unnamed.ImageResolver;
import unnamed.ImageSaveBlock;
import unnamed.InitTask;
import unnamed.LoadingDialog;
import unnamed.Logger;
import unnamed.MediaUtils;
import unnamed.ModuleImageCallback;
import unnamed.ModuleMakeCallback;
import unnamed.OnPageLoadedListener;
import unnamed.PageChangeCallback;
import unnamed.ResolveResult;
import unnamed.ResultCollector;
import unnamed.StreamUtils;
import unnamed.StringUtils;
import unnamed.TaskQueue;
import unnamed.TextCallback;
import unnamed.TimeoutRunnable;
import unnamed.ToastUtil;
import unnamed.UiRunnable;
import unnamed.UriResolver;
import unnamed.VestEightBinding;
import unnamed.ViewClickUtils;

public final class VestEightActivity extends BaseActivity<VestEightBinding> implements OnPageLoadedListener {
    public static final int STATE_FLAGS = 0;
    /**
     * Created in setupPager. getCategoryFragment reads its fragments list, so setupPager has to
     * run before any fragment lookup.
     */
    public CategoryPagerAdapter categoryPagerAdapter;
    /**
     * Holds the runnable posted by scheduleTimeout. cancelTimeout removes it and resets this field
     * to null.
     */
    public TimeoutRunnable timeoutTask;
    public int retryCount;
    public long lastClickTime;
    /**
     * The image source set by both result cases in onActivityResult. processSelectedImage
     * dereferences it without a null check, so an image has to be chosen first.
     */
    public Uri imageUri;
    public String imagePath;
    /**
     * Created by takePhoto and given to the camera intent. Request 2001 in onActivityResult reads
     * the photo back from this same file.
     */
    public File cameraFile;
    /**
     * Stays null until applyModule runs, and is cleared again whenever a new image arrives. It
     * sets the start button colour and supplies the makeTime that scheduleTimeout uses.
     */
    public SzkjModuleRespAPPVO selectedModule;
    public final String tag = "VestEightActivity";
    public final TaskQueue taskQueue = new TaskQueue();
    public final CameraHelper fileHelper = CameraHelper.Companion.getInstance();
    public final FaceDetector faceDetector = new FaceDetector(this);
    public final CreationTaskManager api = new CreationTaskManager();
    /**
     * Starts empty. Its size bounds every loop over category fragments, and onPageLoaded searches
     * it by category id.
     */
    public List categories = EmptyList.INSTANCE;
    /**
     * Maps a category id to the flag last reported for it by onPageLoaded.
     */
    public final LinkedHashMap<Long, Integer> categoryResults = new LinkedHashMap<>();
    /**
     * Per-category guard for page loads. While an id maps to true, loadCategoryPage skips new
     * requests for it.
     */
    public final LinkedHashMap<Long, Boolean> loadingPages = new LinkedHashMap<>();
    public final LinkedHashMap<Object, Object> pageCache = new LinkedHashMap<>();
    /**
     * The prompt text. When it is empty, both scheduleTimeout and generateWithPrompt return
     * without doing anything.
     */
    public String inputText = "";
    /**
     * Bound to the main looper, so the posted timeout runnable runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Default timeout. scheduleTimeout recomputes it before each post.
     */
    public long timeoutMillis = 10000L;
    public final int maxRetries = 3;
    /**
     * A value of 1 saves only the first .mp4 in selectedPaths on a background coroutine. Any other
     * value, including the default 3, loads every non-empty path through the image loader.
     */
    public int saveMode = 3;
    public List selectedPaths = EmptyList.INSTANCE;

    /**
     * Static helper that takes the activity explicitly. The getter calls whose results are
     * discarded only sit between log calls. The method stores the module, recolours the start
     * button and pushes the module id to every existing category fragment, so the highlight in
     * each page follows the selection.
     */
    public static final void applyModule(VestEightActivity activity, SzkjModuleRespAPPVO module) {
        String tag = activity.tag;
        Logger.d(tag);
        module.getName();
        Logger.d(tag);
        module.getId();
        Logger.d(tag);
        module.getType();
        Logger.d(tag);
        module.getPoints();
        Logger.d(tag);
        module.getFaceNum();
        Logger.d(tag);
        module.isFree();
        Logger.d(tag);
        activity.selectedModule = module;
        activity.updateStartButton();

        Long moduleId = module.getId();
        int size = activity.categories.size();
        // Fragments that have not been created yet come back as null and are skipped. Only live
        // pages get the new id.
        for (int position = 0; position < size; position++) {
            CategoryFragment fragment = activity.getCategoryFragment(position);
            if (fragment != null) {
                fragment.setSelectedModuleId(moduleId);
            }
        }

        module.getId();
        module.getName();
        Logger.d(tag);
        Logger.d(tag);
    }

    /**
     * Reuses a face id that is already known instead of detecting faces again.
     */
    public static final void startWithFace(VestEightActivity activity, SzkjModuleRespAPPVO module, long faceId) {
        String tag = activity.tag;
        Logger.d(tag);
        module.getId();
        Logger.d(tag);
        // type 2 -> 1; type 1 with moduleType 2 -> 2; everything else -> 3
        Long type = module.getType();
        int makeType;
        if (type != null && type == 2L) {
            makeType = 1;
        } else if (type != null && type == 1L) {
            Long moduleType = module.getModuleType();
            makeType = moduleType != null && moduleType == 2L ? 2 : 3;
        } else {
            makeType = 3;
        }
        // Face mode takes a list, so the single id is wrapped. The empty imagePath passed below is
        // fine, because submitMaking checks imagePath only outside face mode.
        List<Long> faceIds = Collections.singletonList(faceId);
        Logger.d(activity.tag);
        // Posts UI mode 3 on the main thread before the request is sent, so the screen changes
        // state even while submitMaking is still dispatching.
        activity.runOnUiThread(new UiRunnable(activity, 3));
        activity.submitMaking(module, makeType, true, faceIds, "");
    }

    /**
     * Does nothing when the prompt is empty. Otherwise it sends the prompt and arms a timeout
     * whose length scales with the module's suggested makeTime in seconds.
     */
    public static final void scheduleTimeout(VestEightActivity activity) {
        int length = activity.inputText.length();
        String tag = activity.tag;
        if (length == 0) {
            Logger.d(tag);
            return;
        }
        SzkjModuleRespAPPVO module = activity.selectedModule;
        Long makeTime = module != null ? module.getMakeTime() : null;
        // Falls back to 60 seconds when no module is selected or its makeTime is null, which gives
        // the 10000 ms bucket.
        long suggestedSeconds = makeTime != null ? makeTime : 60L;
        // Worked examples: makeTime 30 gives 5000 ms, 45 gives 10000 ms, 90 gives 15000 ms, and
        // 200 gives 20000 ms.
        activity.timeoutMillis = suggestedSeconds <= 30L ? 5000L
                : suggestedSeconds <= 60L ? 10000L
                : suggestedSeconds <= 120L ? 15000L
                : 20000L;
        Logger.d(tag);
        // The runnable is created before the request and posted only after generateWithPrompt
        // returns, using the timeoutMillis just computed.
        activity.timeoutTask = new TimeoutRunnable(19, activity);
        activity.generateWithPrompt();
        activity.mainHandler.postDelayed(activity.timeoutTask, activity.timeoutMillis);
    }

    @Override
    public final BaseBinding inflateBinding(LayoutInflater inflater) {
        // Inflates with a null parent, so the binding's root is not attached to any container
        // here.
        return VestEightBinding.inflate(inflater, null);
    }

    @Override
    public final void initView() {
        String tag = this.tag;
        Logger.d(tag);
        // Click listeners are bound and the pager is built before the queued init task runs.
        // Fragment lookups and module clicks therefore find an adapter already in place.
        try {
            bindMainClicks();
            bindResultClicks();
            setupPager();
            updateStartButton();
            Logger.d(tag);
            // The init work is queued under key 0 only after the views are ready.
            taskQueue.enqueue(0, new InitTask(1, this));
            Logger.d(tag);
        } catch (Exception e) {
            Logger.d(tag);
            ToastUtil.show(this, "界面初始化失败，请重试");
        }
    }

    public final void handleImagePath(SzkjModuleRespAPPVO module, String path) {
        String tag = this.tag;
        Logger.d(tag);
        Logger.d(tag);
        String resolvedPath = path;
        if (StringUtils.startsWith(path, "content://", false)) {
            Logger.d(tag);
            resolvedPath = UriResolver.INSTANCE.resolveUri(this, Uri.parse(path));
            if (resolvedPath == null) {
                resolvedPath = path;
            }
        }
        Logger.d(tag);
        Long cachedFaceId = MediaUtils.getCachedFaceId(this, resolvedPath);
        // Cache hit: face detection is skipped entirely, and the stored face id goes straight to
        // FaceDetectCallback through the task manager.
        if (cachedFaceId != null) {
            Logger.d(tag);
            long faceId = cachedFaceId;
            Logger.d(tag);
            Logger.d(tag);
            FaceDetectCallback callback = new FaceDetectCallback(this, module, faceId);
            api.runTask(callback);
            return;
        }
        Logger.d(tag);
        // Same type mapping as startWithFace. For example, type 1 with moduleType 2 gives makeType
        // 2, and a null type gives 3.
        Long type = module.getType();
        int makeType;
        if (type != null && type == 2L) {
            makeType = 1;
        } else if (type != null && type == 1L) {
            Long moduleType = module.getModuleType();
            makeType = moduleType != null && moduleType == 2L ? 2 : 3;
        } else {
            makeType = 3;
        }
        Logger.d(tag);
        // Receives both the resolved path and the caller's original path, with mode 0.
        // processSelectedImage uses mode 1 and a Uri instead.
        ModuleImageCallback callback2 = new ModuleImageCallback(this, module, resolvedPath, path, 0);
        faceDetector.detect(resolvedPath, makeType, callback2);
    }

    /**
     * Any exception yields null, for example a position past the end of the adapter's fragments
     * list or a failed cast. Every caller has to null-check the result.
     */
    public final CategoryFragment getCategoryFragment(int position) {
        CategoryFragment fragment = null;
        try {
            fragment = (CategoryFragment) categoryPagerAdapter.fragments.get(position);
        } catch (Exception e) {
            e.getMessage();
            Logger.d(tag);
        }
        return fragment;
    }

    public final void openGallery() {
        String tag = this.tag;
        Logger.d(tag);
        CameraHelper helper = fileHelper;
        // Without storage permission the method only starts the permission request, with dialog
        // mode 2, and returns. The gallery is not opened in this call.
        if (!CameraHelper.hasStoragePermission(this)) {
            Logger.d(tag);
            helper.requestStoragePermission(this, new DialogCallback(this, 2));
            return;
        }
        try {
            // Request code 2002 is matched by the gallery case in onActivityResult.
            startActivityForResult(CameraHelper.createGalleryIntent(this), 2002);
        } catch (Exception e) {
            e.getMessage();
            Logger.d(tag);
            ToastUtil.show(this, "打开相册失败: " + e.getMessage());
        }
    }

    /**
     * The HarmonyOS 2 camera path. It relies on takePhoto having just set cameraFile.
     */
    public final void openCameraWithProvider() {
        String tag = this.tag;
        try {
            Logger.d(tag);
            Intent intent = CameraHelper.createCameraIntent(this, cameraFile);
            if (intent != null) {
                startActivityForResult(intent, 2001);
                Logger.d(tag);
            } else {
                // When the helper returns no intent, this branch builds an image-capture intent by
                // hand. The result of FileProvider.d for cameraFile, under the package name plus
                // ".fileprovider", goes into the "output" extra, so the camera writes to
                // cameraFile.
                Logger.d(tag);
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                String authority = getPackageName() + ".fileprovider";
                Uri photoUri = FileProvider.d(this, cameraFile, authority);
                cameraIntent.putExtra("output", photoUri);
                cameraIntent.addFlags(1);
                cameraIntent.addFlags(2);
                // Uses the same request code 2001 as the helper path, so onActivityResult handles
                // both paths identically.
                startActivityForResult(cameraIntent, 2001);
                Logger.d(tag);
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.d(tag);
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: " + e.getMessage());
        }
    }

    /**
     * Unlike openCameraWithProvider, this path has no manual fallback. A null intent only produces
     * a toast.
     */
    public final void openCameraDirect() {
        String tag = this.tag;
        try {
            Logger.d(tag);
            Intent intent = CameraHelper.createCameraIntent(this, cameraFile);
            if (intent != null) {
                startActivityForResult(intent, 2001);
                Logger.d(tag);
            } else {
                Logger.d(tag);
                ToastUtil.show(this, "打开相机失败，请检查相机应用");
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.d(tag);
            ToastUtil.show(this, "拍照失败: " + e.getMessage());
        }
    }

    public final void checkCameraPermission() {
        String tag = this.tag;
        Logger.d(tag);
        CameraHelper helper = fileHelper;
        // Without camera permission the request is started with dialog mode 1. takePhoto runs here
        // only when permission is already granted.
        if (!CameraHelper.hasCameraPermission(this)) {
            Logger.d(tag);
            helper.requestCameraPermission(this, new DialogCallback(this, 1));
        } else {
            Logger.d(tag);
            takePhoto();
        }
        Logger.d(tag);
    }

    public final void takePhoto() {
        String tag = this.tag;
        try {
            Logger.d(tag);
            // The brand, model and HarmonyOS version are only read for logging. Only isHarmonyOs2
            // chooses which camera path is used.
            String brand = Build.BRAND;
            String model = Build.MODEL;
            Logger.d(tag);
            boolean isHarmonyOs2 = DeviceInfoUtils.isHarmonyOs2();
            DeviceInfoUtils.getHarmonyVersion();
            Logger.d(tag);
            // The file has to exist before either open method runs, because both pass cameraFile
            // to the camera.
            cameraFile = CameraHelper.createImageFile(this);
            cameraFile.getAbsolutePath();
            Logger.d(tag);
            if (isHarmonyOs2) {
                openCameraWithProvider();
            } else {
                openCameraDirect();
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.d(tag);
            Logger.d(tag);
            ToastUtil.show(this, "拍照失败: " + e.getMessage());
        }
    }

    /**
     * Posts UI mode 5 through runOnUiThread, so failure branches in callbacks can call it from any
     * thread.
     */
    public final void resetUi() {
        Logger.d(tag);
        runOnUiThread(new UiRunnable(this, 5));
    }

    /**
     * Decides whether an error string is worth retrying. Text that mentions code, msg and data
     * together is rejected first. Text containing either listed code or "违规" is rejected next.
     */
    public final boolean isRetryableError(String error) {
        if (StringUtils.contains(error, "code", false)
            && StringUtils.contains(error, "msg", false)
            && StringUtils.contains(error, "data", false)) {
            Logger.d(tag);
            return false;
        }
        if (StringUtils.contains(error, "1008007004", false)
            || StringUtils.contains(error, "1008007001", false)
            || StringUtils.contains(error, "违规", false)) {
            Logger.d(tag);
            return false;
        }
        return StringUtils.startsWith(error, "http://", false)
            || StringUtils.startsWith(error, "https://", false)
            || StringUtils.startsWith(error, "file://", false);
    }

    /**
     * Loads one page of 20 modules for a category, using lastCreateTime as the paging cursor. The
     * token and pager position are handed to CategoryLoadCallback.
     */
    public final void loadCategoryPage(int token, int position, long categoryId, long lastCreateTime) {
        Logger.d(tag);
        LinkedHashMap<Long, Boolean> loadingFlags = loadingPages;
        if (loadingFlags.getOrDefault(categoryId, Boolean.FALSE)) {
            Logger.d(tag);
            return;
        }
        // The flag is set before the request starts, so a second call for the same category while
        // one is pending returns at the guard above.
        loadingFlags.put(categoryId, Boolean.TRUE);
        taskQueue.loadModules(lastCreateTime, categoryId, token, 20,
                new CategoryLoadCallback(position, token, 0, categoryId, this));
    }

    /**
     * Turns imageUri into a readable local path through a chain of fallbacks. Once it has a path,
     * it sends modules with faces to handleImagePath; other modules go through the checker and
     * resolver and then face detection.
     */
    public final void processSelectedImage(SzkjModuleRespAPPVO module) {
        String tag = this.tag;
        Logger.d(tag);
        String path = CameraHelper.getPathFromUri(this, imageUri);
        Logger.d(tag);
        if (path == null || path.length() == 0) {
            Logger.d(tag);
            if (Objects.equals(imageUri.getScheme(), "file")) {
                path = imageUri.getPath();
                Logger.d(tag);
            } else if (Objects.equals(imageUri.getScheme(), "content")) {
                try {
                    path = UriResolver.INSTANCE.resolveUri(this, imageUri);
                    if (path == null || path.length() == 0) {
                        ContentResolver resolver = getContentResolver();
                        InputStream input = resolver.openInputStream(imageUri);
                        if (input != null) {
                            Throwable readError = null;
                            try {
                                File tempFile = File.createTempFile("temp_image_", ".jpg", getCacheDir());
                                FileOutputStream output = new FileOutputStream(tempFile);
                                Throwable writeError = null;
                                try {
                                    // Each copy block hands its pending throwable, or null, to
                                    // CloseHelper.closeFinally in a finally block, and closes the
                                    // output before the input. Rethrown errors reach the outer
                                    // catch, which only logs them, so path keeps its earlier
                                    // value.
                                    StreamUtils.copy(input, output, 8192);
                                } catch (Throwable t) {
                                    writeError = t;
                                    throw t;
                                } finally {
                                    CloseHelper.closeFinally(output, writeError);
                                }
                                path = tempFile.getAbsolutePath();
                                Logger.d(tag);
                            } catch (Throwable t) {
                                readError = t;
                                throw t;
                            } finally {
                                CloseHelper.closeFinally(input, readError);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                    Logger.d(tag);
                }
            }
        }
        // Stores whatever was found, even null. Null is then turned into an empty string so the
        // length checks below do not need to handle null.
        imagePath = path;
        if (path == null) {
            path = "";
        }
        if (path.length() == 0) {
            String currentPath = imagePath;
            if (currentPath != null && currentPath.length() > 0) {
                path = imagePath;
                Logger.d(tag);
            }
        }
        // Second copy attempt, done regardless of the Uri scheme. On success it updates both
        // imagePath and path.
        if (path.length() == 0) {
            Logger.d(tag);
            try {
                ContentResolver resolver = getContentResolver();
                InputStream input = resolver.openInputStream(imageUri);
                if (input != null) {
                    Throwable readError = null;
                    try {
                        File tempFile = File.createTempFile("validation_image_", ".jpg", getCacheDir());
                        FileOutputStream output = new FileOutputStream(tempFile);
                        Throwable writeError = null;
                        try {
                            StreamUtils.copy(input, output, 8192);
                        } catch (Throwable t) {
                            writeError = t;
                            throw t;
                        } finally {
                            CloseHelper.closeFinally(output, writeError);
                        }
                        String validatedPath = tempFile.getAbsolutePath();
                        imagePath = validatedPath;
                        path = validatedPath;
                        Logger.d(tag);
                    } catch (Throwable t) {
                        readError = t;
                        throw t;
                    } finally {
                        CloseHelper.closeFinally(input, readError);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.d(tag);
            }
        }
        if (path.length() == 0) {
            Logger.d(tag);
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片");
            return;
        }
        module.getId();
        Logger.d(tag);
        Long faceCount = module.getFaceNum();
        // A null faceNum counts as 0. Any positive face count takes the face flow and skips the
        // checker and resolver below.
        if ((faceCount != null ? faceCount.longValue() : 0L) > 0L) {
            Logger.d(tag);
            handleImagePath(module, path);
            return;
        }
        Logger.d(tag);
        Uri selectedUri = imageUri;
        Logger.d(tag);
        // The validity check runs before resolving. Each failure goes to showErrorDialog with its
        // own message.
        CheckResult checkResult = ImageChecker.checkUri(this, selectedUri);
        if (!checkResult.valid) {
            Logger.d(tag);
            showErrorDialog(checkResult.message);
            return;
        }
        ResolveResult result = ImageResolver.resolve(this, selectedUri);
        if (!result.success) {
            Logger.d(tag);
            showErrorDialog(result.message);
            return;
        }
        // The resolver may hand back a different Uri. When it returns none, the original selection
        // is used.
        Uri usableUri = result.uri;
        if (usableUri == null) {
            usableUri = selectedUri;
        }
        if (path.length() <= 0) {
            path = CameraHelper.getPathFromUri(this, usableUri);
        }
        // If path is still empty, the resolver's own path is tried, then a final stream copy from
        // usableUri.
        if (path == null || path.length() == 0) {
            Logger.d(tag);
            path = result.path;
        }
        if (path == null || path.length() == 0) {
            try {
                InputStream input = getContentResolver().openInputStream(usableUri);
                if (input != null) {
                    Throwable readError = null;
                    try {
                        File tempFile = File.createTempFile("final_image_", ".jpg", getCacheDir());
                        FileOutputStream output = new FileOutputStream(tempFile);
                        Throwable writeError = null;
                        try {
                            StreamUtils.copy(input, output, 8192);
                        } catch (Throwable t) {
                            writeError = t;
                            throw t;
                        } finally {
                            CloseHelper.closeFinally(output, writeError);
                        }
                        path = tempFile.getAbsolutePath();
                        Logger.d(tag);
                    } catch (Throwable t) {
                        readError = t;
                        throw t;
                    } finally {
                        CloseHelper.closeFinally(input, readError);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.d(tag);
            }
        }
        if (path == null) {
            path = "";
        }
        if (path.length() == 0) {
            Logger.d(tag);
            ToastUtil.show(this, "无法获取图片路径，请重试");
        } else {
            Logger.d(tag);
            Long type = module.getType();
            int makeType;
            if (type != null && type == 2L) {
                makeType = 1;
            } else if (type != null && type == 1L) {
                Long moduleType = module.getModuleType();
                makeType = moduleType != null && moduleType == 2L ? 2 : 3;
            } else {
                makeType = 3;
            }
            // Mode 1 with the usable Uri, unlike handleImagePath's mode 0 with the original path
            // string.
            ModuleImageCallback callback = new ModuleImageCallback(this, module, usableUri, path, 1);
            faceDetector.detect(path, makeType, callback);
        }
    }

    public final void generateWithPrompt() {
        int length = inputText.length();
        String tag = this.tag;
        if (length == 0) {
            Logger.d(tag);
            return;
        }
        Logger.d(tag);
        String text = inputText;
        // TextCallback receives the generated result. scheduleTimeout arms the timeout around this
        // call.
        api.generate(text, new TextCallback(this));
    }

    public final void saveResult() {
        // The loading dialog is shown first and is dismissed below only when nothing is saved.
        // Otherwise the launched save work owns it.
        LoadingDialog.show(this, "保存中...");
        List savePaths;
        if (saveMode == 1) {
            String videoPath = null;
            for (Object item : selectedPaths) {
                if (StringUtils.endsWith((String) item, ".mp4")) {
                    videoPath = (String) item;
                    break;
                }
            }
            // In mode 1, a list with no .mp4 becomes [""], which the loop skips. It then ends in
            // the "nothing to save" toast.
            savePaths = Collections.singletonList(videoPath == null ? "" : videoPath);
        } else {
            savePaths = selectedPaths;
        }
        // The outer loop returns at the first non-empty entry, so the save work starts at most
        // once. An empty list, or one made only of empty strings, falls through to the toast.
        if (!savePaths.isEmpty()) {
            for (Object value : savePaths) {
                if (((String) value).length() == 0) {
                    continue;
                }
                if (saveMode == 1) {
                    CoroutineLauncher.launch(CoroutineUtils.createScope(DispatcherHolder.IO),
                            new ImageSaveBlock(savePaths, this, null));
                } else {
                    ResultCollector collector = new ResultCollector();
                    int size = savePaths.size();
                    int index = 0;
                    // The index also counts empty entries, so each request carries its position in
                    // the list plus the total size. For example, ["", "a.jpg"] starts one request
                    // with index 1 and size 2, sharing one ResultCollector.
                    for (Object item : savePaths) {
                        String p = (String) item;
                        if (p.length() > 0) {
                            ImageRequest request = a.b(this).c(this).m().load(p);
                            request.into(new ImageLoadCallback(index, this, collector, size, p, 1), request);
                        }
                        index++;
                    }
                }
                return;
            }
        }
        LoadingDialog.dismiss();
        ToastUtil.show(this, "没有可保存的内容");
    }

    public final void bindMainClicks() {
        // Every view gets a ClickListener with its own id, 0 to 5 here and 6 to 7 for the result
        // buttons. Clicks are routed through ViewClickUtils.setOnSingleClickListener.
        ViewClickUtils.setOnSingleClickListener(binding.imgAdd, new ClickListener(this, 0));
        ViewClickUtils.setOnSingleClickListener(binding.tvStartCreate, new ClickListener(this, 1));
        ViewClickUtils.setOnSingleClickListener(binding.tvMyWorker, new ClickListener(this, 2));
        ViewClickUtils.setOnSingleClickListener(binding.tvSettings, new ClickListener(this, 3));
        ViewClickUtils.setOnSingleClickListener(binding.ivCameraLeft, new ClickListener(this, 4));
        ViewClickUtils.setOnSingleClickListener(binding.ivGalleryRight, new ClickListener(this, 5));
    }

    public final void bindResultClicks() {
        ViewClickUtils.setOnSingleClickListener(binding.btnRecreate, new ClickListener(this, 6));
        ViewClickUtils.setOnSingleClickListener(binding.btnResultSave, new ClickListener(this, 7));
    }

    public final void showSelectedImage() {
        // Swaps the placeholder and overlay for the result image. It previews only the first path,
        // and an empty list loads "".
        binding.resultPlaceholder.setVisibility(View.GONE);
        binding.resultOverlay.setVisibility(View.GONE);
        binding.ivResult.setVisibility(View.VISIBLE);
        String imagePath = selectedPaths.isEmpty() ? "" : (String) selectedPaths.get(0);
        Logger.loadImage(this, imagePath, binding.ivResult);
    }

    public final void setupPager() {
        Logger.d(tag);
        // The adapter starts with no categories. CategoryFactory builds the fragments, and the
        // page-change callback is registered once here.
        CategoryPagerAdapter adapter = new CategoryPagerAdapter(this, 0L, EmptyList.INSTANCE, new CategoryFactory(this, 1));
        categoryPagerAdapter = adapter;
        binding.viewPager.setAdapter(adapter);
        binding.viewPager.registerOnPageChangeCallback(new PageChangeCallback(this));
    }

    public final void showErrorDialog(String message) {
        String tag = this.tag;
        Logger.d(tag);
        Logger.d(tag);
        int dialogType;
        // The violation check comes first. A message with "违规" or the listed code opens the
        // violation dialog even if it also mentions a size problem.
        if (!StringUtils.contains(message, "违规", false)
                && !StringUtils.contains(message, "1008007004", false)
                && !StringUtils.contains(message, "涉嫌违规", false)) {
            // Only the too-small-size text gets type 1 with a fixed explanation. Every other
            // message, including the too-large texts, becomes type 8 and is shown as it came in.
            if (StringUtils.contains(message, "尺寸过小", false)) {
                dialogType = 1;
            } else if (StringUtils.contains(message, "尺寸过大", false)
                    || StringUtils.contains(message, "文件大小过小", false)
                    || StringUtils.contains(message, "文件大小过大", false)) {
                dialogType = 8;
            } else {
                dialogType = 8;
            }
        } else {
            Logger.d(tag);
            dialogType = 2;
        }
        if (dialogType == 2) {
            DialogUtils.showViolationDialog(this, dialogType, new DialogCallback(this, 2));
        } else if (dialogType == 1) {
            DialogUtils.showMessageDialog(this, dialogType,
                    "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                    new DialogCallback(this, 3));
        } else {
            DialogUtils.showMessageDialog(this, dialogType, message, new DialogCallback(this, 4));
        }
    }

    /**
     * Dispatches a making request. A module id of exactly 0 aborts with a toast, while any other
     * id, including null, goes ahead.
     */
    public final void submitMaking(SzkjModuleRespAPPVO module, int type, boolean isFaceMode, List<Long> faceIds, String imagePath) {
        String tag = this.tag;
        Logger.d(tag);
        module.getId();
        Logger.d(tag);
        Long moduleId = module.getId();
        if (moduleId == null || moduleId != 0L) {
            // Only makeType 2 becomes task type 2. For example, makeType 1 or 3 is sent as task
            // type 1.
            int taskType = type == 2 ? 2 : 1;
            if (isFaceMode) {
                // Face mode needs at least one face id, and image mode needs a non-empty
                // imagePath. Each failure resets the UI before its toast, so the screen leaves its
                // working state.
                if (faceIds.isEmpty()) {
                    Logger.d(tag);
                    resetUi();
                    ToastUtil.show(this, "人脸信息不完整，无法开始制作");
                    return;
                }
                api.createWithFaces(moduleId, taskType, faceIds, new ModuleMakeCallback(this));
            } else {
                if (imagePath.length() == 0) {
                    Logger.d(tag);
                    resetUi();
                    ToastUtil.show(this, "图片信息不完整，无法开始制作");
                    return;
                }
                api.createWithImage(moduleId, taskType, imagePath, new ImageMakeCallback(this));
            }
            return;
        }
        Logger.d(tag);
        resetUi();
        ToastUtil.show(this, "模板信息不完整，无法开始制作");
    }

    /**
     * With nothing pending, this only clears the field. Clearing it lets the next scheduleTimeout
     * start fresh.
     */
    public final void cancelTimeout() {
        Logger.d(tag);
        TimeoutRunnable task = timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        timeoutTask = null;
    }

    public final void updateStartButton() {
        boolean hasModule = selectedModule != null;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The corner radius is 24 dp converted with screen density. For example, density 3.0 gives
        // 72 px.
        drawable.setCornerRadius(24 * getResources().getDisplayMetrics().density);
        // Only the background colour changes. The button is not disabled when no module is
        // selected.
        if (hasModule) {
            drawable.setColor(Color.parseColor("#65EEC9"));
        } else {
            drawable.setColor(Color.parseColor("#666666"));
        }
        binding.tvStartCreate.setBackground(drawable);
        Logger.d(tag);
    }

    @Override
    public final void onPageLoaded(long categoryId, long lastCreateTime, int flag) {
        Logger.d(tag);
        int index = 0;
        Iterator it = categories.iterator();
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            Long value = ((SzkjModuleCategoryRespAPPVO) it.next()).getId();
            // The Long is unboxed, so ids are compared by value rather than by reference.
            if (value != null && value == categoryId) {
                break;
            }
            index++;
        }
        if (index >= 0) {
            Long key = categoryId;
            Integer value = flag;
            categoryResults.put(key, value);
            loadCategoryPage(flag, index, categoryId, lastCreateTime);
        } else {
            Logger.d(tag);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than -1 returns before any state is touched.
        if (resultCode != -1) {
            return;
        }
        String tag = this.tag;
        switch (requestCode) {
            case 2001:
                Logger.d(tag);
                DeviceInfoUtils.getHarmonyVersion();
                DeviceInfoUtils.isHarmonyOs2();
                Logger.d(tag);
                File photoFile = cameraFile;
                // The photo is read from cameraFile, not from the returned intent. A missing file
                // falls to the "photo file does not exist" toast in the else branch.
                if (photoFile != null && photoFile.exists()) {
                    String absolutePath = cameraFile.getAbsolutePath();
                    Logger.d(tag);
                    cameraFile.length();
                    Logger.d(tag);
                    cameraFile.canRead();
                    Logger.d(tag);
                    Logger.d(tag);
                    Logger.d(tag);
                    // The file check and the resolver run before any state changes, so a rejected
                    // photo keeps the previous selection.
                    CheckResult checkResult = ImageChecker.checkFile(this, absolutePath);
                    if (!checkResult.valid) {
                        Logger.d(tag);
                        showErrorDialog(checkResult.message);
                        return;
                    }
                    Uri outputUri = Uri.fromFile(new File(absolutePath));
                    ResolveResult result = ImageResolver.resolve(this, outputUri);
                    if (!result.success) {
                        Logger.d(tag);
                        showErrorDialog(result.message);
                        return;
                    }
                    String resolvedPath = result.path;
                    // A null path or Uri from the resolver falls back to the captured file itself.
                    if (resolvedPath == null) {
                        resolvedPath = absolutePath;
                    }
                    Uri resolvedUri = result.uri;
                    if (resolvedUri == null) {
                        resolvedUri = Uri.fromFile(new File(absolutePath));
                    }
                    Logger.d(tag);
                    Logger.d(tag);
                    Objects.toString(resolvedUri);
                    Logger.d(tag);
                    imagePath = resolvedPath;
                    imageUri = resolvedUri;
                    // A new image clears the module choice and every fragment's highlight, so the
                    // user has to pick a module again for this image.
                    selectedModule = null;
                    updateStartButton();
                    for (int index = 0; index < categories.size(); index++) {
                        CategoryFragment categoryFragment = getCategoryFragment(index);
                        if (categoryFragment != null) {
                            categoryFragment.setSelectedModuleId(null);
                        }
                    }
                    try {
                        File resolvedFile = new File(resolvedPath);
                        // Previews from the file when it exists, and otherwise from the Uri
                        // string. Preview errors are only logged, and the success toast still
                        // shows.
                        if (resolvedFile.exists()) {
                            Logger.loadImage(this, resolvedFile, binding.imgAdd);
                        } else {
                            Logger.loadImage(this, resolvedUri.toString(), binding.imgAdd);
                        }
                        Logger.d(tag);
                    } catch (Exception e) {
                        e.getMessage();
                        Logger.d(tag);
                    }
                    ToastUtil.show(this, "拍照成功，可以点击模板进行制作");
                } else {
                    Logger.d(tag);
                    Objects.toString(cameraFile);
                    Logger.d(tag);
                    File cameraOutput = cameraFile;
                    if (cameraOutput != null) {
                        cameraOutput.getAbsolutePath();
                        Logger.d(tag);
                        cameraFile.exists();
                        Logger.d(tag);
                        cameraFile.canRead();
                        Logger.d(tag);
                    }
                    ToastUtil.show(this, "拍照失败，照片文件不存在");
                }
                break;
            case 2002:
                Logger.d(tag);
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                // Only imageUri is stored here. processSelectedImage works out the local path
                // later.
                if (uri != null) {
                    uri.toString();
                    Logger.d(tag);
                    imageUri = uri;
                    selectedModule = null;
                    updateStartButton();
                    int size = categories.size();
                    for (int index = 0; index < size; index++) {
                        CategoryFragment categoryFragment = getCategoryFragment(index);
                        if (categoryFragment != null) {
                            categoryFragment.setSelectedModuleId(null);
                        }
                    }
                    try {
                        Logger.loadImage(this, uri.toString(), binding.imgAdd);
                        Logger.d(tag);
                    } catch (Exception e) {
                        e.getMessage();
                        Logger.d(tag);
                    }
                    ToastUtil.show(this, "图片已选择，可以点击模板进行制作");
                } else {
                    Logger.d(tag);
                    ToastUtil.show(this, "未获取到图片，请重试");
                }
                break;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes any pending timeout so it cannot fire after the activity is destroyed. The
        // animation is then cleared and playing video is stopped.
        cancelTimeout();
        binding.animView.clearAnimation();
        if (binding.videoView.isPlaying()) {
            binding.videoView.stopPlayback();
        }
    }
}
