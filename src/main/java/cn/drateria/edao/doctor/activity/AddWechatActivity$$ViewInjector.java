/*
 * Looks up the required wechatName view in source and assigns it to the target activity's EditText
 * field; reset sets that field back to null so the view is no longer referenced.
 */
package cn.drateria.edao.doctor.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.drateria.edao.doctor.R;

public class AddWechatActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, AddWechatActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wechatName, "field 'wechatName'");
    target.wechatName = (EditText) view;
  }

  public static void reset(AddWechatActivity target) {
    target.wechatName = null;
  }
}
