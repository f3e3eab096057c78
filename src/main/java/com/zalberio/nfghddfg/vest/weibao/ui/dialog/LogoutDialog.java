/*
 * Shows an account-deletion warning with a list of items from LogoutDataAdapter or
 * LogoutDataVestAdapter, a title, warnings, and cancel and confirm buttons. The constructor reads
 * PayPopManager's view type once; type 0 sets isVestMode. That flag picks the layout file, the
 * adapter, whether item spacing is added and the text colors. onCreate runs on the first show():
 * it sets the layout, then initViews configures the list and buttons, and setupLogoutType writes
 * every text and color. Both buttons call the optional listener and then dismiss. The public
 * setters look up views from the inflated layout, so they belong after show().
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.LogoutDataAdapter;
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.LogoutDataVestAdapter;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;

/**
 * 注销确认对话框
 * 支持3种展示方式的注销提示
 */
public class LogoutDialog extends Dialog {

    /**
     * THREE_ITEMS and FOUR_ITEMS build a horizontal list with that many items. VERTICAL_LIST
     * builds a vertical list of three items.
     */
    public enum LogoutType {
        THREE_ITEMS,    // 3个列表项，水平滚动
        FOUR_ITEMS,     // 4个列表项，水平滚动
        VERTICAL_LIST   // 垂直列表，上下滚动
    }

    /**
     * Must be non-null, because the switch statements in initViews throw NullPointerException on a
     * null enum.
     */
    private LogoutType logoutType;
    private OnLogoutDialogClickListener listener;
    private boolean isVestMode = false;

    public interface OnLogoutDialogClickListener {
        void onCancelClick();
        void onConfirmClick();
    }

    public LogoutDialog(@NonNull Context context, LogoutType logoutType) {
        super(context, R.style.TransparentDialog);
        this.logoutType = logoutType;
        // The mode is fixed at construction. A later change in PayPopManager's view type does not
        // affect a dialog that already exists.
        this.isVestMode = PayPopManager.getInstance().getViewType() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 根据模式选择布局
        int layoutId = isVestMode ? R.layout.dialog_logout_vest : R.layout.dialog_logout;
        // Both layouts must contain the same view ids, such as rvDataItems, tvTitle,
        // tvWarningMessage, btnCancel and btnConfirm, because the rest of the code looks them up
        // without branching on the mode.
        setContentView(layoutId);

        Window window = getWindow();
        if (window != null) {
            // A full-screen window with a transparent background, as in the other dialogs, so only
            // the layout itself is drawn.
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // initViews attaches the adapter and handlers first. setupLogoutType then writes all the
        // texts, including the button labels.
        initViews();
        setupLogoutType();
    }

    private void initViews() {

        // 设置RecyclerView
        RecyclerView rvDataItems = findViewById(R.id.rvDataItems);

        // 根据模式选择适配器
        if (isVestMode) {
            // The vest adapter only receives an item count, so orientation alone tells
            // VERTICAL_LIST apart from THREE_ITEMS, which also uses 3 items.
            LogoutDataVestAdapter vestAdapter = new LogoutDataVestAdapter();
            rvDataItems.setAdapter(vestAdapter);
            
            // 根据注销类型设置布局
            switch (logoutType) {
                case THREE_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    vestAdapter.setItemCount(3);
                    break;
                case FOUR_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    vestAdapter.setItemCount(4);
                    break;
                case VERTICAL_LIST:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                    vestAdapter.setItemCount(3);
                    break;
            }
        } else {
            // The normal adapter is also told the orientation through setVerticalLayout. The
            // horizontal types get zero padding, and VERTICAL_LIST gets a background plus padding.
            LogoutDataAdapter adapter = new LogoutDataAdapter();
            rvDataItems.setAdapter(adapter);

            // 根据注销类型设置布局
            switch (logoutType) {
                case THREE_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(3);
                    adapter.setVerticalLayout(false);
                    rvDataItems.setPadding(0, 0, 0, 0);
                    break;
                case FOUR_ITEMS:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                    adapter.setItemCount(4);
                    adapter.setVerticalLayout(false);
                    rvDataItems.setPadding(0, 0, 0, 0);
                    break;
                case VERTICAL_LIST:
                    rvDataItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                    adapter.setItemCount(3);
                    adapter.setVerticalLayout(true);
                    rvDataItems.setBackgroundResource(R.drawable.bg_recyclerview_vertical);
                    // setPadding takes raw pixels, so this spacing does not scale with screen
                    // density.
                    rvDataItems.setPadding(16, 12, 16, 12); // 设置内边距
                    break;
            }
        }

        // 添加间距（仅对普通模式添加间距）
        if (!isVestMode) {
            // Added only in normal mode, so the vest list gets no extra gaps or centering offset.
            rvDataItems.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    // In vertical mode every item except the first gets a 4 px top gap.
                    if (logoutType == LogoutType.VERTICAL_LIST) {
                        if (position == 0) {
                            outRect.top = 0;
                        } else {
                            outRect.top = 4;
                        }
                    } else {
                        if (position == 0) {
                            // Centers the row by giving the first item a left offset of half the
                            // free width, assuming items 75 px wide with 12 px gaps. For example,
                            // width 400 with 3 items gives 3*75+2*12=249 and an offset of
                            // (400-249)/2=75. With 4 items (336) in a width of 300, Math.max keeps
                            // the offset at 0 and the row scrolls.
                            int parentWidth = parent.getWidth();
                            int itemWidth = 75;
                            int itemCount = parent.getAdapter().getItemCount();
                            int spacing = 12;
                            int totalItemsWidth = itemCount * itemWidth + (itemCount - 1) * spacing;
                            int paddingLeft = Math.max(0, (parentWidth - totalItemsWidth) / 2);
                            outRect.left = paddingLeft;
                        } else {
                            // Every later item gets the same 12 px gap that the calculation above
                            // assumes.
                            outRect.left = 12;
                        }
                    }
                }
            });

            // 水平布局时清除左右内边距
            if (logoutType != LogoutType.VERTICAL_LIST) {
                // Keeps left and right padding at zero so the centering offset is measured from
                // the RecyclerView's own edge. Top and bottom padding are preserved.
                rvDataItems.setPadding(0, rvDataItems.getPaddingTop(), 0, rvDataItems.getPaddingBottom());
            }
        }

        // 取消按钮
        TextView btnCancel = findViewById(R.id.btnCancel);
        // Both buttons call the listener before dismiss(); with no listener they only close the
        // dialog.
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelClick();
            }
            dismiss();
        });

        // 确认按钮
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirmClick();
            }
            dismiss();
        });
    }

    /**
     * The texts are the same for every type and mode; only the colors differ between vest and
     * normal mode.
     */
    private void setupLogoutType() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvWarningMessage);
        TextView tvSecondaryWarning = findViewById(R.id.tvSecondaryWarning);
        TextView tvConfirmText = findViewById(R.id.tvConfirmText);
        TextView btnCancel = findViewById(R.id.btnCancel);
        TextView btnConfirm = findViewById(R.id.btnConfirm);

        // 统一设置标题
        tvTitle.setText("重要提示!");
        // setColoredText later replaces this with the identical string, split into three parts,
        // with a colored middle part.
        tvMessage.setText("本操作将注销您的账号,将会永久清除您的账号下所有资料,包括但不限于:");
        // 统一设置第二警告文本
        tvSecondaryWarning.setText("请务必慎重考虑再进行注销,一旦注销,将无法复原!");
        // 统一设置确认提示
        tvConfirmText.setText("确认注销即表示您已阅读并知晓注销后果");
        btnCancel.setText("取消并退出 (不注销)");
        // The confirm label comes from a string resource rather than a literal.
        btnConfirm.setText(R.string.confirm_logout);

        // 根据模式设置样式
        if (isVestMode) {
            // Vest模式：青色主题
            tvTitle.setTextColor(0xFF00F5FF); // 青色
            tvMessage.setTextColor(0xFF00F5FF);
            tvSecondaryWarning.setTextColor(0xFFFF00FF);
            tvConfirmText.setTextColor(0xFF888888);
            btnCancel.setTextColor(0xFFCCCCCC);
            // In vest mode the type does not influence the colors; the colored part of the message
            // uses the same value as tvSecondaryWarning.
            btnConfirm.setTextColor(0xFF00F5FF);
            
            // 设置Vest模式的文字颜色
            setColoredText(tvMessage, 
                "本操作将注销您的账号,将会",
                "永久清除您",
                "的账号下所有资料,包括但不限于:",
                0xFFFF00FF);
        } else {
            // 普通模式：根据类型设置不同样式
            switch (logoutType) {
                // All three types share one branch, so in normal mode the type affects only the
                // list and not the colors.
                case THREE_ITEMS:
                case FOUR_ITEMS:
                case VERTICAL_LIST:
                    // 深灰色文字，红色强调
                    tvTitle.setTextColor(0xFF2D2D2D);
                    tvMessage.setTextColor(0xFF2D2D2D);
                    tvSecondaryWarning.setTextColor(0xFFDC2626);
                    tvConfirmText.setTextColor(0xFF2D2D2D);
                    btnCancel.setTextColor(0xFFFFFFFF);
                    btnConfirm.setTextColor(0xFF2D2D2D);
                    
                    // 设置普通模式的文字颜色
                    setColoredText(tvMessage, 
                        "本操作将注销您的账号,将会",
                        "永久清除您",
                        "的账号下所有资料,包括但不限于:",
                        0xFFDC2626);
                    break;
            }
        }
    }

    /**
     * 设置点击事件监听器
     */
    public void setOnLogoutDialogClickListener(OnLogoutDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置自定义标题
     */
    public void setTitle(String title) {
        // An overload taking String that writes straight to tvTitle. setupLogoutType sets the
        // title during onCreate, so a custom title sticks only when this is called after show().
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
    }

    /**
     * 设置自定义消息
     */
    public void setMessage(String message) {
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(message);
    }

    /**
     * 设置取消按钮文本
     */
    public void setCancelText(String text) {
        // Like setTitle, this sticks only after show(), because setupLogoutType writes both button
        // labels in onCreate.
        TextView btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setText(text);
    }

    /**
     * 设置确认按钮文本
     */
    public void setConfirmText(String text) {
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setText(text);
    }

    /**
     * 设置确认按钮文本（支持字符串资源）
     */
    public void setConfirmText(int resId) {
        TextView btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setText(resId);
    }

    /**
     * 设置文本中部分内容的颜色
     * @param textView 目标TextView
     * @param normalText 普通文本部分
     * @param coloredText 需要变色的文本部分
     * @param remainingText 剩余文本部分
     */
    private void setColoredText(TextView textView, String normalText, String coloredText, String remainingText) {
        setColoredText(textView, normalText, coloredText, remainingText, 0xFFDC2626);
    }

    /**
     * 设置文本中部分内容的颜色（可指定颜色）
     * @param textView 目标TextView
     * @param normalText 普通文本部分
     * @param coloredText 需要变色的文本部分
     * @param remainingText 剩余文本部分
     * @param color 指定的颜色
     */
    private void setColoredText(TextView textView, String normalText, String coloredText, String remainingText, int color) {
        // The three parts are concatenated, and the span covers exactly the middle part. In
        // setupLogoutType the first part has 13 characters and the middle part 5, so the span runs
        // from index 13 to 18. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // uncolored.
        SpannableString spannableString = new SpannableString(normalText + coloredText + remainingText);
        
        // 设置需要变色的部分
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        int startIndex = normalText.length();
        int endIndex = startIndex + coloredText.length();
        spannableString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        textView.setText(spannableString);
    }
}
