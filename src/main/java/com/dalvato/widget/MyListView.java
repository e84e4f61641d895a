/*
 * Reports each completed draw pass of the list to an optional listener.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells its listener each time it has finished drawing its rows, so that the
 * details of the rows shown can be loaded once a scroll is over.
 */
public class MyListView extends ListView {

	/**
	 * Told after each drawing of the list.
	 */
	public interface Listener {
		void onFinishDrawing();
	}

	private Listener mListener;

	public MyListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public void setListener(Listener a_Listener) {
		mListener = a_Listener;
	}

	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		super.dispatchDraw(a_Canvas);
		// Runs after super.dispatchDraw, so the rows of this pass are already drawn; it fires on
		// every frame the list draws, each frame of a fling included.
		if (mListener != null) {
			mListener.onFinishDrawing();
		}
	}
}
