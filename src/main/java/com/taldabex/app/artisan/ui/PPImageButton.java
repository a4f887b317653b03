package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public abstract class PPImageButton extends ImageButton {

	/**
	 * initControls runs inside the superclass constructor chain, so subclass fields are not yet
	 * initialized when it is called.
	 */
	public PPImageButton(Context context) {
		super(context);
		initControls(context);
		this.setOnTouchListener(new ButtonTouchListener());
		this.setOnFocusChangeListener(new ButtonFocusChangeListener());
	}

	public PPImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControls(context);
		this.setOnTouchListener(new ButtonTouchListener());
		this.setOnFocusChangeListener(new ButtonFocusChangeListener());
	}

	public PPImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControls(context);
		this.setOnTouchListener(new ButtonTouchListener());
		this.setOnFocusChangeListener(new ButtonFocusChangeListener());
	}

	/**
	 * Let sub classes initiate all view controls.
	 */
	public abstract void initControls(Context context);

	/**
	 * Let sub classes do some logics on focus change, such as change the
	 * background image of the current view control.
	 */
	public abstract void onGetFocus(View v, boolean hasFocus);

	/**
	 * The private OnTouchListener which get called whenever a view control get
	 * the touch event.
	 */
	private class ButtonTouchListener implements View.OnTouchListener {
		/**
		 * DOWN shows the focused look and UP or CANCEL clears it. MOVE follows isPressed, so dragging off
		 * the button drops the look and dragging back restores it.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onGetFocus(v, true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onGetFocus(v, false);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!v.isPressed()) {
					onGetFocus(v, false);
				} else {
					onGetFocus(v, true);
				}
				break;
			default:
				break;
			}

			// Returning false leaves the event unconsumed, so the button's normal press and click
			// handling still runs.
			return false;
		}
	}

	/**
	 * The private OnFocusChangeListener which get called whenever a view
	 * control's focus state changes
	 */
	private class ButtonFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				onGetFocus(v, true);
				// In touch mode, the tap that gives the view focus is turned into a click here.
				if (v.isInTouchMode()) {
					v.performClick();
				}
			} else {
				onGetFocus(v, false);
			}
		}
	}
}
