/*
 * Shows a full-screen account-deletion confirmation with a list of data items, fixed warning text
 * and cancel and confirm buttons. The constructor reads PayPopManager's view type once, and a
 * value of 0 turns on isVestMode. That mode switches the layout file, the item adapter and the
 * text colors, and turns off the spacing decoration. LogoutType sets the list direction and item
 * count: three or four items horizontally, or three vertically. On the first show, onCreate sets
 * the layout, builds the list and buttons in initViews and then writes the texts and colors in
 * setupLogoutType; both buttons notify the listener if set and then dismiss.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.adapter.LogoutDataAdapter;
import com.zalberio.nfghddfg.ui.adapter.LogoutDataVestAdapter;
import com.zalberio.nfghddfg.utils.PayPopManager;

/**
 * 注销确认弹窗
 * 支持三种数据展示类型的注销确认对话框
 */
public class LogoutDialog extends Dialog {
    
    /**
     * Read by initViews, by setupLogoutType and by the item decoration's offset callback, which
     * runs on every layout pass.
     */
    private LogoutType logoutType;
    private OnLogoutDialogClickListener listener;
    /**
     * Always overwritten in the constructor, so the false default here never reaches onCreate.
     */
    private boolean isVestMode = false; // 是否为马甲包模式
    
    public enum LogoutType {
        THREE_ITEMS,  // 三项数据展示
        FOUR_ITEMS,   // 四项数据展示
        VERTICAL_LIST // 竖向列表展示
    }
    
    public interface OnLogoutDialogClickListener {
        void onCancelClick();
        void onConfirmClick();
    }
    
    public LogoutDialog(Context context, LogoutType logoutType) {
        super(context, R.style.TransparentDialog);
        this.logoutType = logoutType;
        // Evaluated once, so a later change of the view type does not affect a dialog that is
        // already built.
        this.isVestMode = PayPopManager.getInstance().getViewType() == 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 马甲包模式使用专门的布局文件
        int layoutId = isVestMode ? R.layout.dialog_logout_vest : R.layout.dialog_logout;
        // Both layouts must provide the same view ids, since initViews and setupLogoutType use the
        // looked-up views without null checks.
        setContentView(layoutId);
        
        // 设置全屏透明背景
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        initViews();
        setupLogoutType();
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        RecyclerView rvDataItems = findViewById(R.id.rvDataItems);
        
        // In this mode the adapter only receives an item count; the orientation comes from the
        // layout manager alone, and no padding, background or decoration is set.
        if (isVestMode) {
            // 马甲包模式使用专门的适配器
            LogoutDataVestAdapter adapter = new LogoutDataVestAdapter();
            rvDataItems.setAdapter(adapter);
            
            switch (logoutType) {
                case THREE_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(3);
                    break;
                case FOUR_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(4);
                    break;
                case VERTICAL_LIST:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                    adapter.setItemCount(3);
                    break;
            }
        } else {
            // 业务包的处理逻辑
            LogoutDataAdapter adapter = new LogoutDataAdapter();
            rvDataItems.setAdapter(adapter);
            
            switch (logoutType) {
                case THREE_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(3);
                    adapter.setVerticalLayout(false);
                    rvDataItems.setPadding(0, 0, 0, 0); // 清除竖向列表的内边距
                    break;
                case FOUR_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(4);
                    adapter.setVerticalLayout(false);
                    rvDataItems.setPadding(0, 0, 0, 0); // 清除竖向列表的内边距
                    break;
                case VERTICAL_LIST:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                    adapter.setItemCount(3);
                    adapter.setVerticalLayout(true);
                    rvDataItems.setBackgroundResource(R.drawable.bg_recyclerview_vertical); // 设置竖向列表背景
                    rvDataItems.setPadding(16, 12, 16, 12); // 为竖向列表添加内边距，确保item不贴边
                    break;
            }
        }
        
        // 添加ItemDecoration来设置数据项之间的间距
        if (!isVestMode) {
            // Offsets add to the padding set above and are raw pixels as well; the adapter is
            // already attached, so getAdapter() in the callback returns it.
            rvDataItems.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view,
                                              RecyclerView parent, RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    // Vertical list: the first item keeps its position and each later item is
                    // pushed down by 4 pixels.
                    if (logoutType == LogoutType.VERTICAL_LIST) {
                        // 垂直列表添加垂直间距
                        if (position == 0) {
                            // 第一个item不添加顶部间距
                            outRect.top = 0;
                        } else {
                            outRect.top = 4; // 其他item添加顶部间距
                        }
                    } else {
                        // 水平列表添加水平间距
                        if (position == 0) {
                            // 第一个item，左侧留出使整体居中的间距
                            int parentWidth = parent.getWidth();
                            int itemCount = parent.getAdapter().getItemCount();
                            int itemWidth = 75;
                            int spacing = 12;
                            int totalContentWidth = itemCount * itemWidth + (itemCount - 1) * spacing;
                            int startMargin = Math.max(0, (parentWidth - totalContentWidth) / 2);
                            outRect.left = startMargin;
                        } else {
                            // 其他item添加标准间距
                            outRect.left = 12;
                        }
                    }
                }
            });
            
            // 如果是水平列表，清除左右内边距
            if (logoutType != LogoutType.VERTICAL_LIST) {
                // Horizontal lists keep their top and bottom padding but lose left and right
                // padding, so the centering offset alone places the row.
                rvDataItems.setPadding(0, rvDataItems.getPaddingTop(), 0, rvDataItems.getPaddingBottom());
            }
        }
        
        // 共用的按钮处理逻辑
        TextView btnCancel = findViewById(R.id.btnCancel);
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        
        // Both buttons call the listener, if set, before dismissing; with no listener a tap only
        // closes the dialog.
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelClick();
            }
            dismiss();
        });
        
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirmClick();
            }
            dismiss();
        });
    }
    
    /**
     * 设置注销提示文案和颜色
     */
    private void setupLogoutType() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvWarningMessage = findViewById(R.id.tvWarningMessage);
        TextView tvSecondaryWarning = findViewById(R.id.tvSecondaryWarning);
        TextView tvConfirmText = findViewById(R.id.tvConfirmText);
        TextView btnCancel = findViewById(R.id.btnCancel);
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        
        // 设置注销提示文案（各类型展示内容一样）
        tvTitle.setText("重要提示!");
        tvWarningMessage.setText("本操作将注销您的账号,将会永久清除您的账号下所有资料,包括但不限于:");
        tvSecondaryWarning.setText("请务必慎重考虑再进行注销,一旦注销,将无法复原!");
        tvConfirmText.setText("确认注销即表示您已阅读并知晓注销后果");
        btnCancel.setText("取消并退出 (不注销)");
        btnConfirm.setText(R.string.confirm_logout);
        
        // 如果是马甲包模式，设置马甲包的特殊颜色
        if (isVestMode) {
            // 马甲包专门的颜色设置
            int VEST_GREEN = 0xFF00F5FF; // 马甲包的青色主色调
            int VEST_WARNING_RED = 0xFFFF00FF; // 马甲包的警告色
            
            // 设置标题颜色
            tvTitle.setTextColor(VEST_GREEN);
            
            // 设置警告文字颜色
            tvWarningMessage.setTextColor(VEST_GREEN);
            tvSecondaryWarning.setTextColor(VEST_WARNING_RED);
            tvConfirmText.setTextColor(0xFF888888); // 确认文字使用灰色
            
            // 设置按钮颜色
            btnCancel.setTextColor(0xFFCCCCCC); // 使用灰色取消按钮文字
            // setColoredText then replaces the warning text with a spanned copy; the text color
            // set above still applies to its uncolored parts.
            btnConfirm.setTextColor(VEST_GREEN);
            
            // 调用马甲包模式的彩色文本设置
            setColoredText(tvWarningMessage, "本操作将注销您的账号,将会", "永久清除您", "的账号下所有资料,包括但不限于:", VEST_WARNING_RED);
        } else {
            // 业务包的颜色设置
            int WARNING_RED = 0xFFDC2626;
            int GREEN_TEXT_COLOR = 0xFF2D2D2D;
            
            // All three types share one case, so outside isVestMode the type changes only the
            // list, not the text or colors.
            switch (logoutType) {
                case THREE_ITEMS:
                case FOUR_ITEMS:
                case VERTICAL_LIST:
                    tvTitle.setTextColor(GREEN_TEXT_COLOR);
                    tvWarningMessage.setTextColor(GREEN_TEXT_COLOR);
                    tvSecondaryWarning.setTextColor(WARNING_RED);
                    tvConfirmText.setTextColor(GREEN_TEXT_COLOR);
                    btnCancel.setTextColor(0xFFFFFFFF);
                    btnConfirm.setTextColor(GREEN_TEXT_COLOR);
                    // Uses the four-argument overload, which colors the middle part with
                    // 0xFFDC2626, the same value as WARNING_RED.
                    setColoredText(tvWarningMessage, "本操作将注销您的账号,将会", "永久清除您", "的账号下所有资料,包括但不限于:");
                    break;
            }
        }
    }
    
    public void setOnLogoutDialogClickListener(OnLogoutDialogClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * setupLogoutType writes the title and both button labels in onCreate, so this setter and the
     * button-label setters need to run after the first show for their values to remain.
     */
    public void setTitle(String title) {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
    }
    
    public void setMessage(String message) {
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(message);
    }
    
    public void setCancelText(String cancelText) {
        TextView btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setText(cancelText);
    }
    
    public void setConfirmText(String confirmText) {
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setText(confirmText);
    }
    
    /**
     * Takes a string resource id, the same way setupLogoutType sets the confirm label.
     */
    public void setConfirmText(int resId) {
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setText(resId);
    }
    
    /**
     * 设置彩色文本
     * @param textView 目标TextView
     * @param normalText 普通文本第一部分
     * @param coloredText 彩色文本
     * @param remainingText 普通文本第二部分
     */
    private void setColoredText(TextView textView, String normalText, String coloredText, String remainingText) {
        // Falls back to 0xFFDC2626 when the caller gives no color.
        setColoredText(textView, normalText, coloredText, remainingText, 0xFFDC2626);
    }
    
    /**
     * 设置彩色文本
     * @param textView 目标TextView
     * @param normalText 普通文本第一部分
     * @param coloredText 彩色文本
     * @param remainingText 普通文本第二部分
     * @param colorInt 指定颜色
     */
    private void setColoredText(TextView textView, String normalText, String coloredText, String remainingText, int colorInt) {
        // Example with the warning text used above: normalText has 13 characters and coloredText
        // has 5, so the span runs from index 13 up to, but not including, 18.
        String fullText = normalText + coloredText + remainingText;
        SpannableString spannableString = new SpannableString(fullText);
        
        // 设置彩色文本
        int startIndex = normalText.length();
        int endIndex = startIndex + coloredText.length();
        
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorInt);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the span from
        // taking the color.
        spannableString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        textView.setText(spannableString);
    }
    

}
