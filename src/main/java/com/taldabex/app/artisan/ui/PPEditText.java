/*
 * Notifies one listener when typing in the field is over, by watching four separate signals. These
 * are the end of an input-method composition reported through a wrapped InputConnection, the done,
 * next and go editor actions, a back key release while focused, and focus loss. The signals are
 * independent, so one edit can fire the callback more than once, for example done followed by
 * focus loss. The listener should therefore cope with repeated calls.
 */
package com.taldabex.app.artisan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * 输入结束时回调的EditText
 * 
 * finishComposing() is called when editing ends: the input method finishes a composition that
 * was going on, the done/next/go action is pressed, the keyboard is closed with back, or the
 * field loses focus.
 */
public class PPEditText extends EditText {

	public interface OnFinishComposingListener {
		void finishComposing();
	}

	private OnFinishComposingListener mOnFinishComposingListener;

	public PPEditText(Context context) {
		super(context);
	}

	public PPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PPEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFinishComposingListener(OnFinishComposingListener listener) {
		mOnFinishComposingListener = listener;
	}

	private void notifyFinishComposing() {
		if (mOnFinishComposingListener != null) {
			mOnFinishComposingListener.finishComposing();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The superclass may return null when the view takes no text input; then there is nothing
		// to wrap.
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}
		// With mutable set to true, the wrapper passes every call through to the real connection;
		// only finishComposingText is watched.
		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean finishComposingText() {
				// Only the end of a real composition counts; IMEs also call this with nothing
				// composed.
				boolean composing = getText() != null
						&& BaseInputConnection.getComposingSpanStart(getText()) >= 0;
				// The composing state is read before this call because finishing the composition
				// removes the composing span, after which it could no longer be seen.
				boolean result = super.finishComposingText();
				if (composing) {
					notifyFinishComposing();
				}
				return result;
			}
		};
	}

	@Override
	public void onEditorAction(int actionCode) {
		// The superclass handles the action first, for example moving focus on next, before the
		// listener runs.
		super.onEditorAction(actionCode);
		if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_NEXT
				|| actionCode == EditorInfo.IME_ACTION_GO) {
			notifyFinishComposing();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release counts, so one back press notifies once; hasFocus() limits it to
		// the field being edited.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
			notifyFinishComposing();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			notifyFinishComposing();
		}
	}
}
