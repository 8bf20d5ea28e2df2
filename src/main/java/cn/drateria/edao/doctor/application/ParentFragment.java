package cn.drateria.edao.doctor.application;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class ParentFragment extends Fragment {
}
