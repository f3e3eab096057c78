/*
 * Shows a bottom-width dialog where the user chooses between taking a photo and picking one from
 * the album, in one of three styles set at construction. onCreate picks the layout from the style,
 * sizes the window, then initView wires both buttons and loads sample images, and setupStyle fills
 * the titles and labels. Each button checks its permission through the shared permission manager
 * and, when it is missing, asks for it through the host Activity. Once the permission is held it
 * calls the listener and then dismisses the dialog 150 ms later. The face style also sends
 * tracking events, and the two public result methods let the host report a finished capture or
 * pick back to the same listener.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.utils.GlideUtil;
import com.zalberio.nfghddfg.utils.LogUtils;
import com.zalberio.nfghddfg.utils.UmengEventTracker;
import com.zalberio.nfghddfg.utils.XPermissionManager;
import com.hjq.permissions.OnPermissionCallback;

import java.io.File;
import java.util.List;

/**
 * 照片选择弹窗
 * 用于选择拍照或从相册选择头像
 * 支持普通头像、换脸、变色背心三种样式
 */
public class PhotoSelectionDialog extends Dialog {

    /**
     * Style codes passed to the constructor. A value outside 1 to 3, such as 0, gets the default
     * layout and the normal titles. loadSampleImages tests for 1 explicitly, so that value gets
     * the face sample images.
     */
    public static final int STYLE_NORMAL = 1;      // 普通头像
    public static final int STYLE_FACE = 2;        // 换脸
    public static final int STYLE_VEST = 3;        // 变色背心

    /**
     * Callbacks to the host. onTakePhoto and onStartCreate fire once the permission is held, and
     * again from the result methods. The two request callbacks fire only when no Activity could be
     * found to ask for permission directly.
     */
    public interface OnPhotoSelectionListener {
        void onTakePhoto();
        void onStartCreate();
        void onRequestCameraPermission();
        void onRequestStoragePermission();
    }

    /**
     * May stay null; every call site checks it first. Because it is read at click time, it can be
     * set before or after show().
     */
    private OnPhotoSelectionListener listener;
    /**
     * Read only by handleTakePhotoResult; while it is null, that method logs a warning and
     * notifies nobody.
     */
    private File currentPhotoFile;
    private XPermissionManager permissionManager;
    /**
     * Fixed by the constructor and read by onCreate, setupStyle, loadSampleImages and both click
     * handlers.
     */
    private int dialogStyle = STYLE_NORMAL;

    public PhotoSelectionDialog(Context context, int style) {
        super(context);
        this.dialogStyle = style;
        // Kotlin companion accessor, so every dialog shares the same permission manager instance.
        permissionManager = XPermissionManager.Companion.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 根据样式选择对应的布局
        int layoutId = (dialogStyle == STYLE_VEST) 
                ? R.layout.dialog_photo_selection_vest 
                : R.layout.dialog_photo_selection;
        // Both layouts must provide the title and label IDs, because setupStyle calls setText on
        // them without null checks. Only the default layout needs the photo views, since the vest
        // style loads no images.
        setContentView(layoutId);

        // 设置窗口属性
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Width is 96% of the screen and the int cast truncates: a 1080 px wide screen gives
            // 1036.8, so 1036 px. The height keeps whatever the window already had.
            params.width = (int) (metrics.widthPixels * 0.96);
            window.setAttributes(params);
            // Hides the default dialog frame so only the layout's own background shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Both calls need the content view set above, since findViewById returns null before it.
        // setupStyle only changes text, so the two could run in either order.
        initView();
        setupStyle();
        
        // 友盟埋点：换脸引导页面
        if (dialogStyle == STYLE_FACE) {
            // Runs on every onCreate in face style, so one page event per creation of the dialog.
            UmengEventTracker.INSTANCE.trackProcessPage(getContext(), "face_guide");
        }
    }

    private void initView() {
        // 去拍照按钮
        TextView btnTakePhoto = findViewById(R.id.btnTakePhoto);
        // The tracking event is sent before the permission flow starts, so it is counted even if
        // the permission is later denied.
        btnTakePhoto.setOnClickListener(v -> {
            LogUtils.d("PhotoSelectionDialog", "=== 去拍照按钮点击 ===");
            // 友盟埋点：换脸点击去拍照
            if (dialogStyle == STYLE_FACE) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "face_guide_camera");
            }
            handleTakePhoto();
        });

        // 开始制作按钮
        TextView btnStartCreate = findViewById(R.id.btnStartCreate);
        btnStartCreate.setOnClickListener(v -> {
            LogUtils.d("PhotoSelectionDialog", "=== 开始制作按钮点击 ===");
            // 友盟埋点：换脸点击从相册选择
            if (dialogStyle == STYLE_FACE) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "face_guide_album");
            }
            handleStartCreate();
        });

        // 加载示例图片
        loadSampleImages();
    }

    /**
     * 根据样式设置不同的UI展示
     */
    private void setupStyle() {
        View layoutAlternativePhotos = findViewById(R.id.layoutAlternativePhotos);
        
        TextView tvMainTitle = findViewById(R.id.tvMainTitle);
        TextView tvSecondaryTitle = findViewById(R.id.tvSecondaryTitle);
        TextView tvAltLabel1 = findViewById(R.id.tvAltLabel1);
        TextView tvAltLabel2 = findViewById(R.id.tvAltLabel2);
        TextView tvAltLabel3 = findViewById(R.id.tvAltLabel3);
        
        // Only the face style differs here; the vest and normal branches set identical texts.
        if (dialogStyle == STYLE_FACE) {
            // 换脸样式
            tvMainTitle.setText("请上传一张清晰的照片");
            tvSecondaryTitle.setText("也可以选择这些照片");
            tvAltLabel1.setText("风景照");
            tvAltLabel2.setText("建筑物");
            tvAltLabel3.setText("宠物");
        } else if (dialogStyle == STYLE_VEST) {
            // 变色背心样式
            tvMainTitle.setText("请上传一张清晰的正脸照片");
            tvSecondaryTitle.setText("请不需要选择这些照片");
            tvAltLabel1.setText("侧脸拍照");
            tvAltLabel2.setText("面部遮挡");
            tvAltLabel3.setText("过于模糊");
        } else {
            // 普通头像样式
            tvMainTitle.setText("请上传一张清晰的正脸照片");
            tvSecondaryTitle.setText("请不需要选择这些照片");
            tvAltLabel1.setText("侧脸拍照");
            tvAltLabel2.setText("面部遮挡");
            tvAltLabel3.setText("过于模糊");
        }
    }

    /**
     * The vest style loads nothing. The other two load four sample pictures into the photo views
     * and put one overlay image into each matching "Sel" view: the error-named overlay for the
     * normal style and the ok-named one for the face style. All images go through GlideUtil's
     * circular loader.
     */
    private void loadSampleImages() {
        // 根据样式加载不同的示例图片
        if (dialogStyle == STYLE_VEST) {
            // 变色背心不加载示例图片
        } else if (dialogStyle == STYLE_NORMAL) {
            // 普通头像使用原有图片资源
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_1, findViewById(R.id.ivMainPhoto));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_2, findViewById(R.id.ivAltPhoto1));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_3, findViewById(R.id.ivAltPhoto2));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_4, findViewById(R.id.ivAltPhoto3));

            GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, findViewById(R.id.ivMainPhotoSel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, findViewById(R.id.ivAltPhoto1Sel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, findViewById(R.id.ivAltPhoto2Sel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_error_3, findViewById(R.id.ivAltPhoto3Sel));
        } else {
            // 换脸使用另一组图片资源
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_1_2, findViewById(R.id.ivMainPhoto));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_2_2, findViewById(R.id.ivAltPhoto1));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_3_2, findViewById(R.id.ivAltPhoto2));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_4_2, findViewById(R.id.ivAltPhoto3));

            GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, findViewById(R.id.ivMainPhotoSel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, findViewById(R.id.ivAltPhoto1Sel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, findViewById(R.id.ivAltPhoto2Sel));
            GlideUtil.loadCircle(getContext(), R.mipmap.icon_ok_3, findViewById(R.id.ivAltPhoto3Sel));
        }
    }

    /**
     * Resolves the Activity before checking the permission, because the request API needs an
     * Activity; the context checks here only feed the logs.
     */
    private void handleTakePhoto() {
        LogUtils.d("PhotoSelectionDialog", "=== 检查相机权限 ===");

        // 检查Context来源
        Context context = getContext();
        LogUtils.d("PhotoSelectionDialog", "Context类型: " + context.getClass().getSimpleName());

        // 尝试获取Activity
        Activity activity = getActivityFromContext(context);
        LogUtils.d("PhotoSelectionDialog", "获取到的Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));

        // 检查相机权限
        boolean hasCameraPermission = permissionManager.hasCameraPermission(getContext());
        LogUtils.d("PhotoSelectionDialog", "相机权限检查结果: " + hasCameraPermission);

        if (!hasCameraPermission) {
            // 主动请求相机权限
            LogUtils.d("PhotoSelectionDialog", "请求相机权限");

            // Without an Activity, the dialog delegates the request to the listener, shows a toast
            // and stays open.
            if (activity != null) {
                LogUtils.d("PhotoSelectionDialog", "开始请求相机权限...");
                // The result comes back later through this callback. The dialog stays open while
                // the system prompt is shown and only closes on full success.
                permissionManager.requestCameraPermission(activity, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("PhotoSelectionDialog", "相机权限获取成功: " + allGranted);
                        LogUtils.d("PhotoSelectionDialog", "获取的权限: " + permissions);
                        // When allGranted is false, only a warning is logged: the listener is not
                        // called and the dialog stays open for another try.
                        if (allGranted) {
                            LogUtils.d("PhotoSelectionDialog", "权限获取成功，通知Activity打开相机");
                            // 权限获取成功，通知Activity打开相机（不立即关闭Dialog）
                            if (listener != null) {
                                // The listener is called synchronously, before the dismiss is
                                // scheduled, so the host reacts while the dialog is still showing.
                                listener.onTakePhoto();
                            }
                            // 延迟150ms关闭Dialog
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, 150);
                        } else {
                            LogUtils.w("PhotoSelectionDialog", "部分权限获取失败");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        LogUtils.w("PhotoSelectionDialog", "相机权限被拒绝: doNotAskAgain=" + doNotAskAgain);
                        LogUtils.w("PhotoSelectionDialog", "被拒绝的权限: " + permissions);

                        // 权限被拒绝，给出提示
                        if (doNotAskAgain) {
                            android.widget.Toast.makeText(getContext(), "请在设置中手动授予相机权限", android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            android.widget.Toast.makeText(getContext(), "需要相机权限才能拍照", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                LogUtils.w("PhotoSelectionDialog", "没有找到Activity，调用回调让Activity处理");
                // 如果无法获取Activity，调用回调让Activity处理
                if (listener != null) {
                    listener.onRequestCameraPermission();
                }
                android.widget.Toast.makeText(getContext(), "请授予相机权限", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            LogUtils.d("PhotoSelectionDialog", "相机权限已获取，通知Activity打开相机");
            // 已有权限，通知Activity打开相机（不立即关闭Dialog）
            if (listener != null) {
                listener.onTakePhoto();
            }
            // 延迟150ms关闭Dialog
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 150);
        }
    }

    /**
     * Mirrors handleTakePhoto with the storage permission and onStartCreate. The difference is in
     * the denial handling, which is silent for an ordinary denial.
     */
    private void handleStartCreate() {
        LogUtils.d("PhotoSelectionDialog", "=== 检查存储权限 ===");
        
        // 检查Context来源
        Context context = getContext();
        LogUtils.d("PhotoSelectionDialog", "Context类型: " + context.getClass().getSimpleName());
        
        // 尝试获取Activity
        Activity activity = getActivityFromContext(context);
        LogUtils.d("PhotoSelectionDialog", "获取到的Activity: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        
        // 检查存储权限
        boolean hasStoragePermission = permissionManager.hasStoragePermission(getContext());
        LogUtils.d("PhotoSelectionDialog", "存储权限检查结果: " + hasStoragePermission);
        
        if (!hasStoragePermission) {
            // 主动请求存储权限
            LogUtils.d("PhotoSelectionDialog", "请求存储权限");
            
            if (activity != null) {
                LogUtils.d("PhotoSelectionDialog", "开始请求存储权限...");
                permissionManager.requestStoragePermission(activity, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("PhotoSelectionDialog", "存储权限获取成功: " + allGranted);
                        LogUtils.d("PhotoSelectionDialog", "获取的权限: " + permissions);
                        if (allGranted) {
                            LogUtils.d("PhotoSelectionDialog", "权限获取成功，通知Activity打开相册");
                            // 权限获取成功，通知Activity打开相册（不立即关闭Dialog）
                            if (listener != null) {
                                listener.onStartCreate();
                            }
                            // 延迟150ms关闭Dialog
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, 150);
                        } else {
                            LogUtils.w("PhotoSelectionDialog", "部分权限获取失败");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        LogUtils.w("PhotoSelectionDialog", "存储权限被拒绝: doNotAskAgain=" + doNotAskAgain);
                        LogUtils.w("PhotoSelectionDialog", "被拒绝的权限: " + permissions);
                        
                        // 权限被拒绝，给出提示
                        if (doNotAskAgain) {
                            android.widget.Toast.makeText(getContext(), "请在设置中手动授予存储权限", android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                LogUtils.w("PhotoSelectionDialog", "没有找到Activity，调用回调让Activity处理");
                // 如果无法获取Activity，调用回调让Activity处理
                if (listener != null) {
                    listener.onRequestStoragePermission();
                }
                android.widget.Toast.makeText(getContext(), "请授予存储权限", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            LogUtils.d("PhotoSelectionDialog", "存储权限已获取，通知Activity打开相册");
            // 已有权限，通知Activity打开相册（不立即关闭Dialog）
            if (listener != null) {
                listener.onStartCreate();
            }
            // 延迟150ms关闭Dialog
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 150);
        }
    }

    /**
     * Meant to be called by the host after capture. It calls onTakePhoto again, so a host that
     * also receives the earlier call sees it twice per capture and must tell the two apart. It
     * does not dismiss, and the dialog may already be gone by then.
     */
    public void handleTakePhotoResult() {
        if (currentPhotoFile != null && currentPhotoFile.exists()) {
            // The path, the file size and the log calls are used for logging only and are not
            // passed to the listener.
            String avatarPath = currentPhotoFile.getAbsolutePath();
            LogUtils.d("PhotoSelectionDialog", "=== 拍照完成 ===");
            LogUtils.d("PhotoSelectionDialog", "照片路径: " + avatarPath);
            LogUtils.d("PhotoSelectionDialog", "照片大小: " + currentPhotoFile.length() + " bytes");
            LogUtils.d("PhotoSelectionDialog", "=== 拍照完成结束 ===");
            
            // 通知监听器拍照已完成
            if (listener != null) {
                listener.onTakePhoto();
            }
            // 不立即关闭Dialog
        } else {
            LogUtils.w("PhotoSelectionDialog", "拍照失败，文件不存在");
        }
    }

    /**
     * The resolved path is only logged. The listener gets onStartCreate with no arguments, so the
     * host must keep the Uri itself.
     */
    public void handlePickImageResult(Uri imageUri) {
        // A null Uri, for example from a cancelled pick, only logs a warning and does not notify
        // the listener.
        if (imageUri != null) {
            String avatarPath = permissionManager.getImagePath(getContext(), imageUri);
            LogUtils.d("PhotoSelectionDialog", "=== 相册选择完成 ===");
            LogUtils.d("PhotoSelectionDialog", "图片URI: " + imageUri.toString());
            LogUtils.d("PhotoSelectionDialog", "图片路径: " + avatarPath);
            LogUtils.d("PhotoSelectionDialog", "=== 相册选择完成结束 ===");
            
            // 通知监听器相册选择已完成
            if (listener != null) {
                listener.onStartCreate();
            }
            // 不立即关闭Dialog
        } else {
            LogUtils.w("PhotoSelectionDialog", "选择图片失败");
        }
    }

    public void setOnPhotoSelectionListener(OnPhotoSelectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * 从Context中提取Activity
     * 处理ContextThemeWrapper等情况
     */
    private Activity getActivityFromContext(Context context) {
        // Dialog normally wraps its constructor context in a ContextThemeWrapper, so the second
        // branch is the usual path. Only one wrapper level is unwrapped; deeper nesting or another
        // wrapper type returns null.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof android.view.ContextThemeWrapper) {
            Context baseContext = ((android.view.ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        return null;
    }
}
