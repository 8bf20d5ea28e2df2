/*
 * Binds AddBankActivity's views for ButterKnife. inject looks up each required view by id and
 * casts it into the matching package-private field, then wires the goCheck view to call
 * target.click(). reset nulls the four fields again.
 */
package cn.drateria.edao.doctor.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;

public class AddBankActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.drateria.edao.doctor.activity.AddBankActivity target, Object source) {
    View view;
    // The description string names the field, so a missing view fails with a message saying which
    // binding it was.
    view = finder.findRequiredView(source, R.id.bankName, "field 'bankName'");
    target.bankName = (TextView) view;
    view = finder.findRequiredView(source, R.id.bankFrom, "field 'bankFrom'");
    target.bankFrom = (EditText) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (EditText) view;
    view = finder.findRequiredView(source, R.id.bankCode, "field 'bankCode'");
    target.bankCode = (EditText) view;
    // goCheck only gets a listener and is never stored in a field, so reset has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.goCheck, "method 'click'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.click();
        }
      });
  }

  public static void reset(cn.drateria.edao.doctor.activity.AddBankActivity target) {
    target.bankName = null;
    target.bankFrom = null;
    target.name = null;
    target.bankCode = null;
  }
}
