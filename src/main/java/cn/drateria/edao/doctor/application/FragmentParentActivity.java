package cn.drateria.edao.doctor.application;

/**
 * Base of the screens that host support fragments; the top bar and tools come from
 * ParentActivity, which is already a FragmentActivity.
 */
public class FragmentParentActivity extends ParentActivity {
}
