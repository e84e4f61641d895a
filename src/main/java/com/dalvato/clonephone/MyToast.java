/*
 * Shows app messages as a long toast at the bottom of the screen, using an inflated custom layout
 * whose text view is set in the app's bold font. The constructor stores the context and runs init
 * to build that view. Each setText overload writes into the text view and then attaches the layout
 * as the toast's view.
 */
package com.dalvato.clonephone;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppResProxy;

import uk.co.ee.clonephone.R;

public class MyToast extends Toast {

    private static final String TAG = MyToast.class.getSimpleName() + " - ";
    private TextView mToastText;
    private View mToastView;
    private Context mContext;

    public MyToast(Context a_Context) {
        super(a_Context);
        // mContext must be assigned before init, which reads it to get the inflater and the
        // resources.
        mContext = a_Context;
        init();
    }

    public void init() {
        LayoutInflater m_inflaterInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, this view becomes the toast's content only when a setText
        // overload calls setView, so one of them must run before show.
        mToastView = m_inflaterInflater.inflate(R.layout.toast, null);

        mToastText = (TextView) mToastView.findViewById(R.id.toast_text);
        setDuration(Toast.LENGTH_LONG);

        this.setToastGravity(Gravity.BOTTOM, 0, 0);
        // A font lookup failure is only logged, and the toast text keeps its default typeface.
        try {
            this.initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }
    }

    /**
     * Set the text of the Toast.
     * 
     * @param a_ResId
     *            toast text resource id
     * @see Toast#setText(int resId)
     */
    public void setText(int a_ResId) {
        mToastText.setText(a_ResId);
        setView(mToastView);
    }

    @Override
    public void setText(CharSequence text) {
        mToastText.setText(text);
        setView(mToastView);
    }

    /**
     * Define how the text will be on the screen
     * 
     * @param gravity
     * @param xOffset
     * @param yOffset
     */
    public void setToastGravity(int gravity, int xOffset, int yOffset) {
        setGravity(gravity, xOffset, yOffset);
    }

    private void initFonts() {
        Typeface font;
        font = AppResProxy.getFont(mContext, mContext.getResources().getString(R.string.font_ee_nobblee_bold));
        TextView aToastText = (TextView) mToastView.findViewById(R.id.toast_text);
        aToastText.setTypeface(font);
    }
}
