/*
 * Lets the user confirm or replace a template's source photo, then moves toward starting a
 * creation job. onCreate reads the template data from the Intent and turns the passed image URI
 * into a local file path. It tries a direct lookup, then copying, then normalizeImagePath, and
 * shows the result. Camera and album results, with request codes 2001 and 2002, take the same
 * route in onActivityResult. photoUri and localImagePath are the shared state that display,
 * detection, upload and the analytics events all read. checkPointsThenCreate gates creation on the
 * points balance and then on login; startCreationProgress hands every template field to the
 * progress screen.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.utils.FaceDetector;
import com.tortefen.xjhz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

import unnamed.ActionCallback;
import unnamed.ActivityCallback;
import unnamed.ActivityPhotoSelectionBinding;
import unnamed.ActivityRunnable;
import unnamed.Analytics;
import unnamed.CreationTaskManager;
import unnamed.DetectErrorType;
import unnamed.DetectResultCallback;
import unnamed.DeviceInfoUtils;
import unnamed.DiagnosticUtils;
import unnamed.DialogUtils;
import unnamed.FaceDetectMessages;
import unnamed.FaceLibraryUploader;
import unnamed.LoadingDialog;
import unnamed.LoadingUtils;
import unnamed.LoginHelper;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.PointsLoadedCallback;
import unnamed.PointsManager;
import unnamed.ToastUtil;
import unnamed.UriResolveResult;
import unnamed.UriResolver;
import unnamed.UserManager;
import unnamed.ViewClickAction;
import unnamed.ViewClickUtils;
import unnamed.ak2;
import unnamed.f94;
import unnamed.ks3;
import unnamed.q84;
import unnamed.uz2;
import unnamed.vi3;
import unnamed.xa;
import unnamed.yw4;

/**
 * Binding views come from inflateBinding. All other state lives in public fields that onCreate and
 * onActivityResult write and that the display, upload and navigation methods read.
 */
public final class QZPhotoSelectionActivity extends BaseActivity<ActivityPhotoSelectionBinding> {

    /**
     * URI of the chosen image. Together with a non-empty localImagePath it marks the photo-confirm
     * state that the page-view event and the back event test.
     */
    public Uri photoUri;
    public LoadingDialog loadingDialog;
    public final String logTag = "PhotoSelectionActivity";

    /**
     * Camera output file, created in openCamera. It must stay a field because onActivityResult
     * reads it back for request 2001 in a later callback.
     */
    public File tempImageFile;

    /**
     * Local path of the chosen image after resolution and normalizeImagePath. Empty means no
     * usable path, and displaySelectedImage then falls back to photoUri.
     */
    public String localImagePath = "";

    public String templateId = "";
    public String templateTitle = "";
    /**
     * Defaults to 3 when the Intent has no template_type. Values 1 and 2 make
     * startCreationProgress flag face-library use.
     */
    public int templateType = 3;
    public long faceNum = 0L;
    public String templateCoverUrl = "";
    public String templateVideoUrl = "";
    public long makeTime = 0L;
    /**
     * Zero or less skips the balance check in checkPointsThenCreate.
     */
    public long templatePoints = 0L;
    public boolean isFreeTemplate = false;

    /**
     * Chooses which branch of uploadSelectedImage runs. Both branches upload through
     * FaceLibraryUploader but use different loading text and callbacks.
     */
    public boolean isDualFaceMode = false;
    public String currentSelectedSide = "";

    public final CreationTaskManager taskQueue = new CreationTaskManager();


    /**
     * Replaced by a new instance on each startImageDetection call, so showNoFaceDialog uses
     * whichever detector that method last stored.
     */
    public FaceDetector imageProcessor = new FaceDetector(this);
    /**
     * Used only to issue the permission requests; the permission checks themselves are static
     * calls on PermissionHelper.
     */
    public final PermissionHelper permissionManager = PermissionHelper.Companion.create();

    /**
     * Looks up each required view in layout order and null-checks every result. id always holds
     * the view being checked, so the exception names the first missing one. Example: if
     * btnStartCreate is absent, id is R.id.btnStartCreate when the chain breaks, and the message
     * ends with that view's resource name. bottomContainer and navigationBar are only checked for
     * presence and are not kept in the binding.
     */
    @Override
    public final vi3 inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_photo_selection, null, false);
        int id = R.id.bottomContainer;
        if ((LinearLayout) ks3.l(view, R.id.bottomContainer) != null) {
            id = R.id.btnChangeImage;
            LinearLayout btnChangeImage = (LinearLayout) ks3.l(view, R.id.btnChangeImage);
            if (btnChangeImage != null) {
                id = R.id.btnStartCreate;
                LinearLayout btnStartCreate = (LinearLayout) ks3.l(view, R.id.btnStartCreate);
                if (btnStartCreate != null) {
                    id = R.id.ivBack;
                    ImageView ivBack = (ImageView) ks3.l(view, R.id.ivBack);
                    if (ivBack != null) {
                        id = R.id.ivSelectedPhoto;
                        ImageView ivSelectedPhoto = (ImageView) ks3.l(view, R.id.ivSelectedPhoto);
                        if (ivSelectedPhoto != null) {
                            id = R.id.navigationBar;
                            if ((LinearLayout) ks3.l(view, R.id.navigationBar) != null) {
                                id = R.id.tvTitle;
                                TextView tvTitle = (TextView) ks3.l(view, R.id.tvTitle);
                                if (tvTitle != null) {
                                    return new ActivityPhotoSelectionBinding((ConstraintLayout) view, btnChangeImage,
                                            btnStartCreate, ivBack, ivSelectedPhoto, tvTitle);
                                }
                            }
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Reads templateTitle, so it must run after onCreate has copied template_title from the
     * Intent; onCreate calls it only after that.
     */
    @Override
    public final void initView() {
        binding.tvTitle.setText(templateTitle);
    }

    /**
     * Returns true when any of the six uz2.f tests against the message succeeds; they are
     * evaluated in order with short-circuiting. The activity argument is not read.
     */
    public static final boolean isNoFaceError(QZPhotoSelectionActivity activity, String str) {
        return uz2.f(str, "未检测到人脸", false) || uz2.f(str, "人脸检测失败", false) || uz2.f(str, "no face", false) || uz2.f(str, "face not found", false) || uz2.f(str, "1008007001", false) || uz2.f(str, "照片未检测到人脸", false);
    }

    // 点击拍照：有相机权限则直接打开相机，否则先申请权限
    public static final void handleCameraClick(QZPhotoSelectionActivity activity) {
        // The tap is recorded before the permission check, so it is counted even when permission
        // is then refused.
        Analytics.trackEvent(Analytics.INSTANCE, activity, "camera", activity.templateId, 8);
        PermissionHelper permissionHelper = activity.permissionManager;
        if (!PermissionHelper.hasCameraPermission(activity)) {
            // Without permission nothing opens here; what follows is up to the ActionCallback
            // passed with the request.
            permissionHelper.requestCameraPermission(activity, new ActionCallback(activity, 0));
        } else {
            activity.openCamera();
        }
    }

    // 点击相册：有相册权限则直接打开相册，否则先申请权限
    public static final void handleAlbumClick(QZPhotoSelectionActivity activity) {
        Analytics.trackEvent(Analytics.INSTANCE, activity, "album", activity.templateId, 8);
        PermissionHelper permissionHelper = activity.permissionManager;
        // Mirrors the camera handler, with album permission and selector 1 on the callback.
        if (!PermissionHelper.hasAlbumPermission(activity)) {
            permissionHelper.requestAlbumPermission(activity, new ActionCallback(activity, 1));
        } else {
            activity.openAlbum();
        }
    }

    /**
     * Forwards the template fields and the given image URL to a progress screen chosen by user
     * type, then closes this screen.
     */
    public static final void startCreationProgress(QZPhotoSelectionActivity activity, String str) {
        String str2 = activity.logTag;
        Logger.debug(str2);
        Logger.debug(str2);
        Logger.debug(str2);
        Logger.debug(str2);
        Logger.debug(str2);
        Logger.debug(str2);
        Logger.debug(str2);
        // Template types 1 and 2 set is_using_face_library; any other type, including the default
        // 3, sends false.
        boolean z = activity.templateType == 1 || activity.templateType == 2;
        Logger.debug(str2);
        // User type 0 goes to QWACreationProgressVestActivity; every other type goes to
        // QWACreationProgressActivity.
        boolean z2 = UserManager.getInstance().getUserType() == 0;
        Logger.debug(str2);
        Class<?> cls = z2 ? QWACreationProgressVestActivity.class : QWACreationProgressActivity.class;
        Intent intent = new Intent(activity, cls);
        intent.putExtra("template_id", activity.templateId);
        intent.putExtra("template_title", activity.templateTitle);
        // str is the processed image URL supplied by the caller, while local_image_path still
        // carries the on-device file.
        intent.putExtra("processing_image_url", str);
        intent.putExtra("local_image_path", activity.localImagePath);
        intent.putExtra("template_type", activity.templateType);
        intent.putExtra("face_num", activity.faceNum);
        intent.putExtra("make_time", activity.makeTime);
        intent.putExtra("template_cover_url", activity.templateCoverUrl);
        // template_video_url is added only when non-empty, so the receiver sees a missing extra
        // rather than an empty string.
        if (activity.templateVideoUrl.length() > 0) {
            intent.putExtra("template_video_url", activity.templateVideoUrl);
        }
        intent.putExtra("is_using_face_library", z);
        intent.putExtra("template_points", activity.templatePoints);
        intent.putExtra("is_free_template", activity.isFreeTemplate);
        activity.startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the progress
        // screen does not return here.
        activity.finish();
    }
    /**
     * Copies the template extras into fields first. A missing string becomes an empty string, or a
     * default title, so later code can test length() without null checks. The image URI is then
     * resolved to a local path in up to three attempts. After that come the views, the click
     * handlers and the first image load.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imageUriString = getIntent().getStringExtra("image_uri");
        String templateIdString = getIntent().getStringExtra("template_id");
        String templateId = templateIdString == null ? "" : templateIdString;
        this.templateId = templateId;
        String templateTitleString = getIntent().getStringExtra("template_title");
        // A missing title falls back to the placeholder name shown in tvTitle.
        String templateTitle = templateTitleString == null ? "作品名称" : templateTitleString;
        this.templateTitle = templateTitle;
        templateType = getIntent().getIntExtra("template_type", 3);
        faceNum = getIntent().getLongExtra("face_num", 0L);
        String templateCoverUrlString = getIntent().getStringExtra("template_cover_url");
        String templateCoverUrl = templateCoverUrlString == null ? "" : templateCoverUrlString;
        this.templateCoverUrl = templateCoverUrl;
        String templateVideoUrlString = getIntent().getStringExtra("template_video_url");
        String templateVideoUrl = templateVideoUrlString == null ? "" : templateVideoUrlString;
        this.templateVideoUrl = templateVideoUrl;
        makeTime = getIntent().getLongExtra("make_time", 0L);
        templatePoints = getIntent().getLongExtra("template_points", 0L);
        isFreeTemplate = getIntent().getBooleanExtra("is_free_template", false);
        isDualFaceMode = getIntent().getBooleanExtra("is_dual_face_mode", false);
        String currentSelectedSideString = getIntent().getStringExtra("current_selected_side");
        String currentSelectedSide = currentSelectedSideString == null ? "" : currentSelectedSideString;
        this.currentSelectedSide = currentSelectedSide;
        getIntent().getStringExtra("left_face_id");
        getIntent().getStringExtra("right_face_id");
        if (imageUriString != null) {
            Uri parse = Uri.parse(imageUriString);
            this.photoUri = parse;
            Logger.debug(this.logTag);
            Objects.toString(parse);
            Logger.debug(this.logTag);
            parse.getScheme();
            Logger.debug(this.logTag);
            parse.getAuthority();
            Logger.debug(this.logTag);
            parse.getPath();
            Logger.debug(this.logTag);

            // 根据设备类型选择不同的处理方式
            String realFilePathFromUri = "";
            
            // Special devices skip the direct path lookup and copy the content at once. Other
            // devices try the direct path first and copy only when it comes back null or empty.
            if (DeviceInfoUtils.isSpecialDevice()) {
                // 特殊设备：优先使用文件复制
                Logger.debug(this.logTag);
                String copiedFile = copyUriToFile(parse);
                realFilePathFromUri = copiedFile != null ? copiedFile : "";
                
                Logger.debug(this.logTag);
                Logger.debug(this.logTag);
            } else {
                // 普通设备：尝试直接获取文件路径
                realFilePathFromUri = PermissionHelper.getFilePathFromUri(this, parse);
                Logger.debug(this.logTag);
                
                // 如果获取失败，尝试复制文件
                if (realFilePathFromUri == null || realFilePathFromUri.length() == 0) {
                    Logger.debug(this.logTag);
                    String copiedFile = copyUriToFile(parse);
                    realFilePathFromUri = copiedFile != null ? copiedFile : "";
                    Logger.debug(this.logTag);
                }
                
                Logger.debug(this.logTag);
                Logger.debug(this.logTag);
            }
            
            // Whatever path was found is normalized. A null result becomes an empty string so the
            // length checks below stay null-free.
            localImagePath = normalizeImagePath(realFilePathFromUri);
            if (localImagePath == null) localImagePath = "";

            //如果路径为空，尝试复制URI到文件
            if (localImagePath.length() == 0) {
                String copiedFile = copyUriToFile(photoUri);
                if (copiedFile != null) {
                    String normalizedCopy = normalizeImagePath(copiedFile);
                    localImagePath = normalizedCopy != null ? normalizedCopy : copiedFile;
                } else {
                    ToastUtil.show(this, "图片处理失败，请重新选择");
                }
            }
        }

        //如果路径仍为空，再次尝试复制URI到文件
        if (localImagePath.length() == 0 && photoUri != null) {
            String fallbackPath = copyUriToFile(photoUri);
            if (fallbackPath != null) {
                String normalizedFallback = normalizeImagePath(fallbackPath);
                localImagePath = normalizedFallback != null ? normalizedFallback : fallbackPath;
            }
        }

        // initView runs only after templateTitle has been set, and the image load follows the
        // click setup.
        initView();

        // 处理点击事件
        ViewClickUtils.setClickListener(binding.ivBack, new ViewClickAction(this, 0));
        ViewClickUtils.setClickListener(binding.btnChangeImage, new ViewClickAction(this, 1));
        ViewClickUtils.setClickListener(binding.btnStartCreate, new ViewClickAction(this, 2));

        // 显示选择的图片
        displaySelectedImage();

        // 埋点：页面曝光
        if (photoUri != null && localImagePath.length() > 0) {
            Analytics.trackPageView(Analytics.INSTANCE, this, "photo_confirm", templateId, 8);
        } else {
            Analytics.trackPageView(Analytics.INSTANCE, this, "album", templateId, 8);
        }
    }

    // 重新创建检测器并检测当前图片
    public final void startImageDetection() {
        Logger.debug(logTag);
        Logger.debug(logTag);
        Logger.debug(logTag);
        // A fresh FaceDetector replaces the old one. If construction throws, the assignment never
        // happens, and detection still runs with the previous instance.
        try {
            Logger.debug(logTag);
            imageProcessor = new FaceDetector(this);
            Logger.debug(logTag);
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(logTag);
        }
        String imagePath;
        if (uz2.F(localImagePath, "content://", false)) {
            Logger.debug(logTag);
            imagePath = resolveContentPath(localImagePath);
        } else {
            imagePath = localImagePath;
        }
        Logger.debug(logTag);
        // The detection outcome is delivered to DetectResultCallback rather than returned.
        imageProcessor.detectImage(imagePath, templateType, new DetectResultCallback(this, 0));
    }

    // 打开相机
    public final void openCamera() {
        Logger.debug(logTag);
        try {
            tempImageFile = PermissionHelper.createTempImageFile(this);
            tempImageFile.getAbsolutePath();
            Logger.debug(logTag);

            File file = tempImageFile;
            // Only a non-null temp file is handed to createCameraIntent; otherwise a toast ends
            // the attempt.
            if (file == null) {
                Logger.debug(logTag);
                ToastUtil.show(this, "创建临时文件失败");
                return;
            }
            Intent cameraIntent = PermissionHelper.createCameraIntent(this, file);
            Objects.toString(cameraIntent);
            Logger.debug(logTag);

            if (cameraIntent != null) {
                // Request code 2001 is the one onActivityResult treats as a camera result.
                startActivityForResult(cameraIntent, 2001);
                Logger.debug(logTag);
            } else {
                Logger.debug(logTag);
                ToastUtil.show(this, "打开相机失败");
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(logTag);
            ToastUtil.show(this, "打开相机失败");
        }
        Logger.debug(logTag);
    }

    // 打开相册
    public final void openAlbum() {
        Logger.debug(logTag);
        try {
            Intent albumIntent = PermissionHelper.createAlbumIntent(this);
            albumIntent.toString();
            Logger.debug(logTag);
            // Request code 2002 routes the picked image to the album branch of onActivityResult.
            startActivityForResult(albumIntent, 2002);
            Logger.debug(logTag);
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(logTag);
            ToastUtil.show(this, "打开相册失败");
        }
        Logger.debug(logTag);
    }

    /**
     * Any result other than RESULT_OK (-1) only logs, so a cancelled pick leaves photoUri and
     * localImagePath unchanged. The camera branch rebuilds the URI from the captured file; the
     * album branch works from the returned content URI.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -1) {
            Logger.debug(logTag);
        } else {
            if (requestCode == 2001) {
                Logger.debug(logTag);
                File f = tempImageFile;
                // The captured file must exist. Otherwise the camera result is reported as failed
                // and the previous image stays.
                if (f != null && f.exists()) {
                    String photoPath = f.getAbsolutePath();
                    Logger.debug(logTag);
                    f.length();
                    Logger.debug(logTag);
                    Logger.debug(logTag);
                    Logger.debug(logTag);
                    Uri fileUri = Uri.fromFile(new File(photoPath));

                    // 统一使用增强的UriResolver
                    UriResolveResult result = UriResolver.resolveUri(this, fileUri);
                    if (!result.isResolved) {
                        Logger.debug(logTag);
                        // 添加设备诊断信息
                        printDeviceDiagnostics(this, null, photoPath, 1);
                        showImageError(result.errorMessage);
                        return;
                    }

                    File photoFile = f;
                    // When the resolver supplies its own path, that normalized path replaces the
                    // captured file. Without one, the temp file itself is used.
                    if (result.filePath != null) {
                        photoPath = result.filePath;
                        Logger.debug(logTag);
                        String normalizedPath = normalizeImagePath(photoPath);
                        Logger.debug(logTag);
                        photoFile = new File(normalizedPath);
                    } else {
                        Logger.debug(logTag);
                    }

                    // 设置图片URI和路径
                    Logger.debug(logTag);
                    // photoUri is recreated from the final file so that it and localImagePath name
                    // the same file.
                    photoUri = Uri.fromFile(photoFile);
                    String finalImagePath = photoFile.getAbsolutePath();
                    String normalizedImagePath = normalizeImagePath(finalImagePath);
                    localImagePath = normalizedImagePath != null ? normalizedImagePath : finalImagePath;
                    Logger.debug(logTag);

                    // 显示图片
                    displaySelectedImage();
                } else {
                    Logger.debug(logTag);
                    ToastUtil.show(this, "拍照失败");
                }
            } else if (requestCode == 2002) {
                Logger.debug(logTag);
                Uri selectedImageUri = data != null ? data.getData() : null;
                if (selectedImageUri != null) {
                    selectedImageUri.toString();
                    Logger.debug(logTag);

                    if (DeviceInfoUtils.isSpecialDevice()) {
                        // 特殊设备：优先使用文件复制
                        Logger.debug(logTag);
                        // Special devices rely only on the copy. A null or empty copy result
                        // aborts with a toast and keeps the old selection.
                        String copiedFilePath = copyUriToFile(selectedImageUri);
                        String finalPath = copiedFilePath;
                        if (finalPath == null || finalPath.length() == 0) {
                            Logger.debug(logTag);
                            ToastUtil.show(this, "图片加载失败，请重试");
                            return;
                        } else {
                            Logger.debug(logTag);
                            photoUri = Uri.fromFile(new File(finalPath));
                            localImagePath = finalPath;
                            Logger.debug(logTag);
                            displaySelectedImage();
                        }
                    } else {
                        // 常规设备：使用标准推荐方案
                        Logger.debug(logTag);
                        
                        // 优先使用UriResolver的增强解析
                        UriResolveResult result = UriResolver.resolveUri(this, selectedImageUri);
                        if (!result.isResolved) {
                            Logger.debug(logTag);
                            // 添加设备诊断信息
                            printDeviceDiagnostics(this, selectedImageUri, null, 2);
                            showImageError(result.errorMessage);
                            return;
                        }

                        // 使用增强解析的URI和文件路径
                        Uri finalUri = result.resolvedUri != null ? result.resolvedUri : selectedImageUri;
                        String finalFilePath = result.filePath;
                        
                        Logger.debug(logTag);
                        if (finalFilePath != null) {
                            Logger.debug(logTag);
                        } else {
                            Logger.debug(logTag);
                        }

                        // 如果文件路径不可用，尝试复制临时文件
                        String processedPath = finalFilePath != null ? 
                            normalizeImagePath(finalFilePath) : copyUriToFile(selectedImageUri);
                        if (processedPath == null) processedPath = "";
                        Logger.debug(logTag);
                        String finalImagePath = processedPath;
                        Logger.debug(logTag);
                        Logger.debug(logTag);
                        Uri uri = finalUri;
                        photoUri = uri;
                        localImagePath = finalImagePath;
                        Logger.debug(logTag);
                        displaySelectedImage();
                    }
                } else {
                    Logger.debug(logTag);
                    ToastUtil.show(this, "选择图片失败");
                }
            }
        }
    }

    // 显示选择的图片
    public final void displaySelectedImage() {
        if (localImagePath.length() > 0) {
            // 转换路径为URI
            String normalizedPath = normalizeImagePath(localImagePath);
            Uri displayUri;
            if (uz2.F(normalizedPath, "/", false)) {
                displayUri = Uri.parse("file://" + normalizedPath);
            } else {
                displayUri = Uri.parse(normalizedPath);
            }
            Objects.toString(displayUri);
            Logger.debug(logTag);
            String imagePath = displayUri.toString();
            loadImageForDensity(imagePath);
        } else if (photoUri != null) {
            loadImageForDensity(String.valueOf(photoUri));
        } else {
            // With neither a path nor a URI the user only gets a toast, and nothing is loaded.
            ToastUtil.show(this, "图片加载失败");
        }
    }

    /**
     * The target size scales the screen's pixel size by a density tier: ×2.5 at 3.0 and up, ×2.0
     * at 2.0 and up, ×1.5 at 1.5 and up, and ×1.0 below that. Example: a 1080×2400 screen at
     * density 2.75 falls in the 2.0 tier and asks for 2160×4800. An exception here falls back to
     * Logger.loadFallbackImage.
     */
    public final void loadImageForDensity(String imagePath) {
        try {
            final float density = getResources().getDisplayMetrics().density;
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;

            // 根据密度计算最优尺寸
            final int optimalWidth, optimalHeight;
            if (density >= 3.0f) {
                optimalWidth = (int)(screenWidth * 2.5f); optimalHeight = (int)(screenHeight * 2.5f);
            } else if (density >= 2.0f) {
                optimalWidth = (int)(screenWidth * 2.0f); optimalHeight = (int)(screenHeight * 2.0f);
            } else if (density >= 1.5f) {
                optimalWidth = (int)(screenWidth * 1.5f); optimalHeight = (int)(screenHeight * 1.5f);
            } else {
                optimalWidth = (int)(screenWidth * 1.0f); optimalHeight = (int)(screenHeight * 1.0f);
            }

            loadImageWithSize(optimalWidth, optimalHeight, imagePath);
        } catch (Exception e) {
            Logger.loadFallbackImage(this, imagePath, binding.ivSelectedPhoto);
        }
    }

    /**
     * Tries Logger.loadWithHighQuality by reflection first. If that method is absent or throws, a
     * second reflective chain over Glide runs. If that also fails, the fallback loader is used.
     * Each stage runs only when the one before it threw.
     */
    public final void loadImageWithSize(int width, int height, String imagePath) {
        try {
            // 优先使用高质量加载方法
            Logger.class.getDeclaredMethod("loadWithHighQuality", Context.class, String.class, ImageView.class, int.class, int.class)
                    .invoke(null, this, imagePath, binding.ivSelectedPhoto, width, height);
        } catch (Exception e) {
            try {
                // 高质量配置
                Class<?> requestBuilderClass = Class.forName("com.bumptech.glide.request.RequestBuilder");
                Object glideWithContext = Glide.class.getMethod("e", Context.class).invoke(null, this);
                Object loadWithUri = ak2.class.getMethod("r", String.class).invoke(glideWithContext, imagePath);
                // This stage ignores width and height and requests a fixed 1080×1920 override with
                // encode quality 100.
                Object sizeConfig = requestBuilderClass.getMethod("override", Integer.TYPE, Integer.TYPE).invoke(loadWithUri, 1080, 1920);
                Object qualityConfig = requestBuilderClass.getMethod("encodeQuality", Integer.TYPE).invoke(sizeConfig, 100);
                requestBuilderClass.getMethod("into", ImageView.class).invoke(qualityConfig, binding.ivSelectedPhoto);
                Logger.debug(logTag);
            } catch (Exception e1) {
                e1.getMessage();
                Logger.debug(logTag);
                Logger.loadFallbackImage(this, imagePath, binding.ivSelectedPhoto);
            }
        }
    }

    /**
     * Example: templatePoints 0 goes straight to requireLoginThenCreate, while templatePoints 50
     * goes through the balance check first. A negative value also skips the check.
     */
    public final void checkPointsThenCreate() {
        Logger.debug(logTag);

        // 仅在需要积分时先检查积分
        if (templatePoints > 0) {
            Logger.debug(logTag);
            checkUserPointsAndNavigate(templatePoints);
            return;
        }

        // 无需积分，直接继续
        Logger.debug(logTag);
        requireLoginThenCreate();
    }

    /**
     * With a loaded balance the decision is immediate. A 30-point balance against a 50-point
     * template opens the purchase screen with points=30; 50 or more proceeds to login. If the
     * balance is not loaded yet, a loading indicator is shown and the decision is left to the
     * PointsLoadedCallback given to refresh, which receives the required points.
     */
    private final void checkUserPointsAndNavigate(final long requiredPoints) {
        Logger.debug(logTag);
        Logger.debug(logTag);

        PointsManager pointsManager = PointsManager.Companion.getInstance();

        if (pointsManager.isLoaded()) {
            int userPoints = pointsManager.getPoints();
            Logger.debug(logTag);
            if (userPoints >= (int) requiredPoints) {
                Logger.debug(logTag);
                requireLoginThenCreate();
            } else {
                Logger.debug(logTag);
                navigateToPointsPurchase(userPoints);
            }
        } else {
            Logger.debug(logTag);
            LoadingUtils.showLoading(this, "正在获取用户信息...");
            pointsManager.refresh(new PointsLoadedCallback(requiredPoints, this, 0));
        }
    }

    /**
     * What runs next is decided by LoginHelper and the three ActivityCallback objects, not here.
     */
    public final void requireLoginThenCreate() {
        LoginHelper.requireLogin(this, new ActivityCallback(this, 9), new ActivityCallback(this, 10), new ActivityCallback(this, 11));
    }

    /**
     * Opens the purchase screen without finishing this one, so this activity stays on the back
     * stack.
     */
    private final void navigateToPointsPurchase(int userPoints) {
        Intent pointsIntent = new Intent(this, QZPointsBuyActivity.class);
        pointsIntent.putExtra("points", userPoints);
        startActivity(pointsIntent);

        Logger.debug(logTag);
    }

    public final void uploadSelectedImage() {
        if (isDualFaceMode) {
            Logger.debug(logTag);
            Logger.debug(logTag);
            Logger.debug(logTag);

            // 检查localImagePath是否为空
            if (localImagePath.length() == 0) {
                Logger.debug(logTag);
                ToastUtil.show(this, "图片路径无效，无法上传");
                return;
            }

            // 处理localImagePath，确保能正确访问文件
            String processedImagePath = localImagePath;
            if (uz2.F(localImagePath, "content://", false)) {
                Logger.debug(logTag);
                String realPath = resolveContentPath(localImagePath);

                processedImagePath = realPath;
            }

            Logger.debug(logTag);
            File imageFile = new File(processedImagePath);

            if (!imageFile.exists()) {
                Logger.debug(logTag);
                ToastUtil.show(this, "图片文件不存在");
                return;
            }

            Uri uri = Uri.fromFile(imageFile);

            String message = "正在上传图片到人脸库...";

            // The indicator is shown before the upload starts; onDestroy dismisses it if the
            // screen closes first.
            LoadingUtils.showLoading(this, message);
            FaceLibraryUploader.upload(this, uri, new ActionCallback(this, 1));
        } else {
            Logger.debug(logTag);

            // 检查localImagePath是否为空
            if (localImagePath.length() == 0) {
                ToastUtil.show(this, "图片路径无效，无法开始制作");
                return;
            }

            // 处理localImagePath，确保能正确访问文件
            String processedImagePath = localImagePath;
            if (uz2.F(localImagePath, "content://", false)) {
                Logger.debug(logTag);
                String realPath = resolveContentPath(localImagePath);

                processedImagePath = realPath;
            }

            Logger.debug(logTag);
            File imageFile = new File(processedImagePath);

            if (!imageFile.exists()) {
                ToastUtil.show(this, "图片文件不存在");
                return;
            }

            Uri uri = Uri.fromFile(imageFile);


            String message = "正在上传图片...";

            LoadingUtils.showLoading(this, message);
            FaceLibraryUploader.upload(this, uri, new ActionCallback(this, 0));
        }
    }

    /**
     * 规范化图片路径
     * 处理各种形式的URI和文件路径，确保能够正确访问文件
     */
    public static String normalizeImagePath(String imagePath) {
        String normalizedPath = null;
        try {
            // Null or empty input is returned unchanged. An exception in any later step returns
            // the original input, so callers get either a cleaned string or what they passed in.
            if (imagePath == null || imagePath.length() == 0) return imagePath;

            Logger.debug("ImagePathAdapter");

            // 1. URL解码
            String decodedPath = uz2.J(imagePath).toString();
            try {
                // A literal "+" is kept as a plus rather than read as a space. A failed decode keeps
                // the undecoded text and the cleanup continues.
                decodedPath = URLDecoder.decode(decodedPath.replace("+", "%2B"), "UTF-8");
                // For the decode above, 'a%20b+c.jpg' becomes 'a b+c.jpg'. This branch only logs
                // when decoding changed anything compared with the input.
                if (!decodedPath.equals(imagePath)) {
                    Logger.debug("ImagePathAdapter");
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.debug("ImagePathAdapter");
            }

            // 2. 处理常见的错误格式
            // 处理 "/file:/storage/..." 格式
            if (uz2.F(decodedPath, "/file:", false)) {
                // Steps 2 to 4 strip the malformed 'file:' fragments named in their comments, in a
                // fixed order, before any URI parsing.
                decodedPath = uz2.x("/file:", decodedPath);
                Logger.debug("ImagePathAdapter");
            }

            // 3. 处理URI格式
            // 处理 "file:///file:/storage/..." 格式
            if (uz2.f(decodedPath, "file:///file:", false)) {
                decodedPath = uz2.z(decodedPath, "file:///file:", "");
                Logger.debug("ImagePathAdapter");
            }
            
            // 处理 "file:///file%3A/storage/..." 格式 (URL编码后)
            if (uz2.f(decodedPath, "file:///file%3A", false)) {
                decodedPath = uz2.z(decodedPath, "file:///file%3A", "");
                Logger.debug("ImagePathAdapter");
            }

            // 4. 处理包含错误模式的路径
            // 处理 "/storage/xxx/file:/storage/xxx" 格式
            if (uz2.f(decodedPath, "/file:", false)) {
                decodedPath = uz2.z(decodedPath, "/file:", "");
                Logger.debug("ImagePathAdapter");
            }

            // 5. 处理 "file://" 开头的URI
            if (uz2.F(decodedPath, "file://", false)) {
                try {
                    Uri uri = Uri.parse(decodedPath);
                    String path = uri.getPath();
                    if (path != null) {
                        // 进一步清理路径中的错误模式
                        if (uz2.f(path, "/file:", false)) {
                            path = uz2.z(path, "/file:", "");
                        }
                        Logger.debug("ImagePathAdapter");
                        return path;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    Logger.debug("ImagePathAdapter");
                }
            }

            // 6. 如果已经是标准的文件路径，进行最终验证和返回
            if (uz2.F(decodedPath, "/", false)) {
                // 再次检查路径中是否包含错误模式
                if (uz2.f(decodedPath, "/file:", false)) {
                    decodedPath = uz2.z(decodedPath, "/file:", "");
                    Logger.debug("ImagePathAdapter");
                }
                // 检查文件是否存在
                File file = new File(decodedPath);
                // A path that exists on disk is returned as is. A missing one is still returned
                // when it passes the '/storage' or '/data' test; otherwise it continues to step 7.
                if (file.exists()) {
                    Logger.debug("ImagePathAdapter");
                    return decodedPath;
                }
                
                // 如果文件不存在，但路径看起来是有效的，仍然返回路径
                if (uz2.F(decodedPath, "/storage", false) || 
                    uz2.F(decodedPath, "/data", false)) {
                    Logger.debug("ImagePathAdapter");
                    return decodedPath;
                }
            }

            // 7. 尝试使用Uri.parse进行标准化
            try {
                Uri uri = Uri.parse(decodedPath);
                // The path is taken only when yw4.d accepts the scheme against 'file'. Otherwise
                // the string continues to step 8 untouched.
                if (yw4.d(uri.getScheme(), "file")) {
                    String path = uri.getPath();
                    if (path != null) {
                        // 进一步清理路径中的错误模式
                        if (uz2.f(path, "/file:", false)) {
                            path = uz2.z(path, "/file:", "");
                        }
                        Logger.debug("ImagePathAdapter");
                        return path;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.debug("ImagePathAdapter");
            }
            
            // 8. 最终尝试：如果仍然包含错误模式，尝试手动清理
            if (uz2.f(decodedPath, "/file:", false)) {
                String cleanedPath = uz2.z(decodedPath, "/file:", "");
                Logger.debug("ImagePathAdapter");
                // 验证清理后的路径
                if (uz2.F(cleanedPath, "/", false) && 
                    (uz2.F(cleanedPath, "/storage", false) || 
                     uz2.F(cleanedPath, "/data", false))) {
                    return cleanedPath;
                }
                decodedPath = cleanedPath;
            }
            Logger.debug("ImagePathAdapter");

            normalizedPath = decodedPath;
        } catch (Exception e) {
            e.getMessage();
            Logger.debug("ImagePathAdapter");
            normalizedPath = imagePath;
        }
        // normalizedPath stays null only if no assignment ran, and then the input is returned.
        return normalizedPath != null ? normalizedPath : imagePath;
    }

    /**
     * 将URI内容复制到本地文件
     * 
     * @param uri 源URI
     * @return 复制后的本地文件路径，失败返回null
     */
    public final String copyUriToFile(Uri uri) {
        Logger.debug(logTag);
        Objects.toString(uri);
        Logger.debug(logTag);
        uri.getScheme();
        Logger.debug(logTag);
        uri.getAuthority();
        Logger.debug(logTag);
        uri.getPath();
        Logger.debug(logTag);

        // Everything from opening the stream to checking the target runs in one try, so any
        // Exception ends with null rather than propagating.
        try {
            // 通过ContentResolver读取URI内容
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Logger.debug(logTag);
                return null;
            }
            Logger.debug(logTag);

            // 生成带时间戳的文件名
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "IMG_" + timestamp + ".jpg";

            // 获取应用外部私有目录
            File cacheDir = getExternalFilesDir("Images");
            // The app's external files directory may be unavailable. In that case the open stream
            // is closed before returning null.
            if (cacheDir == null) {
                Logger.debug(logTag);
                inputStream.close();
                return null;
            }

            // 确保目录存在
            if (!cacheDir.exists()) {
                // The result of mkdirs is not checked. If the directory is still missing,
                // FileOutputStream throws, and the outer catch returns null.
                cacheDir.mkdirs();
                Logger.debug(logTag);
            }

            // 记录目录路径以便调试
            cacheDir.getAbsolutePath();
            Logger.debug(logTag);
            cacheDir.exists();
            Logger.debug(logTag);

            // 创建目标文件
            File targetFile = new File(cacheDir, fileName);
            targetFile.getAbsolutePath();
            Logger.debug(logTag);

            // 复制内容，出错时关闭流并保留原异常
            try {
                FileOutputStream outputStream = new FileOutputStream(targetFile);
                try {
                    f94.a(inputStream, outputStream, 8192);
                    Logger.debug(logTag);
                } catch (Throwable t) {
                    q84.b(outputStream, t);
                    throw t;
                }
                q84.b(outputStream, null);
            } catch (Throwable t) {
                q84.b(inputStream, t);
                throw t;
            }
            q84.b(inputStream, null);
            
            // 验证文件是否创建成功
            if (targetFile.exists()) {
                targetFile.getAbsolutePath();
                Logger.debug(logTag);
                targetFile.length();
                Logger.debug(logTag);
                targetFile.canRead();
                Logger.debug(logTag);
                Logger.debug(logTag);
                return targetFile.getAbsolutePath();
            } else {
                Logger.debug(logTag);
                cacheDir.exists();
                Logger.debug(logTag);
                // On failure the directory listing is taken for diagnostics before returning null.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    xa.O(files);
                }
                Logger.debug(logTag);
                Logger.debug(logTag);
                return null;
            }



        } catch (Exception e) {
            e.getMessage();
            Logger.debug(logTag);
            e.printStackTrace();
            Logger.debug(logTag);
            return null;
        }
    }

    /**
     * Bit 1 of i clears uri and bit 2 clears filePath, so the caller chooses which argument
     * counts: the camera path passes 1 and the album path passes 2. The report goes to standard
     * output, and any exception while building it is swallowed.
     */
    public static void printDeviceDiagnostics(QZPhotoSelectionActivity activity, Uri uri, String filePath, int i) {
        if ((i & 1) != 0) {
            uri = null;
        }
        if ((i & 2) != 0) {
            filePath = null;
        }
        String str = activity.logTag;
        try {
            String diagnostics = DiagnosticUtils.buildDiagnosticReport(activity, uri, filePath);
            Logger.debug(str);
            Logger.debug(str);
            Logger.debug(str);
            System.out.println((Object) "=== OPPO R11s 诊断报告 ===");
            System.out.println((Object) diagnostics);
            System.out.println((Object) "=== 诊断报告结束 ===");
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(str);
        }
    }

    /**
     * Only a message passing the too-small-dimensions test gets code 1 and the plain error dialog.
     * Every other message, including one that matches no test, gets code 8 along with its text.
     * The later branches all keep 8, so they only decide which test matched first.
     */
    public final void showImageError(String errorMessage) {
        Logger.debug(logTag);

        // 根据错误类型确定错误代码
        int errorCode = 8; // 默认代码

        // 检查是否为尺寸过小错误
        if (uz2.f(errorMessage, "尺寸过小", false)) {
            errorCode = 1;
        }
        // 检查是否为尺寸过大错误
        else if (uz2.f(errorMessage, "尺寸过大", false)) {
            errorCode = 8;
        }
        // 检查是否为文件大小过小错误
        else if (uz2.f(errorMessage, "文件大小过小", false)) {
            errorCode = 8;
        }
        // 检查是否为文件大小过大错误
        else if (uz2.f(errorMessage, "文件大小过大", false)) {
            errorCode = 8;
        }

        // 显示错误弹窗
        if (errorCode == 1) {
            DialogUtils.showErrorDialog(this, 1, new ActionCallback(this, 0));
        } else {
            // 使用带消息参数的弹窗
            DialogUtils.showErrorDialogWithMessage(this, errorCode, errorMessage, new ActionCallback(this, 1));
        }
    }

    /**
     * Delegates to the current imageProcessor, which startImageDetection may have replaced; the
     * two ActivityCallback objects are passed along for the dialog's outcomes.
     */
    public final void showNoFaceDialog() {
        Logger.debug(logTag);
        // 使用 FaceDetector 统一处理
        imageProcessor.handleDetectError(
            DetectErrorType.NO_FACE_DETECTED,
            FaceDetectMessages.NO_FACE_MESSAGE,
            new ActivityCallback(this, 5),
            new ActivityCallback(this, 6)
        );
    }

    public static final String parseServerResponse(QZPhotoSelectionActivity activity, String response) {

        try {
            Logger.debug(activity.logTag);
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.optInt("code", -1);
            String msg = jsonObject.optString("msg", "");
            String data = jsonObject.optString("data", "");
            Logger.debug(activity.logTag);

            if (code == 0 || code == 200) {
                Logger.debug(activity.logTag);
                // 成功：优先返回 data 字段中的图片URL
                if (data.length() == 0 || !activity.isImageUrl(data)) {
                    Logger.debug(activity.logTag);
                    // data 字段无效，但接口成功，返回空字符串让调用者处理
                    return "";
                } else {
                    Logger.debug(activity.logTag);
                    return data;
                }
            } else {
                // 失败：根据错误代码处理
                Logger.debug(activity.logTag);
                Logger.debug(activity.logTag);

                // 根据错误代码分别处理
                switch (code) {
                    // 1008007001 opens the no-face dialog, and 1008007004 opens the code-8 dialog
                    // with the violation text. Any other code only toasts the server msg and falls
                    // through to the final empty return.
                    case 1008007001:
                        activity.showNoFaceDialog();
                        return "";
                    case 1008007004:
                        Logger.debug(activity.logTag);
                        // 使用8号代码显示违规图片提示
                        DialogUtils.showErrorDialogWithMessage(activity, 8, "您所选择的照片涉嫌违规，请重新选择一张后重试", new ActionCallback(activity, 2));
                        return "";
                    default:

                        Logger.debug(activity.logTag);
                        // 直接显示服务器返回的错误信息
                        ToastUtil.show(activity, msg);
                        break;
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(activity.logTag);
            // 如果解析失败，检查是否直接是图片URL
            if (activity.isImageUrl(response)) {
                Logger.debug(activity.logTag);
                return response;
            } else {
                Logger.debug(activity.logTag);
                return "";
            }
        }
        return "";
    }

    public final boolean isImageUrl(String url) {
        // 首先检查是否是JSON格式的响应
        if (uz2.f(url, "code", false) && uz2.f(url, "msg", false) && uz2.f(url, "data", false)) {
            Logger.debug(logTag);
            return false;
        }

        // 检查是否包含错误码（这些错误码不应该被当作URL）
        if (!uz2.f(url, "1008007004", false) && !uz2.f(url, "1008007001", false) && !uz2.f(url, "违规", false)) {
            // 检查是否以 http/https/file 开头
            return uz2.F(url, "http://", false) || uz2.F(url, "https://", false) || uz2.F(url, "file://", false);
        } else {
            Logger.debug(logTag);
            return false;
        }
    }

    /**
     * Tries PermissionHelper.getFilePathFromUri, then the UriResolver file path, then a copy into
     * app storage. The copy uses the resolver's URI if it gave one, else the original. When every
     * step fails or an exception occurs, the original content string is returned, so callers must
     * still check that the result names a real file.
     */
    public final String resolveContentPath(String contentUri) {
        Logger.debug(logTag);
        Logger.debug(logTag);
        try {
            Uri uri = Uri.parse(contentUri);
            String realPath = PermissionHelper.getFilePathFromUri(this, uri);
            Logger.debug(logTag);
            if (realPath != null && realPath.length() != 0) {
                Logger.debug(logTag);
                return realPath;
            } else {
                Logger.debug(logTag);
                Logger.debug(logTag);
                UriResolveResult resolveResult = UriResolver.resolveUri(this, uri);
                Uri actualUri = uri;
                if (!resolveResult.isResolved) {
                    Logger.debug(logTag);
                    Logger.debug(logTag);
                    String copiedFilePath = copyUriToFile(actualUri);
                    if (copiedFilePath == null) {
                        Logger.debug(logTag);
                        return contentUri;
                    } else {
                        Logger.debug(logTag);
                        return copiedFilePath;
                    }
                } else {
                    if (resolveResult.resolvedUri != null) {
                        actualUri = resolveResult.resolvedUri;
                    }
                    Logger.debug(logTag);
                    if (resolveResult.filePath != null) {
                        Logger.debug(logTag);
                        return resolveResult.filePath;
                    }
                    Logger.debug(logTag);
                    String copiedFilePath = copyUriToFile(actualUri);
                    if (copiedFilePath == null) {
                        Logger.debug(logTag);
                        return contentUri;
                    } else {
                        Logger.debug(logTag);
                        return copiedFilePath;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.debug(logTag);
            return contentUri;
        } finally {
            // The finally block only logs and does not change the returned value.
            Logger.debug(logTag);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.debug(logTag);
        // Each resume posts ActivityRunnable 28 to the main thread with a 200 ms delay, so it runs
        // after onResume has returned rather than inside it.
        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(28, this), 200L);
    }

    /**
     * 埋点：系统返回
     */
    @Override
    public final void onBackPressed() {
        // Same condition as the page-view choice in onCreate, so closing from a confirmed photo is
        // told apart from closing the album. The event is sent before super.onBackPressed, which
        // may finish the activity.
        String eventId = (photoUri != null && localImagePath.length() > 0) ? "close_photo_confirm" : "close_album";
        Analytics.trackEvent(Analytics.INSTANCE, this, eventId, templateId, 8);
        super.onBackPressed();
    }

    /**
     * Dismisses both the shared loading indicator from LoadingUtils and this screen's own dialog,
     * so neither outlives the activity. The field is cleared even when it was already null.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        LoadingUtils.dismissLoading();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

}
