package cn.drateria.edao.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddBankActivity;
import cn.drateria.edao.doctor.activity.AddWechatActivity;
import cn.drateria.edao.doctor.constants.PayType;
import cn.drateria.edao.doctor.model.PayWayModel;

/**
 * One receiving account row (WeChat or bank card) of ChooseReceiveActivity. A tap on the row opens
 * the page that binds or edits that account, for result with request code payType.getCode() and
 * the current account under "model". The check at the end of the row (getPayCheck) makes the
 * account the default one; the screen sets its click.
 */
public class PayItem extends LinearLayout {
    private TextView name;
    private TextView account;
    private TextView payCheck;
    private PayType payType;
    private PayWayModel payModel;

    public PayItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.view_pay_item, this);
        name = (TextView) findViewById(R.id.pay_item_name);
        account = (TextView) findViewById(R.id.pay_item_account);
        payCheck = (TextView) findViewById(R.id.pay_item_check);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payType == null) {
                    return;
                }
                Class<?> page = payType == PayType.wechat ? AddWechatActivity.class : AddBankActivity.class;
                Intent intent = new Intent(getContext(), page);
                if (payModel != null) {
                    intent.putExtra("model", payModel);
                }
                ((Activity) getContext()).startActivityForResult(intent, payType.getCode());
            }
        });
        setPayModel(null);
    }

    public void setPayType(PayType payType) {
        this.payType = payType;
        name.setText(payType == PayType.wechat ? "微信" : "银行卡");
    }

    public View getPayCheck() {
        return payCheck;
    }

    /**
     * Shows the bound account, or "not bound" for null; the check shows whether it is the default.
     */
    public void setPayModel(PayWayModel payModel) {
        this.payModel = payModel;
        if (payModel == null) {
            account.setText("未绑定，点击添加");
            payCheck.setVisibility(View.GONE);
            return;
        }
        if (payType == PayType.wechat) {
            account.setText(payModel.getWeixinId());
        } else {
            String code = payModel.getAccountId() == null ? "" : payModel.getAccountId();
            String tail = code.length() > 4 ? code.substring(code.length() - 4) : code;
            account.setText(payModel.getBanktype() + " 尾号" + tail);
        }
        payCheck.setVisibility(View.VISIBLE);
        boolean checked = payModel.getIschecked() == 1;
        payCheck.setSelected(checked);
        payCheck.setText(checked ? "默认收款" : "设为默认");
        payCheck.setTextColor(checked ? 0xFF2BB3A1 : 0xFF999999);
    }
}
