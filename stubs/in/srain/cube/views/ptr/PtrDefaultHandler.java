// Stand-in for the pull-to-refresh library's PtrDefaultHandler: a PtrHandler that allows a pull only while the
// content is scrolled to its top, plus the static checks the app calls directly.
package in.srain.cube.views.ptr;

import android.view.View;
import android.widget.AbsListView;

public abstract class PtrDefaultHandler implements PtrHandler {

	/** Whether view is scrolled away from its top, i.e. could still scroll up. */
	public static boolean canChildScrollUp(View view) {
		if (view == null)
			return false;
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			return list.getChildCount() > 0
					&& (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop());
		}
		return view.canScrollVertically(-1) || view.getScrollY() > 0;
	}

	/** True when the content is at its top, so a downward pull means "refresh". */
	public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
		return !canChildScrollUp(content);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return checkContentCanBePulledDown(frame, content, header);
	}
}
