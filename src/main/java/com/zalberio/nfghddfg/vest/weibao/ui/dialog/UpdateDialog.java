/*
 * Presents an app update prompt built from a SzkjAppRenewRespVO, and switches within the same
 * dialog between an update section and a download progress section. onCreate inflates the layout
 * and then runs four steps in order: it finds the views, fills them from the update info, attaches
 * button handlers and sizes the window. The buttons only forward taps to the registered
 * OnUpdateListener. showDownloadProgress and updateProgress are public so outside code can switch
 * to the progress section and feed it percentages. Dismissing clears the listener.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;

/**
 * 应用更新弹窗
 */
public class UpdateDialog extends Dialog {
    private Context context;
    /**
     * May be null, in which case setUpdateInfo returns early and the views keep their layout
     * defaults.
     */
    private SzkjAppRenewRespVO updateInfo;
    private OnUpdateListener updateListener;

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

    public UpdateDialog(@NonNull Context context, SzkjAppRenewRespVO updateInfo) {
        super(context);
        this.context = context;
        this.updateInfo = updateInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close the dialog, so for a mandatory update, where
        // the cancel button is hidden, the update button is the only control left.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_app_update, null);
        setContentView(view);

        // initViews must run first because the later steps read the view fields it fills.
        initViews(view);
        setUpdateInfo();
        setListeners();
        setupDialog();
    }

    private void initViews(View view) {
        tvTitle = view.findViewById(R.id.tv_update_title);
        tvVersion = view.findViewById(R.id.tv_update_version);
        tvContent = view.findViewById(R.id.tv_update_content);
        tvProgress = view.findViewById(R.id.tv_update_progress);
        progressBar = view.findViewById(R.id.progress_update);
        btnUpdate = view.findViewById(R.id.btn_update);
        btnCancel = view.findViewById(R.id.btn_cancel);
        layoutProgress = view.findViewById(R.id.layout_progress);
        layoutUpdate = view.findViewById(R.id.layout_update);
    }

    private void setUpdateInfo() {
        if (updateInfo == null) return;

        // 设置标题
        if (updateInfo.isMandatoryUpdate()) {
            tvTitle.setText("强制更新");
        } else {
            tvTitle.setText("发现新版本");
        }

        // 设置版本号
        if (updateInfo.getCode() != null) {
            tvVersion.setText("版本 " + updateInfo.getCode());
        }

        // 设置更新内容
        if (updateInfo.hasUpdateContent()) {
            tvContent.setText(updateInfo.getContent());
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }

        // 如果是强制更新，隐藏取消按钮
        if (updateInfo.isMandatoryUpdate()) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        btnUpdate.setOnClickListener(v -> {
            // Without a listener a tap does nothing, and neither button dismisses the dialog by
            // itself.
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
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 80% of the screen width, truncated to int; for example, a 1080-pixel-wide
            // display gives 864 pixels.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
            window.setAttributes(params);
        }
    }

    /**
     * 更新进度
     */
    public void updateProgress(int progress) {
        // The null checks cover calls made before onCreate has found the views; the value is
        // passed on unclamped, so 42 sets the bar to 42 and shows "42%".
        if (progressBar != null && tvProgress != null) {
            progressBar.setProgress(progress);
            tvProgress.setText(progress + "%");
        }
    }

    /**
     * 显示下载进度
     */
    public void showDownloadProgress() {
        // Hides the update section and shows the progress section; before onCreate the views are
        // null and the call does nothing.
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
        super.dismiss();
        // Because the listener is cleared here, a later show needs setOnUpdateListener called
        // again before the buttons report anything.
        if (updateListener != null) {
            updateListener = null;
        }
    }
}
