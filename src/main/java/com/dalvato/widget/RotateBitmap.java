/*
 * Pairs a bitmap with a rotation; the sizes are 0 without a bitmap, and the matrix is identity
 * without a bitmap or rotation.
 */
package com.dalvato.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (a multiple of 90 degrees) it must be shown with.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap a_Bitmap, int a_Rotation) {
		mBitmap = a_Bitmap;
		// Negative values keep their sign: 450 becomes 90, and -90 stays -90.
		mRotation = a_Rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * @return true when the rotation swaps width and height (90 or 270 degrees)
	 */
	public boolean isOrientationChanged() {
		// Odd quarter turns swap the sides: 90 gives 1 and 270 gives 3, 180 gives an even 2, and
		// -90 gives -1.
		return (mRotation / 90) % 2 != 0;
	}

	/**
	 * @return the width of the bitmap once rotated, 0 without bitmap
	 */
	public int getWidth() {
		if (mBitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/**
	 * @return the height of the bitmap once rotated, 0 without bitmap
	 */
	public int getHeight() {
		if (mBitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * @return the matrix that rotates the bitmap about its centre and puts the rotated bitmap at
	 *         the origin
	 */
	public Matrix getRotateMatrix() {
		Matrix lMatrix = new Matrix();
		if (mBitmap != null && mRotation != 0) {
			// Moves the centre to the origin, rotates, then moves by half the rotated size: a
			// 200x100 bitmap at 90 degrees ends in a 100x200 box at the origin.
			lMatrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			lMatrix.postRotate(mRotation);
			lMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return lMatrix;
	}
}
