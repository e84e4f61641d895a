package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;

import java.util.Arrays;

public class ColorImageView extends ImageView {

    private static final String TAG = "ColorImageView - ";
    // Width used for PIM databases in the bar
    public static int DEFAULT_PIM_SIZE = 10;
    int mWidth;
    private ShapeDrawable[] mDrawables;
    /**
     * Holds pixels for ids 2 and 2048 and raw size units for other ids. While it is 0, new
     * segments get rounded left corners.
     */
    private double availableSize = 0; // Space currently occupied in bar
    private double totalSize; // Total size represented by the bar
    Context mContext;

    public ColorImageView(Context context) {
        super(context);
        mContext = context;
        // Default total used until setTotalSize is called.
        totalSize = 500;
        // With null arrays nothing is built, so the bar stays empty until initView is called with
        // data.
        initView(null, null, null, false);
    }

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        totalSize = 500;
        initView(null, null, null, false);
    }

    public ColorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        totalSize = 500;
        initView(null, null, null, false);
    }

    /**
     * Draws the Storage Bar.
     * 
     * @param a_dbIds Array of database IDs to be shown
     * @param a_dbSize Array of database Sizes corresponding to the IDs given
     * @param a_dbColors Array of database colors corresponding to the IDs
     *            given
     * @param a_sort whether the entries are sorted by size first
     */
    public void initView(final int[] a_dbIds, final long[] a_dbSize, final int[] a_dbColors,
            final boolean a_sort) {
        // Cleared first so onDraw draws nothing while the new bar is being built or is waiting for
        // layout.
        mDrawables = null;
        // Set the size of the individual bars according to total space
        mWidth = getWidth();

        // If this View Size is still not defined wait, and then we can update
        // this
        if (mWidth == 0) {
            // Before the first layout the view width is 0. Building then would scale every segment
            // to 0, so building is deferred until layout gives a real width.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    mWidth = getWidth();
                    drawStorageBar(a_dbIds, a_dbSize, a_dbColors, a_sort);
                    // Removed after its first call so the bar is built only once per initView
                    // call.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });
        } else {
            drawStorageBar(a_dbIds, a_dbSize, a_dbColors, a_sort);
        }

    }

    private void drawStorageBar(final int a_dbIds[], final long a_dbSize[], final int[] a_dbColors,
            final boolean a_sort) {
        // Ids and sizes must be non-null, non-empty and of equal length. Otherwise mDrawables
        // stays null and nothing is drawn. a_dbColors is indexed by the same i, so it must be at
        // least as long.
        if ((a_dbIds != null && a_dbSize != null) && (a_dbIds.length > 0 && a_dbSize.length > 0)
                && (a_dbIds.length == a_dbSize.length)) {

            // Sort the incoming a_dbSize array according to the size of the
            // incoming data
            if (a_sort) {
                sortAccordingToSize(a_dbSize, a_dbIds, a_dbColors);
            }

            mDrawables = new ShapeDrawable[a_dbIds.length];
            for (int i = 0; i < a_dbIds.length; i++) {

                if (availableSize == 0) {
                    // The eight radii are x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left. Here only the left corners are rounded.
                    mDrawables[i] = new ShapeDrawable(
                            new RoundRectShape(new float[] {
                                    4, 4, 0, 0, 0, 0, 4, 4
                            }, null, null));
                } else {
                    mDrawables[i] = new ShapeDrawable(new RectShape());
                }
                // Segments whose color entry is 0 or less get no color and no width set here.
                if (a_dbColors[i] > 0) {
                    mDrawables[i].getPaint().setColor(getResources().getColor(a_dbColors[i]));
                    mDrawables[i].setIntrinsicWidth(getDbWidth(a_dbIds[i], a_dbSize[i]));
                }
            }
        }
    }

    /**
     * Sort array containing database size in ascending order so it can be drawn
     * properly in the Storage Bar.
     * 
     * @param a_Size
     * @param a_Id
     * @param a_color
     */
    private void sortAccordingToSize(final long[] a_Size, final int[] a_Id, final int[] a_color) {

        if (AppConfig.DEBUG) {
            Log.i("CLONEPHONE_SRV", TAG + "sortSize - Before Sorting SIZE array"
                    + Arrays.toString(a_Size));
        }

        if (a_Size != null && a_Size.length > 0) {
            // Ascending exchange sort that swaps size, id and color together, so the three arrays
            // stay aligned. The caller's arrays are reordered in place. Example: sizes [5,1,3]
            // with ids [7,8,9] become [1,3,5] with ids [8,9,7].
            for (int i = 0; i < a_Size.length; i++) {
                for (int j = (i + 1); j < a_Size.length; j++) {
                    // Entries with id 2 or 2048 are not moved from their position
                    if (a_Id[i] == 2
                            || a_Id[i] == 2048) {

                        if (AppConfig.DEBUG) {
                            Log.i("CLONEPHONE_SRV", TAG + "sortSize - Contacts and Events always first");
                        }

                    } else if (a_Size[i] > a_Size[j]) {
                        // Swap size for partial data
                        long temp = a_Size[i];
                        a_Size[i] = a_Size[j];
                        a_Size[j] = temp;

                        // Swap Ids for Partial
                        temp = a_Id[i];
                        a_Id[i] = a_Id[j];
                        a_Id[j] = (int)temp;

                        // Swap color for partial
                        temp = a_color[i];
                        a_color[i] = a_color[j];
                        a_color[j] = (int)temp;

                    }

                }
            }
            if (AppConfig.DEBUG) {
                Log.i("CLONEPHONE_SRV", TAG + "sortSize - After Sorting SIZE array"
                        + Arrays.toString(a_Size));
                Log.i("CLONEPHONE_SRV", TAG + "sortSize - After Sorting ID array"
                        + Arrays.toString(a_Id));
                Log.i("CLONEPHONE_SRV", TAG + "sortSize - After Sorting COLOR array"
                        + Arrays.toString(a_color));
            }
        }
    }

    /**
     * Determines the width of the Pim database.
     * For this the size we only determine if there are any entries
     * in the database, not the actual size occupied by it.
     * 
     * @param a_Id
     * @param a_dbSize
     * @return int size of database used to draw it in Storage Bar
     */
    private int setPimDattabase(int a_Id, long a_dbSize) {

        int dbWidth = 0;

        switch (a_Id) {
            case 2:
            case 2048:
                // Check if there is any entry in the database.
                if (a_dbSize >= 1) {
                    // PIM width is constant
                    dbWidth = DEFAULT_PIM_SIZE;
                }
                break;
        }
        return dbWidth;
    }

    /**
     * Used to get required width of the specified database element depending
     * upon it total size and the total size present.
     * 
     * @param a_Id database Id of element which width is required
     * @param a_dbSize integer value of the size of the database
     * @return integer value of required width in which it needs to be drawn in
     *         the Storage Bar.
     */
    private int getDbWidth(int a_Id, long a_dbSize) {
        int dbWidth = 0;
        int width = getWidth();
        if (width == 0) {
            // Convert 40dp to pixels
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            width = displaymetrics.widthPixels - width;
        }

        switch (a_Id) {
            case 2:
            case 2048:
                // Check if there is any entry in the database.
                if (a_dbSize >= 1) {

                    // PIM width is constant
                    dbWidth = DEFAULT_PIM_SIZE;

                    // Add the PIM width to the occupied space
                    availableSize += dbWidth;
                }
                break;
            default:
                // Pixels per size unit. Example: mWidth 500 and totalSize 1000 give 0.5. Size 100
                // becomes 50 px, and size 3 becomes ceil(1.5) = 2 px, raised below to
                // DEFAULT_PIM_SIZE.
                double byteSize = mWidth / totalSize;

                // if width is less than 1 pixel set to 1 so its visible
                if ((a_dbSize * byteSize > 0) && (a_dbSize * byteSize < 1)) {
                    dbWidth = 1;
                } else {
                    dbWidth = (int)Math.ceil(a_dbSize * byteSize);
                }
                // Increment the available/occupied space by the Database size
                // taken
                availableSize += a_dbSize;

                if (dbWidth > 0 && dbWidth < DEFAULT_PIM_SIZE) {
                    dbWidth = DEFAULT_PIM_SIZE;
                }
                break;
        }
        return dbWidth;
    }

    /**
     * Set the total amount of storage available.
     * 
     * @param a_totalSize
     */
    public void setTotalSize(final long a_totalSize) {
        // Resets the occupied amount so a new bar starts counting from zero. Call it before
        // initView so the first segment again gets rounded left corners.
        totalSize = a_totalSize;
        availableSize = 0;
    }

    /**
     * Get the amount occupied/used in the Storage Bar.
     * 
     * @return size used in Storage Bar
     */
    public double getAvailableSpace() {
        return availableSize;
    }

    /**
     * Check if the total storage is already occupied.
     * 
     * @return boolean : true for available space false for occupied space.
     */
    public boolean isSpaceAvailable() {
        // True while the counted amount is below the total.
        return availableSize < totalSize ? true : false;
    }

    /**
     * Canvas on which the shapes are drawn on the defined view.
     * Here we draw the Storage Bar on this canvas in the defined method.
     * 
     * @param canvasObj
     */
    @Override
    protected void onDraw(final Canvas canvasObj) {
        super.onDraw(canvasObj);
        int x = 0;
        int y = 0;
        int mWidth = this.mWidth;
        int mHeight = getHeight();
        int paddingLeft = 0;

        if (mDrawables != null && mDrawables.length > 0) {
            for (int i = 0; i < mDrawables.length; i++) {
                ShapeDrawable dr = mDrawables[i];
                int w = dr.getIntrinsicWidth();
                // Segments are laid left to right from x = 0 at their intrinsic width and full
                // view height, with paddingLeft pixels between them (0 here).
                if ((x + w) < mWidth) {
                    dr.setBounds(x, y, x + w, y + mHeight);
                } else {
                    if (i == 0) {
                        // A segment that reaches the right edge gets rounded right corners, and
                        // all four corners are rounded when it is also the first segment. Its
                        // right edge is set to mWidth.
                        dr.setShape(new RoundRectShape(new float[] {
                                4, 4, 4, 4, 4, 4, 4, 4
                        }, null, null));
                    } else {
                        dr.setShape(new RoundRectShape(new float[] {
                                0, 0, 4, 4, 4, 4, 0, 0
                        }, null, null));
                    }
                    dr.setBounds(x, y, mWidth - x + x, y + mHeight);
                }
                dr.draw(canvasObj); // Draw on this canvas
                x += w + paddingLeft; // Next amount of space offset
            }
        }
    }
}
