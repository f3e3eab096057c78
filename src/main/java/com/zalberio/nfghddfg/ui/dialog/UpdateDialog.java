/*
 * Presents an app update prompt built from a SzkjAppRenewRespVO and can switch in place to a
 * download progress view. onCreate binds the views, fills the title, version, notes and cancel
 * visibility from the update info, wires the two buttons to the listener, then sizes the window.
 * The buttons never dismiss the dialog themselves, so the listener decides what happens next. A
 * caller running a download drives showDownloadProgress and updateProgress from outside, and
 * dismiss drops the listener reference.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;

public class UpdateDialog extends Dialog {
    
    private SzkjAppRenewRespVO updateInfo;
    private OnUpdateListener updateListener;
    private Context context;
    
    // UI 组件
    private TextView tvTitle;
    private TextView tvVersion;
    private TextView tvContent;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private Button btnUpdate;
    private Button btnCancel;
    private View layoutProgress;
    private View layoutUpdate;
    
    public interface OnUpdateListener {
        void onUpdate();
        void onCancel();
    }
    
    /**
     * updateInfo may be null; setUpdateInfo then leaves the layout's default texts and button
     * visibility untouched.
     */
    public UpdateDialog(Context context, SzkjAppRenewRespVO updateInfo) {
        super(context);
        this.context = context;
        this.updateInfo = updateInfo;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps are disabled for every update, not only mandatory ones.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_app_update, null);
        setContentView(contentView);
        
        // 初始化 UI
        initViews(contentView);
        
        // 设置更新信息
        setUpdateInfo();
        
        // 设置按钮监听
        setListeners();
        
        // 设置 Dialog 属性
        setupDialog();
    }
    
    private void initViews(View contentView) {
        tvTitle = contentView.findViewById(R.id.tv_update_title);
        tvVersion = contentView.findViewById(R.id.tv_update_version);
        tvContent = contentView.findViewById(R.id.tv_update_content);
        tvProgress = contentView.findViewById(R.id.tv_update_progress);
        progressBar = contentView.findViewById(R.id.progress_update);
        btnUpdate = contentView.findViewById(R.id.btn_update);
        btnCancel = contentView.findViewById(R.id.btn_cancel);
        layoutProgress = contentView.findViewById(R.id.layout_progress);
        layoutUpdate = contentView.findViewById(R.id.layout_update);
    }
    
    private void setUpdateInfo() {
        if (updateInfo == null) {
            return;
        }
        
        // 设置标题
        if (updateInfo.isMandatoryUpdate()) {
            tvTitle.setText("强制更新");
        } else {
            tvTitle.setText("发现新版本");
        }
        
        // 设置版本号
        if (updateInfo.getCode() != null) {
            // Skipped when the code is null, which leaves the layout's own text in place.
            tvVersion.setText("版本 " + updateInfo.getCode());
        }
        
        // 设置更新内容
        if (updateInfo.hasUpdateContent()) {
            tvContent.setText(updateInfo.getContent());
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        
        // 强制更新时隐藏取消按钮
        if (updateInfo.isMandatoryUpdate()) {
            // For a mandatory update the cancel button is hidden, so the update button is the only
            // control that reaches the listener.
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }
    }
    
    private void setListeners() {
        btnUpdate.setOnClickListener(v -> {
            if (updateListener != null) {
                updateListener.onUpdate();
            }
        });
        
        btnCancel.setOnClickListener(v -> {
            if (updateListener != null) {
                updateListener.onCancel();
            }
        });
    }
    
    private void setupDialog() {
        // Sets the width to 80% of the screen width in pixels, truncated to int, so 1080 px gives
        // 864. The height keeps whatever the window already has.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            params.width = (int) (displayMetrics.widthPixels * 0.8);
            window.setAttributes(params);
        }
    }
    
    /**
     * 更新下载进度
     */
    public void updateProgress(int progress) {
        // The views are bound only in onCreate, so calls made before the dialog is first shown do
        // nothing. The value is not clamped and is shown as text such as "42%".
        if (progressBar != null && tvProgress != null) {
            progressBar.setProgress(progress);
            tvProgress.setText(progress + "%");
        }
    }
    
    /**
     * 显示下载进度视图
     */
    public void showDownloadProgress() {
        // Hides the update section and shows the progress section; nothing here switches back.
        if (layoutProgress != null && layoutUpdate != null) {
            layoutUpdate.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }
    
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    @Override
    public void dismiss() {
        // Clears the listener after dismissal, so a dialog shown again needs setOnUpdateListener
        // called again.
        super.dismiss();
        if (updateListener != null) {
            updateListener = null;
        }
    }
}
