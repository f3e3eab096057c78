/*
 * A horizontal card that inflates its own layout and switches its status, description and action
 * labels between a member and a non-member wording. Callers change the state through setVipStatus
 * and receive taps on the action label through setOnActionClickListener.
 */
package com.zalberio.nfghddfg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;

public class VipCardView extends LinearLayout {

    public TextView tvVipStatus;
    public TextView tvVipDesc;
    public TextView tvVipAction;
    public ImageView ivVipIcon;
    public boolean isVip = false;
    public boolean hasPoints = false;

    public VipCardView(Context context) {
        this(context, null);
    }

    public VipCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        // Attaching to this view makes the inflated children part of the card, which is why the
        // findViewById calls below can find them right away.
        LayoutInflater.from(context).inflate(R.layout.view_vip_card, this, true);

        tvVipStatus = findViewById(R.id.tv_vip_status);
        tvVipDesc = findViewById(R.id.tv_vip_desc);
        tvVipAction = findViewById(R.id.tv_vip_action);
        ivVipIcon = findViewById(R.id.iv_vip_icon);

        // 设置默认背景为深色
        setBackgroundResource(R.drawable.bg_vip_card_dark);

        // 默认显示未开通状态
        setVipStatus(false, "2025-12-28", false, 0);
    }

    /**
     * Only isVip chooses the texts, and expireDate is read only in the member branch, where a null
     * date would show as the word null. hasPoints is only stored in the public field, and vipLevel
     * is not read here.
     */
    public void setVipStatus(boolean isVip, String expireDate, boolean hasPoints, int vipLevel) {
        this.isVip = isVip;
        this.hasPoints = hasPoints;
        
        if (isVip) {
            tvVipStatus.setText("我的会员");
            tvVipDesc.setText("会员有效期至 " + expireDate);
            tvVipAction.setText("续费");
        } else {
            tvVipStatus.setText("开通会员");
            tvVipDesc.setText("开通会员会员享更多权益");
            tvVipAction.setText("立刻开通");
        }
    }

    /**
     * The listener is set on the action label alone, so taps on the rest of the card do not reach
     * it.
     */
    public void setOnActionClickListener(View.OnClickListener listener) {
        tvVipAction.setOnClickListener(listener);
    }
}
