/*
 * Binds RefundActivity's four text fields to their views by ID and wires the agree and disagree
 * buttons to agreeOrder and disagreeOrder. findRequiredView fails when a listed view is missing
 * from the source.
 */
package cn.drateria.edao.doctor.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;

public class RefundActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RefundActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.orderTime, "field 'orderTime'");
    target.orderTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.orderPatient, "field 'orderPatient'");
    target.orderPatient = (TextView) view;
    view = finder.findRequiredView(source, R.id.orderCost, "field 'orderCost'");
    target.orderCost = (TextView) view;
    view = finder.findRequiredView(source, R.id.refundText, "field 'refundText'");
    target.refundText = (TextView) view;
    // Button views are not stored on the target; only their click listeners are set, each
    // forwarding to the named method.
    view = finder.findRequiredView(source, R.id.agree, "method 'agreeOrder'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
  android.view.View p0
) {
          target.agreeOrder();
        }
      });
    view = finder.findRequiredView(source, R.id.disagree, "method 'disagreeOrder'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
  android.view.View p0
) {
          target.disagreeOrder();
        }
      });
  }

  /**
   * Clears the four field references; the click listeners set in inject stay attached to their
   * views.
   */
  public static void reset(RefundActivity target) {
    target.orderTime = null;
    target.orderPatient = null;
    target.orderCost = null;
    target.refundText = null;
  }
}
