/*
 * Callback through which an upload reports how many bytes it has transferred.
 */
package cn.drateria.edao.doctor.util.upload;

public interface ProgressListener {
	void transferred(long transferedBytes);
}
