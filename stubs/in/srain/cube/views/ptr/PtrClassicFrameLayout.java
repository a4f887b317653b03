// Stand-in for the pull-to-refresh library's PtrClassicFrameLayout: the PtrFrameLayout whose header also tells
// when the list was last refreshed. The time is kept per "relate object" class, in memory, for this process.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PtrClassicFrameLayout extends PtrFrameLayout {

	/**
	 * The library's classic header saves these times in SharedPreferences, so they outlive the
	 * process; here they are lost when the process ends.
	 */
	private static final Map<String, Long> sLastUpdateTimes = new HashMap<String, Long>();

	private String mLastUpdateKey = null;

	public PtrClassicFrameLayout(Context context) {
		super(context);
	}

	public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Refreshes of layouts given objects of the same class share one "last update" time. */
	public void setLastUpdateTimeRelateObject(Object object) {
		mLastUpdateKey = (object == null) ? null : object.getClass().getName();
	}

	@Override
	protected void onRefreshCompleted() {
		if (mLastUpdateKey == null)
			return;
		synchronized (sLastUpdateTimes) {
			sLastUpdateTimes.put(mLastUpdateKey, System.currentTimeMillis());
		}
	}

	@Override
	protected String getLastUpdateText() {
		if (mLastUpdateKey == null)
			return null;
		Long time;
		synchronized (sLastUpdateTimes) {
			time = sLastUpdateTimes.get(mLastUpdateKey);
		}
		if (time == null)
			return null;
		return "上次更新：" + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time));
	}
}
