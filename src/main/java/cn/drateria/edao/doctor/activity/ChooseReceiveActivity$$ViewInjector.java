/*
 * Binds `ChooseReceiveActivity`'s two `PayItem` fields: `inject` looks up the `wxPay` and `ylPay`
 * views by id in `source` and casts them into the target, and `reset` sets both back to null.
 */
package cn.drateria.edao.doctor.activity;

import android.view.View;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.view.PayItem;

public class ChooseReceiveActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.drateria.edao.doctor.activity.ChooseReceiveActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wxPay, "field 'wxPay'");
    target.wxPay = (PayItem) view;
    view = finder.findRequiredView(source, R.id.ylPay, "field 'ylPay'");
    target.ylPay = (PayItem) view;
  }

  public static void reset(cn.drateria.edao.doctor.activity.ChooseReceiveActivity target) {
    target.wxPay = null;
    target.ylPay = null;
  }
}
