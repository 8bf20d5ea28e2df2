/*
 * Binds `CostSetActivity`'s views: `inject` casts the `R.id.cost1` view into `cost1` and makes a
 * click on `R.id.complete` call `target.click()`, while `reset` clears only `cost1` and leaves
 * that click listener attached.
 */
package cn.drateria.edao.doctor.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;

public class CostSetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.drateria.edao.doctor.activity.CostSetActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cost1, "field 'cost1'");
    target.cost1 = (EditText) view;
    view = finder.findRequiredView(source, R.id.complete, "method 'click'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.click();
        }
      });
  }

  public static void reset(cn.drateria.edao.doctor.activity.CostSetActivity target) {
    target.cost1 = null;
  }
}
