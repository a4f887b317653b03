// Stand-in for the pull-to-refresh library's PtrHandler (the app used a modified copy of that library): decides
// whether a pull may start and runs the refresh.
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler {

	/** Whether a downward pull on frame may start a refresh now. */
	boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

	/** The frame has entered the refreshing state; call frame.refreshComplete() when done. */
	void onRefreshBegin(PtrFrameLayout frame);
}
