/*
 * Declares only a setter for a MyGallery.IDoubleTapListener; implementations choose what they keep
 * and when they call it.
 */
package com.dalvato.widget;

/**
 * A view (MyGallery) that hands its multi-touch and double-tap events to the image it shows
 * (ImageViewTouch). It stands in its own file because MyGallery and ImageViewTouch each name an
 * interface of the other in their headers.
 */
public interface ITouchListener
{
	public void setDoubleTapListener(MyGallery.IDoubleTapListener doubleTapListener);
}
