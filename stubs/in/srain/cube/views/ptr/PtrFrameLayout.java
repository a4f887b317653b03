// Stand-in for the pull-to-refresh library's PtrFrameLayout, in the modified form the app used (with resetView,
// setIsEmpty and setHasNetwork). The library is only served as an AAR that lacks those members and needs its own
// resources, so this is a small FrameLayout written here: it holds ONE content child from XML and adds, in code,
// a header line (pull state), an "empty" picture overlay and a "no network" overlay.
// A downward drag that starts while the handler's checkCanDoRefresh allows it and goes past a threshold calls
// autoRefresh() on release. autoRefresh() is synchronous: it enters the refreshing state and calls
// handler.onRefreshBegin(this) before it returns (it does nothing while already refreshing).
package in.srain.cube.views.ptr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PtrFrameLayout extends FrameLayout {

	public static final String TEXT_NO_NETWORK = "网络不给力，点击重新加载";
	private static final String TEXT_PULL_DOWN = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";

	private PtrHandler mPtrHandler;
	private boolean mInterceptEventWhileWorking = false;
	private boolean mDisableWhenHorizontalMove = false;
	private boolean mRefreshing = false;

	private TextView mHeaderView;
	private ImageView mEmptyView;
	private TextView mNoNetworkView;

	private final int mTouchSlop;
	private final int mRefreshDistance;
	private float mDownX;
	private float mDownY;
	private boolean mPulling = false;
	private boolean mHorizontalMove = false;

	public PtrFrameLayout(Context context) {
		this(context, null);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This stub uses a fixed 64dp threshold, whereas the library starts a refresh once the
		// pull passes a ratio of the header's height (1.2 by default) and damps the finger's
		// travel by a resistance factor.
		mRefreshDistance = dp(64);
	}

	public void setPtrHandler(PtrHandler handler) {
		mPtrHandler = handler;
	}

	/** While refreshing, swallow all touches so the content can't be scrolled or pulled again. */
	public void setInterceptEventWhileWorking(boolean intercept) {
		mInterceptEventWhileWorking = intercept;
	}

	/** When true, a drag that is mostly horizontal never turns into a pull. */
	public void disableWhenHorizontalMove(boolean disable) {
		mDisableWhenHorizontalMove = disable;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Enters the refreshing state and calls handler.onRefreshBegin(this) at once; nothing if already refreshing. */
	public void autoRefresh() {
		if (mRefreshing)
			return;
		mRefreshing = true;
		showHeader(TEXT_REFRESHING);
		if (mPtrHandler != null)
			mPtrHandler.onRefreshBegin(this);
	}

	/** Leaves the refreshing state and hides the header. */
	public void refreshComplete() {
		if (!mRefreshing)
			return;
		// The state ends at once in this stub, whereas the library's refreshComplete() can put
		// this off until a minimum loading time has passed, then scrolls the header back out of
		// view.
		mRefreshing = false;
		if (mHeaderView != null)
			mHeaderView.setVisibility(View.GONE);
		onRefreshCompleted();
	}

	/** Hides the "empty" and "no network" overlays. */
	public void resetView() {
		if (mEmptyView != null)
			mEmptyView.setVisibility(View.GONE);
		if (mNoNetworkView != null)
			mNoNetworkView.setVisibility(View.GONE);
	}

	/** Shows (with the given drawable, 0 for none) or hides the "empty" overlay over the content. */
	public void setIsEmpty(boolean isEmpty, int drawableRes) {
		if (!isEmpty) {
			if (mEmptyView != null)
				mEmptyView.setVisibility(View.GONE);
			return;
		}
		if (mEmptyView == null) {
			mEmptyView = new ImageView(getContext());
			mEmptyView.setScaleType(ImageView.ScaleType.CENTER);
			mEmptyView.setBackgroundColor(Color.WHITE);
			mEmptyView.setClickable(true);
			addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (drawableRes != 0)
			mEmptyView.setImageResource(drawableRes);
		else
			mEmptyView.setImageDrawable(null);
		if (mNoNetworkView != null)
			mNoNetworkView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.bringToFront();
	}

	/** false shows the "no network" overlay (a click on it calls autoRefresh()); true hides it. */
	public void setHasNetwork(boolean hasNetwork) {
		if (hasNetwork) {
			if (mNoNetworkView != null)
				mNoNetworkView.setVisibility(View.GONE);
			return;
		}
		if (mNoNetworkView == null) {
			mNoNetworkView = new TextView(getContext());
			mNoNetworkView.setText(TEXT_NO_NETWORK);
			mNoNetworkView.setGravity(Gravity.CENTER);
			mNoNetworkView.setTextColor(0xFF999999);
			mNoNetworkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			mNoNetworkView.setBackgroundColor(Color.WHITE);
			mNoNetworkView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					autoRefresh();
				}
			});
			addView(mNoNetworkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (mEmptyView != null)
			mEmptyView.setVisibility(View.GONE);
		mNoNetworkView.setVisibility(View.VISIBLE);
		mNoNetworkView.bringToFront();
	}

	/** The content: the first child that is not one of the views this layout adds itself. */
	public View getContentView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeaderView && child != mEmptyView && child != mNoNetworkView)
				return child;
		}
		return null;
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	/** Test hook: the "empty" overlay, or null before the first setIsEmpty(true, ..). */
	public ImageView getEmptyView() {
		return mEmptyView;
	}

	/** Test hook: the "no network" overlay, or null before the first setHasNetwork(false). */
	public TextView getNoNetworkView() {
		return mNoNetworkView;
	}

	/** Called after a refresh ends. */
	protected void onRefreshCompleted() {
	}

	/** An extra line for the header (e.g. the last update time), or null. */
	protected String getLastUpdateText() {
		return null;
	}

	private void showHeader(String state) {
		if (mHeaderView == null) {
			mHeaderView = new TextView(getContext());
			mHeaderView.setGravity(Gravity.CENTER);
			mHeaderView.setTextColor(0xFF666666);
			mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			mHeaderView.setBackgroundColor(0xFFF1F1F1);
			int pad = dp(10);
			mHeaderView.setPadding(pad, pad, pad, pad);
			// The header is laid over the top of the content, which never moves, so only its text
			// follows the pull; in the library the header sits above the content and both are
			// shifted down with the finger.
			addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		String extra = getLastUpdateText();
		mHeaderView.setText(extra == null ? state : state + "\n" + extra);
		mHeaderView.setVisibility(View.VISIBLE);
		mHeaderView.bringToFront();
	}

	// ---- the pull gesture ----

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mRefreshing && mInterceptEventWhileWorking)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && canStartPull(ev))
				mPulling = true;
			return mPulling;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return mPtrHandler != null;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && canStartPull(ev))
				mPulling = true;
			if (mPulling)
				showHeader(ev.getY() - mDownY >= mRefreshDistance ? TEXT_RELEASE : TEXT_PULL_DOWN);
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling) {
				mPulling = false;
				if (ev.getY() - mDownY >= mRefreshDistance)
					autoRefresh();
				else if (!mRefreshing && mHeaderView != null)
					mHeaderView.setVisibility(View.GONE);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (!mRefreshing && mHeaderView != null)
				mHeaderView.setVisibility(View.GONE);
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mPulling = false;
		mHorizontalMove = false;
	}

	private boolean canStartPull(MotionEvent ev) {
		if (mRefreshing || mPtrHandler == null || mHorizontalMove)
			return false;
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mDisableWhenHorizontalMove && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mHorizontalMove = true;
			return false;
		}
		return dy > mTouchSlop && dy > Math.abs(dx) && mPtrHandler.checkCanDoRefresh(this, getContentView(), mHeaderView);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
