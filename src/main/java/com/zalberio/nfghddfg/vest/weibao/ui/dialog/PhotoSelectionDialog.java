/*
 * Shows a dialog with two ways to supply a photo: a camera button, and a start button that leads
 * to the album. The actual capture or picking is left to the host through
 * OnPhotoSelectionListener. The style passed to the constructor picks the layout in onCreate, the
 * texts in setupStyle and the sample images in loadSampleImages, and STYLE_FACE also sends
 * analytics events. Each button checks a permission through the shared XPermissionManager
 * instance. With the permission it calls the listener and dismisses 150 ms later; without it, it
 * requests the permission from the Activity behind the context, or asks the listener when no
 * Activity is found.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil;
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker;
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager;
import com.hjq.permissions.OnPermissionCallback;

import java.io.File;
import java.util.List;

/**
 * 照片选择弹窗
 * 功能：上传照片的两种方式
 */
public class PhotoSelectionDialog extends Dialog {
    
    /**
     * Host callback, null until setOnPhotoSelectionListener is called. Every use below checks for
     * null, so without a listener the buttons still run the permission flow and dismiss but notify
     * nobody.
     */
    private OnPhotoSelectionListener listener;
    private File currentPhotoFile;
    /**
     * Taken from the XPermissionManager singleton in the constructor, so permission checks,
     * permission requests and the URI-to-path lookup all go through one shared instance.
     */
    private XPermissionManager permissionManager;
    /**
     * Meant to hold one of the STYLE_ constants below. Any other value falls into the else
     * branches, so it gets the STYLE_NORMAL texts in setupStyle but the STYLE_FACE sample images
     * in loadSampleImages.
     */
    private int dialogStyle;
    
    public static final int STYLE_NORMAL = 1;
    public static final int STYLE_FACE = 2;
    public static final int STYLE_VEST = 3;
    
    /**
     * The first two callbacks fire once the needed permission is present or a result is handed
     * back. The last two fire only when no Activity can be found to request a permission from.
     */
    public interface OnPhotoSelectionListener {
        void onTakePhoto();
        void onStartCreate();
        /**
         * 请求相机权限（无法获取Activity时）
         */
        void onRequestCameraPermission();
        /**
         * 请求存储权限（无法获取Activity时）
         */
        void onRequestStoragePermission();
    }
    
    /**
     * Stores the style and fetches the permission manager only. Views are not inflated until
     * onCreate runs on first show, so nothing here may call findViewById.
     */
    public PhotoSelectionDialog(Context context, int style) {
        super(context);
        this.dialogStyle = style;
        permissionManager = XPermissionManager.Companion.getInstance();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, since a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 根据风格选择不同的布局：背心风格使用vest水平布局，其他使用普通布局
        int layoutRes = (dialogStyle == STYLE_VEST) ? 
            R.layout.dialog_photo_selection_vest : R.layout.dialog_photo_selection;
        // Both layouts must contain every view ID that initView and setupStyle look up, because
        // those lookups are used without null checks.
        setContentView(layoutRes);
        
        // 设置宽度和透明背景
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 96% of the screen width in pixels, truncated by the int cast; on a 1080 px
            // wide screen that is (int) 1036.8 = 1036.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.96);
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        initView();
        setupStyle();
        
        // 人脸风格上报UMeng事件
        if (dialogStyle == STYLE_FACE) {
            // onCreate runs once per dialog instance, so this page event is sent once each time a
            // new face-style dialog is first shown.
            UmengEventTracker.INSTANCE.trackProcessPage(getContext(), "face_guide");
        }
    }
    
    private void initView() {
        // Both buttons are assigned to TextView, so each layout must declare these IDs as a
        // TextView or a subclass of it.
        TextView btnTakePhoto = findViewById(R.id.btnTakePhoto);
        TextView btnStartCreate = findViewById(R.id.btnStartCreate);
        
        // 去拍照
        btnTakePhoto.setOnClickListener(v -> {
            LogUtils.d("PhotoSelectionDialog", "=== 去拍照按钮点击 ===");
            if (dialogStyle == STYLE_FACE) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "face_guide_camera");
            }
            // The face style records the click before the permission flow runs, so the event is
            // sent even if the permission is then refused.
            handleTakePhoto();
        });
        
        // 开始制作
        btnStartCreate.setOnClickListener(v -> {
            LogUtils.d("PhotoSelectionDialog", "=== 开始制作按钮点击 ===");
            if (dialogStyle == STYLE_FACE) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "face_guide_album");
            }
            handleStartCreate();
        });
        
        // 加载示例图片
        loadSampleImages();
    }
    
    private void setupStyle() {
        findViewById(R.id.layoutAlternativePhotos);
        // 获取需要设置文案的视图
        TextView tvSecondaryTitle = findViewById(R.id.tvSecondaryTitle);
        TextView tvAltLabel1 = findViewById(R.id.tvAltLabel1);
        TextView tvAltLabel2 = findViewById(R.id.tvAltLabel2);
        TextView tvAltLabel3 = findViewById(R.id.tvAltLabel3);
        // Every label is written in all three branches, so these views must exist in the vest
        // layout too, even though loadSampleImages skips that style.
        TextView tvMainTitle = findViewById(R.id.tvMainTitle);
        
        // 根据风格设置对应文案
        if (dialogStyle == STYLE_VEST) {
            // 背心风格
            tvMainTitle.setText("请上传一张清晰的正脸照片");
            tvSecondaryTitle.setText("请不需要选择这些照片");
            tvAltLabel1.setText("侧脸拍照");
            tvAltLabel2.setText("面部遮挡");
            tvAltLabel3.setText("过于模糊");
        } else if (dialogStyle == STYLE_FACE) {
            // 数字人风格：可选择风景、建筑、宠物
            tvMainTitle.setText("请上传一张清晰的照片");
            tvSecondaryTitle.setText("也可以选择这些照片");
            tvAltLabel1.setText("风景照");
            tvAltLabel2.setText("建筑物");
            tvAltLabel3.setText("宠物");
        } else {
            // Covers STYLE_NORMAL and any unknown style value, using the same texts as the vest
            // branch.
            tvMainTitle.setText("请上传一张清晰的正脸照片");
            tvSecondaryTitle.setText("请不需要选择这些照片");
            tvAltLabel1.setText("侧脸拍照");
            tvAltLabel2.setText("面部遮挡");
            tvAltLabel3.setText("过于模糊");
        }
    }
    
    private void loadSampleImages() {
        // 根据风格加载不同的图片，背心风格不加载
        if (dialogStyle != STYLE_VEST) {
            // The normal style pairs the four sample pictures with the icon_error_3 marker. Any
            // other non-vest style (STYLE_FACE or an unknown value) uses the _2 pictures with
            // icon_ok_3. This matches setupStyle, where only the face texts say these photos may
            // also be chosen.
            if (dialogStyle == STYLE_NORMAL) {
                ImageView ivMainPhoto = findViewById(R.id.ivMainPhoto);
                ImageView ivAltPhoto1 = findViewById(R.id.ivAltPhoto1);
                ImageView ivAltPhoto2 = findViewById(R.id.ivAltPhoto2);
                ImageView ivAltPhoto3 = findViewById(R.id.ivAltPhoto3);
                ImageView ivMainPhotoSel = findViewById(R.id.ivMainPhotoSel);
                ImageView ivAltPhoto1Sel = findViewById(R.id.ivAltPhoto1Sel);
                ImageView ivAltPhoto2Sel = findViewById(R.id.ivAltPhoto2Sel);
                ImageView ivAltPhoto3Sel = findViewById(R.id.ivAltPhoto3Sel);
                
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_1, ivMainPhoto);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_2, ivAltPhoto1);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_3, ivAltPhoto2);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_4, ivAltPhoto3);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, ivMainPhotoSel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, ivAltPhoto1Sel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, ivAltPhoto2Sel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, ivAltPhoto3Sel);
            } else {
                ImageView ivMainPhoto = findViewById(R.id.ivMainPhoto);
                ImageView ivAltPhoto1 = findViewById(R.id.ivAltPhoto1);
                ImageView ivAltPhoto2 = findViewById(R.id.ivAltPhoto2);
                ImageView ivAltPhoto3 = findViewById(R.id.ivAltPhoto3);
                ImageView ivMainPhotoSel = findViewById(R.id.ivMainPhotoSel);
                ImageView ivAltPhoto1Sel = findViewById(R.id.ivAltPhoto1Sel);
                ImageView ivAltPhoto2Sel = findViewById(R.id.ivAltPhoto2Sel);
                ImageView ivAltPhoto3Sel = findViewById(R.id.ivAltPhoto3Sel);
                
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_1_2, ivMainPhoto);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_2_2, ivAltPhoto1);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_3_2, ivAltPhoto2);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_4_2, ivAltPhoto3);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, ivMainPhotoSel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, ivAltPhoto1Sel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, ivAltPhoto2Sel);
                GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, ivAltPhoto3Sel);
            }
        }
    }
    
    /**
     * 处理拍照逻辑
     */
    private void handleTakePhoto() {
        LogUtils.d("PhotoSelectionDialog", "=== 检查相机权限 ===");
        LogUtils.d("PhotoSelectionDialog", "Context类型: " + getContext().getClass().getSimpleName());
        
        // 获取Activity，处理ContextThemeWrapper的情况
        android.app.Activity activity = getActivityFromContext(getContext());
        LogUtils.d("PhotoSelectionDialog", "获取到的Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        
        // Checked against the dialog context. When granted, the request branch is skipped and the
        // listener is called at once.
        boolean hasCamera = permissionManager.hasCameraPermission(getContext());
        LogUtils.d("PhotoSelectionDialog", "相机权限检查结果: " + hasCamera);
        
        if (!hasCamera) {
            // 没有相机权限，需要请求权限
            LogUtils.d("PhotoSelectionDialog", "请求相机权限");
            if (activity != null) {
                LogUtils.d("PhotoSelectionDialog", "开始请求相机权限...");
                // The result arrives later through this callback. The dialog stays open meanwhile
                // and is dismissed only once every requested permission is granted.
                permissionManager.requestCameraPermission(activity, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("PhotoSelectionDialog", "相机权限获取成功: " + allGranted);
                        LogUtils.d("PhotoSelectionDialog", "获取的权限: " + permissions);
                        // allGranted false means only some permissions came back granted. The
                        // dialog then stays open with just a log line, and the user can press the
                        // button again.
                        if (allGranted) {
                            // 权限获取成功，通知Activity打开相机
                            LogUtils.d("PhotoSelectionDialog", "权限获取成功，通知Activity打开相机");
                            if (listener != null) {
                                listener.onTakePhoto();
                            }
                            // 延迟关闭弹窗
                            new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 150);
                        } else {
                            LogUtils.w("PhotoSelectionDialog", "部分权限获取失败");
                        }
                    }
                    
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        LogUtils.w("PhotoSelectionDialog", "相机权限被拒绝: doNotAskAgain=" + doNotAskAgain);
                        LogUtils.w("PhotoSelectionDialog", "被拒绝的权限: " + permissions);
                        // doNotAskAgain true means the system prompt will no longer appear, so the
                        // long toast sends the user to settings instead of asking for a retry.
                        if (doNotAskAgain) {
                            Toast.makeText(getContext(), "请在设置中手动授予相机权限", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), "需要相机权限才能拍照", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // 无法获取Activity，使用回调请求权限（让Activity处理）
                LogUtils.w("PhotoSelectionDialog", "没有找到Activity，调用回调让Activity处理");
                // No Activity was found, so the host is asked to request the permission. The
                // dialog stays open, and the camera only opens after a later click once the
                // permission exists.
                if (listener != null) {
                    listener.onRequestCameraPermission();
                }
                Toast.makeText(getContext(), "请授予相机权限", Toast.LENGTH_SHORT).show();
            }
            // Returning here keeps onTakePhoto from being called without the permission; the flow
            // continues only through the callback above or a new click.
            return;
        }
        
        // 已有权限，直接打开相机
        LogUtils.d("PhotoSelectionDialog", "相机权限已获取，通知Activity打开相机");
        // The dismissal is posted 150 ms after the callback rather than done inline, so the host's
        // reaction to onTakePhoto starts while the dialog is still showing.
        if (listener != null) {
            listener.onTakePhoto();
        }
        // 延迟关闭弹窗
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 150);
    }
    
    /**
     * 处理开始制作逻辑
     */
    private void handleStartCreate() {
        // Mirrors handleTakePhoto, but checks the storage permission and calls onStartCreate.
        // Unlike the camera flow, a plain denial without doNotAskAgain shows no toast.
        LogUtils.d("PhotoSelectionDialog", "=== 检查存储权限 ===");
        LogUtils.d("PhotoSelectionDialog", "Context类型: " + getContext().getClass().getSimpleName());
        
        // 获取Activity，处理ContextThemeWrapper的情况
        android.app.Activity activity = getActivityFromContext(getContext());
        LogUtils.d("PhotoSelectionDialog", "获取到的Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        
        boolean hasStorage = permissionManager.hasStoragePermission(getContext());
        LogUtils.d("PhotoSelectionDialog", "存储权限检查结果: " + hasStorage);
        
        if (!hasStorage) {
            // 没有存储权限，需要请求权限
            LogUtils.d("PhotoSelectionDialog", "请求存储权限");
            if (activity != null) {
                LogUtils.d("PhotoSelectionDialog", "开始请求存储权限...");
                // Same request pattern as the camera flow: the listener is called and the
                // dismissal posted only when allGranted is true, and a partial grant leaves the
                // dialog open.
                permissionManager.requestStoragePermission(activity, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("PhotoSelectionDialog", "存储权限获取成功: " + allGranted);
                        LogUtils.d("PhotoSelectionDialog", "获取的权限: " + permissions);
                        if (allGranted) {
                            // 权限获取成功，通知Activity打开相册
                            LogUtils.d("PhotoSelectionDialog", "权限获取成功，通知Activity打开相册");
                            if (listener != null) {
                                listener.onStartCreate();
                            }
                            // 延迟关闭弹窗
                            new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 150);
                        } else {
                            LogUtils.w("PhotoSelectionDialog", "部分权限获取失败");
                        }
                    }
                    
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        LogUtils.w("PhotoSelectionDialog", "存储权限被拒绝: doNotAskAgain=" + doNotAskAgain);
                        LogUtils.w("PhotoSelectionDialog", "被拒绝的权限: " + permissions);
                        if (doNotAskAgain) {
                            Toast.makeText(getContext(), "请在设置中手动授予存储权限", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // 无法获取Activity，使用回调请求权限（让Activity处理）
                LogUtils.w("PhotoSelectionDialog", "没有找到Activity，调用回调让Activity处理");
                // Falls back to the host when no Activity is reachable. The dialog stays open and
                // the gallery is not opened until a later click finds the permission granted.
                if (listener != null) {
                    listener.onRequestStoragePermission();
                }
                Toast.makeText(getContext(), "请授予存储权限", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 已有权限，直接打开相册
        LogUtils.d("PhotoSelectionDialog", "存储权限已获取，通知Activity打开相册");
        // Reached only when the storage permission is already held. The listener is called first
        // and the dismissal follows 150 ms later, as in the camera flow.
        if (listener != null) {
            listener.onStartCreate();
        }
        // 延迟关闭弹窗
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 150);
    }
    
    /**
     * 处理拍照结果
     */
    public void handleTakePhotoResult() {
        // Notifies the listener only when the file field is non-null and the file exists on disk;
        // otherwise it only logs a warning. The photo is not passed on, because onTakePhoto takes
        // no arguments.
        if (currentPhotoFile != null && currentPhotoFile.exists()) {
            String photoPath = currentPhotoFile.getAbsolutePath();
            LogUtils.d("PhotoSelectionDialog", "=== 拍照完成 ===");
            LogUtils.d("PhotoSelectionDialog", "照片路径: " + photoPath);
            LogUtils.d("PhotoSelectionDialog", "照片大小: " + currentPhotoFile.length() + " bytes");
            LogUtils.d("PhotoSelectionDialog", "=== 拍照完成结束 ===");
            
            if (listener != null) {
                listener.onTakePhoto();
            }
        } else {
            LogUtils.w("PhotoSelectionDialog", "拍照失败，文件不存在");
        }
    }
    
    /**
     * 处理相册选择结果
     */
    public void handlePickImageResult(Uri uri) {
        if (uri != null) {
            // The resolved path is only logged. onStartCreate carries no data, so the host needs
            // its own reference to the URI to use the picked image.
            String imagePath = permissionManager.getImagePath(getContext(), uri);
            LogUtils.d("PhotoSelectionDialog", "=== 相册选择完成 ===");
            LogUtils.d("PhotoSelectionDialog", "图片URI: " + uri.toString());
            LogUtils.d("PhotoSelectionDialog", "图片路径: " + imagePath);
            LogUtils.d("PhotoSelectionDialog", "=== 相册选择完成结束 ===");
            
            if (listener != null) {
                listener.onStartCreate();
            }
        } else {
            LogUtils.w("PhotoSelectionDialog", "选择图片失败");
        }
    }
    
    /**
     * Can be set before or after show, since listener is read when a button is clicked or a result
     * is handled, not in onCreate.
     */
    public void setOnPhotoSelectionListener(OnPhotoSelectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * 从Context中获取Activity，处理ContextThemeWrapper的情况
     */
    private android.app.Activity getActivityFromContext(Context context) {
        // Unwraps at most one ContextThemeWrapper level. An Activity wrapped twice, or wrapped in
        // a ContextWrapper that is not a ContextThemeWrapper, returns null and sends callers to
        // the listener fallback.
        if (context instanceof android.app.Activity) {
            return (android.app.Activity) context;
        }
        if (context instanceof ContextThemeWrapper) {
            Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof android.app.Activity) {
                return (android.app.Activity) baseContext;
            }
        }
        return null;
    }
}
