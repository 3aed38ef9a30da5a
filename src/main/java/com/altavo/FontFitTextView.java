package com.altavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Resize font to fit within specified textview bounds
 *
 */
public class FontFitTextView extends AppCompatTextView {

    /**
     * Contract used by binarySearchSize: a negative result means the size fits and a positive one
     * means it does not.
     */
    private interface FitTester {
        /**
         * Test if specified text fits within fit rectangle
         * @param maxSize text size
         * @param fitRect fit rectangle
         * @return -1 if can be fit or 1 if can't be fit
         */
        int measureFit(int maxSize, RectF fitRect);
    }

    /** in pixels*/
    private int availableWidth;
    /** minimum TextSize after shrink*/
    private float minTextSize = 20.0F;
    /**	cache for TextSize (sizeForWidth(...)), cached values will be used until
     * 	text or view bounds are changing                	*/
    private SparseIntArray sizeCache;
    /**rectangle for shrink, bounds of view*/
    private RectF fitRect;
    /** text bounds */
    private RectF textBounds = new RectF();
    /** maximum number of lines, -1 for no limit*/
    private int maxLines;
    /** whether fitted sizes are cached by text length*/
    private boolean cacheEnabled = false;
    /** whether the gap between font bottom and descent is added to the fit height*/
    private boolean addDescent = false;
    /**	multiplier for line spacing*/
    private float spacingMult = 1.0F;
    /**	line spacing*/
    private float spacingAdd = 0.0F;

    private Paint.FontMetrics fontMetrics = null;
    private int sizeReduce = 0;

    /**
     * Separate copy of the view's paint, so trial sizes never change the size actually drawn.
     */
    private TextPaint sizingPaint = null;

    private float maxTextSize = 0;
    private boolean initialized = false;
    /**
     * Last size applied in pixels, after sizeReduce is subtracted; returned by getSz().
     */
    private int size = 0;

    /**
     * Single line: height is font spacing and width is measured text. Multi-line: the text is
     * wrapped to availableWidth, and the widest line and the layout height are measured.
     */
    private final FontFitTextView.FitTester sizeTester = new FontFitTextView.FitTester() {
        @Override
        public int measureFit(int maxSize, RectF fitRect) {

            sizingPaint.setTextSize(maxSize);
            String text = getText().toString();
            if(getMaxLines() == 1){
                textBounds.bottom = sizingPaint.getFontSpacing();
                textBounds.right = sizingPaint.measureText(text);
            }else{
                StaticLayout layout = new StaticLayout(text, sizingPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true);

                // -1 means no line limit; more wrapped lines than allowed never fits, whatever the
                // height.
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines())
                    return 1;

                textBounds.bottom = layout.getHeight();
                int maxWidth = -1;
                for(int i =0; i<layout.getLineCount();i++){
                    if(maxWidth < layout.getLineWidth(i))
                        maxWidth = (int)layout.getLineWidth(i);
                }

                textBounds.right = maxWidth;
            }
            // fitRect has left and top at 0, so both rectangles must start at the origin for
            // contains() to compare only size.
            textBounds.offsetTo(0, 0);

            // Only -1 or 1 is returned, so the equal branch in binarySearchSize is never taken
            // with this tester.
            if (fitRect.contains(textBounds))
                return -1;
            else
                return 1;
        }
    };

    public FontFitTextView(Context context) {
        super(context);
        initialize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Get highest TextSize while text bounds <= fitRect bounds
     * @param lowerSize minimum TextSize after shrink
     * @param upperSize initial TextSize
     * @param sizeTester FitTester
     * @param fitRect fit rectangle (bounds of view)
     * @return fitted text size, taken from the cache when enabled
     */
    private int getFittedSize(int lowerSize, int upperSize, final FontFitTextView.FitTester sizeTester, RectF fitRect) {
        if (!cacheEnabled) {
            return binarySearchSize(lowerSize, upperSize, sizeTester, fitRect);
        }

        String text = getText().toString();
        // The cache is keyed by text length only, so different texts of equal length share one
        // fitted size until the cache is cleared.
        int key = text == null ? 0 : text.length();
        int size = sizeCache.get(key);
        // SparseIntArray returns 0 for a missing key, so a stored size of 0 is searched again
        // every time.
        if (size != 0) {
            return size;
        }
        size = binarySearchSize(lowerSize, upperSize, sizeTester, fitRect);
        sizeCache.put(key, size);

        return size;
    }

    private void refitText() {
        this.refitText(getText().toString(), true);
    }
    private void refitTextWithDescent(boolean checkDescent) {
        this.refitText(getText().toString(), checkDescent);
    }
    private void refitString(String source) {
        this.refitText(source, true);
    }

    /**
     * Recalculates the text size that fits the view bounds
     * @param text current text
     * @param checkDescent whether the descent gap may be added to the fit height
     */
    private void refitText(String text, boolean checkDescent) {
        // Overrides can run from the TextView constructor before initialize() has created fitRect
        // and the paints; fitting is skipped until then.
        if (!initialized)
            return;
        int start = (int) minTextSize;
        // Compound padding includes any drawables, so the fit area is what is left for the text
        // itself.
        int height = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

        availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // Before the first layout, the measured sizes are 0, so no size is applied and only a
        // redraw is requested.
        if (height > 0 && availableWidth > 0) {

            fitRect.right = availableWidth;
            fitRect.bottom = height;

            if(addDescent) {
                fontMetrics = getPaint().getFontMetrics();
                float s = (fontMetrics.bottom - fontMetrics.descent - 5);
                if (s < 0 || !checkDescent) {
                    s = 0;
                }

                fitRect.bottom += s;
            }


            /** Get the finely calculated max possible textSize, that will fit in the text-area*/
            size =  getFittedSize(start, (int) maxTextSize, sizeTester, fitRect);
            // The reduction is applied after caching, so the cache always holds unreduced sizes.
            size -=	sizeReduce;

            // super is called to bypass this class's setTextSize, which would overwrite
            // maxTextSize and clear the cache.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        super.invalidate();
        super.postInvalidate();
    }

    /**
     * Binary search for the largest size that fits
     * @param start minimum TextSize after shrink
     * @param end initial TextSize
     * @param tester FitTester
     * @param fitRect rectangle (bounds of view)
     * @return found text size
     */
    private static int binarySearchSize(int start, int end, final FontFitTextView.FitTester tester, RectF fitRect) {
        // Searches sizes from start to end - 1; e.g. start 20, end 40 first probes (20 + 39) >>> 1
        // = 29. If end <= start, start is returned untested.
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midValCmp = tester.measureFit(mid, fitRect);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    /**
     * Initialize textPaint with defaults
     */
    public void initialize() {

        if(sizingPaint == null){
            sizingPaint = new TextPaint(getPaint());
        }

        fontMetrics = new TextPaint(getPaint()).getFontMetrics();


        // Until setTextSize has run, the current text size becomes the upper bound of the search.
        if (maxTextSize == 0)
            maxTextSize = getTextSize();

        fitRect = new RectF();

        sizeCache = new SparseIntArray();

        // 0 is treated as unset and stored as -1, the "no limit" value the tester checks.
        if (maxLines == 0)
            maxLines = -1;

        initialized = true;
    }

    /**
     * Returns this class's own count, not TextView's, so -1 can mean unlimited.
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    public int getSz() {
        return size;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Cached sizes are valid for one view size only.
        sizeCache.clear();

        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            refitTextWithDescent(false);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {

        super.onTextChanged(text, start, before, after);
        refitText();
    }

    /**
     * Descent adjustment stays disabled; the argument is ignored
     * @param addDescent ignored
     */
    public void setAddDescentEnabled(boolean addDescent) {
        this.addDescent = false;
    }

    /**
     * Enables/Disables cache of fitted text sizes
     * @param enabled whether the cache is used
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMult = mult;
        spacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        refitText();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        refitText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        refitText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine)
            maxLines = 1;
        else
            maxLines = -1;
        refitText();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        refitText();
    }
    /**
     * Takes effect only at the next refit; no refit is triggered here.
     */
    public void setSizeReduce(int minTextSize) {
        this.sizeReduce = minTextSize;
    }

    @Override
    public void setText(final CharSequence text, TextView.BufferType type) {
        // Identical text skips the refit; before initialization the text is always passed on.
        if (initialized && text != null && text.equals(getText()))
            return;
        super.setText(text, type);
        refitString(text == null ? "" : text.toString());
    }


    @Override
    public void setTextSize(float size) {
        // The value is used as pixels with no unit conversion.
        maxTextSize = size;
        sizeCache.clear();
        refitString(getText().toString());
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        // Without a context, the system display metrics are used for the conversion.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        // E.g. unit sp, size 20 and scaledDensity 2 give an upper bound of 40 px.
        maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());

        sizeCache.clear();
        refitString(getText().toString());
    }

}
