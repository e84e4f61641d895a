/*
 * Pager that measures each child to its own size, lays the children side by side, and shows one of
 * them through the scroll offset. Touches pass to the children until a horizontal move exceeds the
 * touch slop; onTouchEvent then scrolls with the finger and, on release, snaps by fling speed or
 * to the nearest screen through the Scroller. computeScroll steps that animation each frame and
 * reports endScroll when it stops. mCurrentScreen is the index that snapping, direct jumps and
 * saved state all set.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and shows one of them at a time. A
 * horizontal drag moves to the next or previous screen: the notifier is told when the drag starts
 * and, with the screen landed on, when the scroll ends.
 */
public class HorizontalViewSwitcher extends ViewGroup {

	/** A fling faster than this (pixels a second) moves one screen whatever the distance */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	/**
	 * Pixels the finger must travel horizontally from the down point before a drag starts.
	 */
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private ScrollNotifier mScrollNotifier;
	private int mCurrentScreen;
	private float mLastMotionX;
	private float mDownX;
	private boolean mDragging;
	private boolean mLocked;
	/** True from the start of a drag or a snap until the scroller stops */
	private boolean mScrolling;

	/**
	 * Told when the user starts moving between screens and on which screen the move ends.
	 */
	public interface ScrollNotifier {
		void startScroll(int a_Pos);

		void endScroll(int a_Pos);
	}

	public HorizontalViewSwitcher(Context a_Context) {
		super(a_Context);
		mScroller = new Scroller(a_Context);
		mTouchSlop = ViewConfiguration.get(a_Context).getScaledTouchSlop();
	}

	public void setScrollNotifier(ScrollNotifier a_ScrollNotifier) {
		mScrollNotifier = a_ScrollNotifier;
	}

	/**
	 * Removes every screen and goes back to the first position.
	 */
	public void clear() {
		mScroller.forceFinished(true);
		removeAllViews();
		mCurrentScreen = 0;
		scrollTo(0, 0);
	}

	/**
	 * Shows the given screen at once, without telling the notifier.
	 */
	public void showCurrentScreen(int a_Index) {
		// Also ignores -1, which setCurrentView passes for a view that is not a child.
		if (a_Index < 0 || a_Index >= getChildCount()) {
			return;
		}
		mScroller.forceFinished(true);
		mScrolling = false;
		mCurrentScreen = a_Index;
		// Before the first layout the width is 0, so this scrolls to 0; a later onLayout with
		// changed bounds moves to the kept index.
		scrollTo(a_Index * getWidth(), 0);
		invalidate();
	}

	/**
	 * Shows the screen holding the given view.
	 */
	public void setCurrentView(View a_View) {
		showCurrentScreen(indexOfChild(a_View));
	}

	/**
	 * While locked, drags no longer move between screens.
	 */
	public void lockScreen(boolean a_Lock) {
		mLocked = a_Lock;
	}

	@Override
	protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
		super.onMeasure(a_WidthMeasureSpec, a_HeightMeasureSpec);
		// Each child is forced to exactly the switcher's measured size, so one child fills one
		// screen.
		int lWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int lHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(lWidth, lHeight);
		}
	}

	@Override
	protected void onLayout(boolean a_Changed, int a_Left, int a_Top, int a_Right, int a_Bottom) {
		int lWidth = a_Right - a_Left;
		int lHeight = a_Bottom - a_Top;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans from i to i+1 widths: with a width of 480, child 2 lies from 960 to
			// 1440.
			getChildAt(i).layout(i * lWidth, 0, (i + 1) * lWidth, lHeight);
		}
		// Re-aligns after a size change, such as a rotation, unless a snap is still running.
		if (a_Changed && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * lWidth, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent a_Event) {
		if (mLocked || getChildCount() < 2) {
			return false;
		}
		switch (a_Event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = a_Event.getX();
			mLastMotionX = mDownX;
			// A down while a snap is running is intercepted at once, so the finger catches the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(a_Event.getX() - mDownX) > mTouchSlop) {
				startDrag(a_Event.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		// Returning true hands this event and the later ones to onTouchEvent instead of the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event) {
		if (mLocked || getChildCount() < 2) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(a_Event);

		switch (a_Event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = a_Event.getX();
			mLastMotionX = mDownX;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(a_Event.getX() - mDownX) > mTouchSlop) {
				startDrag(a_Event.getX());
			}
			if (mDragging) {
				// A finger moving left by 30 pixels gives +30, which moves the view toward the
				// next screen.
				int lDelta = (int) (mLastMotionX - a_Event.getX());
				mLastMotionX = a_Event.getX();
				int lMax = (getChildCount() - 1) * getWidth();
				// Clamped to the first and last screens: three children of width 480 allow offsets
				// from 0 to 960.
				int lX = Math.max(0, Math.min(lMax, getScrollX() + lDelta));
				scrollTo(lX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Units of 1000 give pixels per second, the unit of SNAP_VELOCITY.
				mVelocityTracker.computeCurrentVelocity(1000);
				int lVelocity = (int) mVelocityTracker.getXVelocity();
				int lScreen;
				// A fast fling to the right goes back one screen and one to the left goes forward
				// one, each only if such a screen exists.
				if (lVelocity > SNAP_VELOCITY && mCurrentScreen > 0) {
					lScreen = mCurrentScreen - 1;
				} else if (lVelocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					lScreen = mCurrentScreen + 1;
				} else {
					// Nearest screen by rounding: a scroll of 700 with a width of 480 gives (700 +
					// 240) / 480 = 1; the max guards against a zero width.
					lScreen = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
				}
				snapToScreen(lScreen);
			}
			releaseDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled drag returns to the screen it started from.
				snapToScreen(mCurrentScreen);
			}
			releaseDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void startDrag(float a_X) {
		mDragging = true;
		mLastMotionX = a_X;
		// Stops a running snap so the drag continues from where the page is.
		mScroller.forceFinished(true);
		// startScroll is sent once per movement: a drag that catches a running snap sends none,
		// and endScroll comes only after the final snap.
		if (!mScrolling) {
			mScrolling = true;
			if (mScrollNotifier != null) {
				mScrollNotifier.startScroll(mCurrentScreen);
			}
		}
	}

	private void releaseDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			// A recycled tracker must not be used again, hence the null, so the next touch obtains
			// a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToScreen(int a_Screen) {
		mCurrentScreen = Math.max(0, Math.min(getChildCount() - 1, a_Screen));
		int lDelta = mCurrentScreen * getWidth() - getScrollX();
		// The duration is half a millisecond per pixel plus 100: a full screen of 480 pixels takes
		// 340 ms.
		mScroller.startScroll(getScrollX(), 0, lDelta, 0, Math.abs(lDelta) / 2 + 100);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, this applies its position and asks for another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mScrolling && !mDragging) {
			mScrolling = false;
			if (mScrollNotifier != null) {
				mScrollNotifier.endScroll(mCurrentScreen);
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState lState = new SavedState(super.onSaveInstanceState());
		lState.mCurrentScreen = mCurrentScreen;
		return lState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable a_State) {
		if (!(a_State instanceof SavedState)) {
			super.onRestoreInstanceState(a_State);
			return;
		}
		SavedState lState = (SavedState) a_State;
		super.onRestoreInstanceState(lState.getSuperState());
		mCurrentScreen = lState.mCurrentScreen;
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	/**
	 * The screen shown, kept across a re-creation of the activity.
	 */
	static class SavedState extends BaseSavedState {
		int mCurrentScreen;

		SavedState(Parcelable a_SuperState) {
			super(a_SuperState);
		}

		private SavedState(Parcel a_In) {
			super(a_In);
			// Must read in the order writeToParcel writes: the super state first, then the index.
			mCurrentScreen = a_In.readInt();
		}

		@Override
		public void writeToParcel(Parcel a_Out, int a_Flags) {
			super.writeToParcel(a_Out, a_Flags);
			a_Out.writeInt(mCurrentScreen);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel a_In) {
				return new SavedState(a_In);
			}

			public SavedState[] newArray(int a_Size) {
				return new SavedState[a_Size];
			}
		};
	}
}
