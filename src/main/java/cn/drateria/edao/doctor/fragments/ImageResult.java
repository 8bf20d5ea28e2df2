/*
 * Callback that receives a loaded drawable together with its path.
 */
package cn.drateria.edao.doctor.fragments;

import android.graphics.drawable.Drawable;

public interface ImageResult {
	void onResult(Drawable drawable, String path);
}
