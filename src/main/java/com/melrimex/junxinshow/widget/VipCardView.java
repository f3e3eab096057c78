/*
 * Horizontal card that inflates its layout, looks up the status, description, action and icon
 * views, and sets a dark background. bindState swaps the three texts between a member state and a
 * non-member state. Clicks are taken only on the action text.
 */
package com.melrimex.junxinshow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.xjhz.R;

/**
 * 会员卡片视图
 * <p>
 * 负责展示会员信息、按钮
 */
public class VipCardView extends LinearLayout {

    public final TextView statusView;
    public final TextView descView;
    public final TextView actionView;
    public final ImageView iconView;


    public VipCardView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_vip_card, this, true);
        statusView = findViewById(R.id.tv_vip_status);
        descView = findViewById(R.id.tv_vip_desc);
        actionView = findViewById(R.id.tv_vip_action);
        iconView = findViewById(R.id.iv_vip_icon);
        setBackgroundResource(R.drawable.bg_vip_card_dark);
        String expireDate = "2025-12-28";
        // With isVip false the date is not shown, so the card always starts in the non-member
        // state.
        bindState(expireDate, false);
    }

    /**
     * 根据用户状态切换 UI
     *
     * @param expireDate 过期日期
     * @param isVip      是否是会员
     */
    public final void bindState(String expireDate, boolean isVip) {
        if (isVip) {
            statusView.setText("我的会员");
            // String.concat throws on null, so a member state needs a non-null expireDate.
            descView.setText("会员有效期至 ".concat(expireDate));
            actionView.setText("续费");
        } else {
            statusView.setText("开通会员");
            descView.setText("开通会员会员享更多权益");
            actionView.setText("立刻开通");
        }
    }

    public void setOnActionClickListener(OnClickListener listener) {
        // This replaces any earlier listener; clicks elsewhere on the card are not handled here.
        actionView.setOnClickListener(listener);
    }


}
