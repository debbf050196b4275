/*
 * Draws a horizontal range selector with two bound thumbs, a centre thumb that drags both bounds
 * together, value labels above the thumbs and an optional sensor marker under the guide. All
 * values live in the shared Range object mRange, and onDraw turns them into pixels with
 * calculatePositionOnGuide. Touches flow from onTouchEvent to trackTouchEvent, which turns the
 * finger's x into a value with calculateBoundValueFromGuidePosition, picks a handle and hands
 * candidate bounds to validateBounds to clamp and store. postInvalidate then triggers a redraw,
 * and on ACTION_UP each registered listener gets a snapshot of the bounds. The public bound
 * setters write to mRange directly and do not pass through validateBounds.
 */
package com.galrilor.screebl.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrilor.screebl.R;
import com.galrilor.util.ColorFilterGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * getRange returns the live Range instance rather than a copy, so changes made through it show on
 * the next redraw.
 */
public class RangeBar extends View
{
    /**
     * Holds the spectrum limits, both bound values and the optional per-bound and width limits
     * that every position calculation and clamp reads.
     */
    Range mRange;
    
    /**
     * One drawable serves both the lower and the upper bound thumb; its intrinsic height also sets
     * the guide's vertical offset and the measured height.
     */
    Drawable mThumb;

    /**
     * Drawn centred on the midpoint of the selected range; touching near that midpoint drags the
     * whole range.
     */
    Drawable mRangeThumb;

    Drawable mThumbPressed;

    Drawable mThumbSelected;

    /**
     * Full-width grey background bar that spans the whole spectrum between the paddings.
     */
    PaintDrawable mGuideDrawable;

    /**
     * Its paint is overwritten on each draw with either mRangeSensorInColor or
     * mRangeSensorOutColor.
     */
    PaintDrawable mRangeDrawable;

    /**
     * Used when the sensor marker is shown and its value lies strictly between the bounds; alpha
     * 220 makes it more opaque than the 127 of the out colour.
     */
    Paint mRangeSensorInColor;
    
    Paint mRangeSensorOutColor;

    /**
     * Label paint whose text size is 10 scaled by display density, so it depends on scale being
     * set before init runs.
     */
    Paint mValueLabelColor;

    /**
     * Sensor value in the same units as the bounds; it is placed on the guide with the same
     * mapping as the thumbs.
     */
    int mSensorValue;

    boolean mDrawSensor;

    Paint mSensorPaint;

    /**
     * Computed lazily on the first draw and then reused, because it depends only on the label
     * paint.
     */
    Rect mTextBounds = null;

    /**
     * Display density, multiplying the sizes that are meant in density-independent units (label
     * text, sensor marker).
     */
    float scale = 1f;

    /**
     * Passed to ColorFilterGenerator.adjustBrightness for every drawable and paint while the view
     * is disabled.
     */
    private static final int DISABLED_BRIGHTNESS = -50;

    /**
     * Height of the guide between thumbs
     */
    public static final int GUIDE_THICKNESS = 20;

    /**
     * Which handle is currently being dragged: the lower bound, the upper bound or the whole range.
     */
    private boolean mDraggingLowerBound = false;

    /**
     * trackTouchEvent sets at most one of these three flags on ACTION_DOWN, and clearAllDrags
     * resets them on ACTION_UP or ACTION_CANCEL.
     */
    private boolean mDraggingUpperBound = false;

    private boolean mDraggingRange = false;

    /**
     * Appended to each label, so a value of 5 with units "%" shows as "5%"; an empty string shows
     * the bare number.
     */
    private String mValueUnits = "";

    /**
     * Listeners are notified only when a touch gesture ends with ACTION_UP, not on programmatic
     * setter calls.
     */
    private List<ValuesChangeListener> mValuesChangeListeners = new ArrayList<ValuesChangeListener>();

    public RangeBar(Context pContext)
    {
        super(pContext);

        // Density is read before init because init uses scale for the label text size.
        scale = pContext.getResources().getDisplayMetrics().density;

        init(pContext);
    }

    public RangeBar(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);

        scale = pContext.getResources().getDisplayMetrics().density;

        init(pContext);
    }

    public RangeBar(Context pContext, AttributeSet pAttrs, int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);

        scale = pContext.getResources().getDisplayMetrics().density;

        init(pContext);
    }

    /**
     * Loads the thumb drawables and builds the paints, giving the guide and range bars rounded
     * corners with radius 3.
     */
    private void init(Context pContext)
    {
        mRange = new Range();

        mThumb = pContext.getResources().getDrawable(R.drawable.seek_thumb_normal);

        mRangeThumb = pContext.getResources().getDrawable(R.drawable.range_thumb);

        mThumbPressed = pContext.getResources().getDrawable(R.drawable.seek_thumb_pressed);

        mThumbSelected = pContext.getResources().getDrawable(R.drawable.seek_thumb_selected);

        mGuideDrawable = new PaintDrawable();

        mGuideDrawable.setCornerRadius(3);

        mGuideDrawable.getPaint().setARGB(255, 127, 127, 127);

        mRangeDrawable = new PaintDrawable();

        mRangeDrawable.setCornerRadius(3);

        mRangeDrawable.getPaint().setARGB(127, 168, 253, 0);

        mRangeSensorInColor = new Paint();

        mRangeSensorInColor.setARGB(220, 168, 253, 0);

        mRangeSensorOutColor = new Paint();

        mRangeSensorOutColor.setARGB(127, 168, 253, 0);

        mValueLabelColor = new Paint();

        mValueLabelColor.setARGB(255, 180, 180, 180);

        mValueLabelColor.setTextSize((int) (10 * scale));

        mSensorPaint = new Paint();

        mSensorPaint.setARGB(255, 180, 180, 180);
    }

    /**
     * Called when the Android framework decides we need to paint
     */
    @Override
    protected void onDraw(Canvas pCanvas)
    {
        super.onDraw(pCanvas);

        if (mTextBounds == null)
        {
            // Measures the first character of "99" once and uses its height as labelOffset, the
            // vertical space reserved above the thumbs for value labels.
            mTextBounds = new Rect();

            mValueLabelColor.getTextBounds("99", 0, 1, mTextBounds);
        }

        int labelOffset = mTextBounds.height();

        // GUIDE
        int lGdBndsLft = getPaddingLeft();
        int lGdBndsRt = getWidth() - getPaddingRight();
        // The guide top sits a label height below the top padding, then half the thumb height
        // minus 10 (half of GUIDE_THICKNESS); with a 40-pixel thumb, a 12-pixel label and no
        // padding the top is 12 + 10 = 22.
        int lGdBndsTp = getPaddingTop() + labelOffset + (mThumb.getIntrinsicHeight() / 2 - 10);
        int lGdBndsBtm = labelOffset + lGdBndsTp + GUIDE_THICKNESS;

        mGuideDrawable.setBounds(lGdBndsLft, lGdBndsTp, lGdBndsRt, lGdBndsBtm);

        // The colour filter is set or cleared on every draw, so the colours come back when the
        // view is enabled again.
        disablePaintIfDisabled(pCanvas, mGuideDrawable.getPaint());
        
        mGuideDrawable.draw(pCanvas);

        // RANGE GUIDE
        Paint lRangePaint = mRangeSensorOutColor;

        // The comparisons are strict, so a sensor value equal to either bound counts as outside
        // and uses the out colour.
        if (mDrawSensor && mSensorValue > mRange.getLowerBoundValue() && mSensorValue < mRange.getUpperBoundValue())
        {
            lRangePaint = mRangeSensorInColor;
        }

        // Bound values become pixel offsets from the left padding, so the highlighted bar spans
        // exactly between the two thumb centres.
        int lRngBndsLft = getPaddingLeft() + getLowerBoundPos();
        int lRngBndsRt = getPaddingLeft() + getUpperBoundPos();
        int lRngBndsTp = getPaddingTop() + labelOffset + (mThumb.getIntrinsicHeight() / 2 - 10);
        int lRngBndsBtm = labelOffset + lRngBndsTp + GUIDE_THICKNESS;

        // Paint.set copies every attribute, including the colour filter, so the disabled filter
        // must be applied after the copy or it would be overwritten.
        mRangeDrawable.getPaint().set(lRangePaint);
        mRangeDrawable.setBounds(lRngBndsLft, lRngBndsTp, lRngBndsRt, lRngBndsBtm);
        disablePaintIfDisabled(pCanvas, mRangeDrawable.getPaint());
        
        mRangeDrawable.draw(pCanvas);

        // SENSOR
        if (mDrawSensor)
        {
            // The marker uses the same value-to-pixel mapping as the thumbs, so a sensor value
            // equal to a bound lines up under that thumb.
            int lSensorX = getPaddingLeft() + calculatePositionOnGuide(mSensorValue);

            // Three line segments (apex to bottom-left, bottom-left to bottom-right, bottom-right
            // back to apex) outline a triangle 12*scale wide and 8*scale tall, with its apex
            // touching the guide bottom.
            float lSensorTrng[] = new float[] { lSensorX, lGdBndsBtm, lSensorX - 6 * scale, lGdBndsBtm + 8 * scale,
                    lSensorX - 6 * scale, lGdBndsBtm + 8 * scale, lSensorX + 6 * scale, lGdBndsBtm + 8 * scale,
                    lSensorX + 6 * scale, lGdBndsBtm + 8 * scale, lSensorX, lGdBndsBtm };

            disablePaintIfDisabled(pCanvas, mSensorPaint);
            pCanvas.drawLines(lSensorTrng, mSensorPaint);
        }

        // RANGE THUMB
        int lRTBndsLft = lRngBndsLft
                + (((lRngBndsRt - lRngBndsLft) / 2) - (mRangeThumb.getIntrinsicWidth() / 2));
        int lRTBndsRt = lRngBndsLft
                + (((lRngBndsRt - lRngBndsLft) / 2) + (mRangeThumb.getIntrinsicWidth() / 2));
        int lRTBndsTp = labelOffset + getPaddingTop();
        int lRTBndsBtm = labelOffset + lRTBndsTp + mRangeThumb.getIntrinsicHeight();

        mRangeThumb.setBounds(lRTBndsLft, lRTBndsTp, lRTBndsRt, lRTBndsBtm);
        disableDrawableIfDisabled(mRangeThumb);
        
        mRangeThumb.draw(pCanvas);

        // LOWER BOUND THUMB
        int lLBBndsLft = getPaddingLeft() + getLowerBoundPos() - mThumb.getIntrinsicWidth() / 2;
        int lLBBndsRt = lLBBndsLft + mThumb.getIntrinsicWidth();
        int lLBBndsTp = labelOffset + getPaddingTop();
        int lLBBndsBtm = labelOffset + lLBBndsTp + mThumb.getIntrinsicHeight();

        mThumb.setBounds(lLBBndsLft, lLBBndsTp, lLBBndsRt, lLBBndsBtm);
        
        // The filter set here also covers the upper thumb, because both thumbs use the same mThumb
        // drawable.
        disableDrawableIfDisabled(mThumb);

        mThumb.draw(pCanvas);

        // Passes the thumb top as the label's y; drawText treats y as the baseline, so the text
        // sits just above the thumb in the labelOffset space.
        drawValueLabel(pCanvas, mRange.getLowerBoundValue(), lLBBndsLft, lLBBndsTp);

        // UPPER BOUND THUMB
        int lUBBndsLft = getPaddingLeft() + getUpperBoundPos() - mThumb.getIntrinsicWidth() / 2;
        int lUBBndsRt = lUBBndsLft + mThumb.getIntrinsicWidth();
        int lUBBndsTp = labelOffset + getPaddingTop();
        int lUBBndsBtm = labelOffset + lUBBndsTp + mThumb.getIntrinsicHeight();

        // Overwrites the bounds used for the lower thumb, so the lower thumb has to be drawn
        // before this call.
        mThumb.setBounds(lUBBndsLft, lUBBndsTp, lUBBndsRt, lUBBndsBtm);
        
        mThumb.draw(pCanvas);

        drawValueLabel(pCanvas, mRange.getUpperBoundValue(), lUBBndsLft, lUBBndsTp);
    }

    /**
     * Clears the filter when enabled, so toggling setEnabled both ways restores the normal look on
     * the next draw.
     */
    private void disableDrawableIfDisabled(Drawable pDrawable)
    {
        if (!isEnabled())
        {
            pDrawable.setColorFilter(ColorFilterGenerator.adjustBrightness(DISABLED_BRIGHTNESS));
        }
        else
        {
            pDrawable.setColorFilter(null);
        }
    }
    
    private void disablePaintIfDisabled(Canvas pCanvas, Paint paint)
    {
        if (!isEnabled())
        {
            paint.setColorFilter(ColorFilterGenerator.adjustBrightness(DISABLED_BRIGHTNESS));
        }
        else
        {
            paint.setColorFilter(null);
        }
    }

    /**
     * Centres the label over the thumb: x = thumb left + half the thumb width - text centre x.
     * With left 100, a 30-pixel thumb and a text centre of 8, the text starts at 107.
     */
    private void drawValueLabel(Canvas pCanvas, int pValue, float pLeftBnds, float pTopBnds)
    {
        Rect lTextBounds = new Rect();

        // Text bounds are measured per call because the text changes with the value and the units.
        String lStr = pValue + mValueUnits;

        mValueLabelColor.getTextBounds(lStr, 0, lStr.length(), lTextBounds);
        
        if (!isEnabled())
        {
            mValueLabelColor.setColorFilter(ColorFilterGenerator.adjustBrightness(DISABLED_BRIGHTNESS));
        }
        else
        {
            mValueLabelColor.setColorFilter(null);
        }
        
        pCanvas.drawText(lStr,
                (pLeftBnds + (mThumb.getIntrinsicWidth() / 2)) - lTextBounds.centerX(), pTopBnds,
                mValueLabelColor);
    }

    /**
     * A null listener is ignored; a listener added twice stays in the list twice and is notified
     * twice.
     */
    public void registerValuesChangeListener(ValuesChangeListener pListener)
    {
        if (pListener != null)
        {
            mValuesChangeListeners.add(pListener);
        }
    }

    public void unregisterValuesChangeListener(ValuesChangeListener pListener)
    {
        // List.remove drops only the first matching entry, so a listener added twice needs two
        // calls.
        mValuesChangeListeners.remove(pListener);
    }

    private int getLowerBoundPos()
    {
        return calculatePositionOnGuide(mRange.getLowerBoundValue());
    }

    private int getUpperBoundPos()
    {
        return calculatePositionOnGuide(mRange.getUpperBoundValue());
    }

    /**
     * Maps a value to a pixel offset from the left padding: with spectrum 0..100 and a 500-pixel
     * inner width, 25 maps to 125. If the spectrum min equals the max, the double division gives
     * NaN or infinity, which the int cast turns into 0 or an extreme int.
     */
    private int calculatePositionOnGuide(int pXPos)
    {
        // x - xmin / xmax - xmin = % along scale

        return (int) (((pXPos - mRange.getSpectrumMin()) / (double) (mRange.getSpectrumMax() - mRange
                .getSpectrumMin())) * (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /**
     * Inverse of calculatePositionOnGuide, except that it takes an absolute x that includes the
     * left padding: with no padding, a 500-pixel width and spectrum 0..100, x 125 gives 25. The
     * int cast truncates toward zero, and a touch outside the guide gives a value beyond the
     * spectrum, which validateBounds clamps later.
     */
    private int calculateBoundValueFromGuidePosition(int pPos)
    {
        int lGdBndsLft = getPaddingLeft();
        int lGdBndsRt = getWidth() - getPaddingRight();

        // x % along scale * (xmax - xmin) + xmin = value

        double lScale = (double) (pPos - lGdBndsLft) / (double) (lGdBndsRt - lGdBndsLft);
        int lRet = (int) ((mRange.getSpectrumMax() - mRange.getSpectrumMin()) * lScale) + mRange.getSpectrumMin();
        return lRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true only while enabled, which claims the rest of the gesture; a disabled bar
        // returns false and ignores touches.
        boolean result = false;

        if (isEnabled())
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    // The first tracked event chooses the handle and sets its drag flag, because
                    // that flag is only set on ACTION_DOWN.
                    trackTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    trackTouchEvent(event);
                    // Once the finger moves, the parent is asked not to intercept, so a scrolling
                    // container does not take over the drag.
                    attemptClaimDrag();
                    break;

                case MotionEvent.ACTION_UP:
                    // Applies the final finger position before the drag flags are cleared and
                    // listeners receive one event for the gesture.
                    trackTouchEvent(event);
                    clearAllDrags();
                    dispatchValuesChangedEvent();
                    setPressed(false);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Cancel skips both the final tracking and the notification, so bounds already
                    // moved during the drag stay without any listener being told.
                    clearAllDrags();
                    setPressed(false);
                    break;

                default:
                    break;
            }

            result = true;
        }
        return result;
    }

    private void dispatchValuesChangedEvent()
    {
        // Each listener receives its own new event, built from the bounds current at that moment.
        Iterator<ValuesChangeListener> lIter = mValuesChangeListeners.iterator();

        while (lIter.hasNext())
        {
            ValuesChangeListener lListener = lIter.next();

            lListener.onValuesChange(new ValuesChangeEvent(this));
        }
    }

    private void clearAllDrags()
    {
        mDraggingLowerBound = false;
        mDraggingUpperBound = false;
        mDraggingRange = false;
    }

    /**
     * Works in value units: each delta is the touch value minus a handle's current value, with the
     * range handle at the integer midpoint of the bounds. The closest handle is chosen only while
     * no drag flag is set; ties go to the lower bound first, then the range, then the upper.
     * Example: with bounds 20 and 60 and a touch at 45, the distances are 25, 15 and 5 to the
     * midpoint 40, so the range handle wins and both bounds request a shift of +5.
     */
    private void trackTouchEvent(MotionEvent pEvent)
    {
        int lLowerBoundHandleDelta, lLowerBoundHandleDistance;
        int lUpperBoundHandleDelta, lUpperBoundHandleDistance;
        // Initialised only here because the range distance is computed just inside the no-drag
        // block.
        int lRangeHandleDelta, lRangeHandleDistance = 0;

        lLowerBoundHandleDelta = calculateBoundValueFromGuidePosition((int) pEvent.getX())
                - mRange.getLowerBoundValue();
        lLowerBoundHandleDistance = Math.abs(lLowerBoundHandleDelta);

        lUpperBoundHandleDelta = calculateBoundValueFromGuidePosition((int) pEvent.getX())
                - mRange.getUpperBoundValue();
        lUpperBoundHandleDistance = Math.abs(lUpperBoundHandleDelta);

        lRangeHandleDelta = calculateBoundValueFromGuidePosition((int) pEvent.getX())
                - (mRange.getLowerBoundValue() + ((mRange.getUpperBoundValue() - mRange.getLowerBoundValue()) / 2));

        boolean lLowerBoundHandleClosest = false, lRangeHandleClosest = false, lUpperBoundHandleClosest = false;

        if (!(mDraggingLowerBound || mDraggingRange || mDraggingUpperBound))
        {
            lRangeHandleDistance = Math.abs(lRangeHandleDelta);

            if (lLowerBoundHandleDistance <= lUpperBoundHandleDistance
                    && lLowerBoundHandleDistance <= lRangeHandleDistance)
            {
                lLowerBoundHandleClosest = true;
            }
            else if (lRangeHandleDistance <= lLowerBoundHandleDistance
                    && lRangeHandleDistance <= lUpperBoundHandleDistance)
            {
                lRangeHandleClosest = true;
            }
            else if (lUpperBoundHandleDistance <= lLowerBoundHandleDistance
                    && lUpperBoundHandleDistance <= lRangeHandleDistance)
            {
                lUpperBoundHandleClosest = true;
            }
        }

        // Once a drag flag is set, later events follow that handle whatever the distances.
        if (mDraggingLowerBound || lLowerBoundHandleClosest)
        {
            if (pEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                mDraggingLowerBound = true;
            }

            // Stored lower plus delta equals the touch value, so the lower bound jumps to the
            // finger before clamping.
            validateBounds(mRange.getLowerBoundValue() + lLowerBoundHandleDelta, mRange.getUpperBoundValue(), false);
            postInvalidate();
        }
        else if (mDraggingUpperBound || lUpperBoundHandleClosest)
        {
            if (pEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                mDraggingUpperBound = true;
            }

            validateBounds(mRange.getLowerBoundValue(), mRange.getUpperBoundValue() + lUpperBoundHandleDelta, false);
            postInvalidate();
        }
        else if (mDraggingRange || lRangeHandleClosest)
        {
            if (pEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                mDraggingRange = true;
            }

            // pMaintainRange is true, so a clamp on one side shifts the other and keeps the width.
            validateBounds(mRange.getLowerBoundValue() + lRangeHandleDelta, mRange.getUpperBoundValue()
                    + lRangeHandleDelta, true);
            postInvalidate();
        }
    }

    /**
     * Clamps a requested pair of bounds and stores it. The checks run in a fixed order and each
     * may overwrite the one before, so the range-width limits, applied last, win over the spectrum
     * and per-bound limits. A limit of UNDEFINED_RANGE means that limit is unset.
     */
    private void validateBounds(int pLowerBoundValue, int pUpperBoundValue, boolean pMaintainRange)
    {
        int lLowerBoundValue = pLowerBoundValue;
        int lUpperBoundValue = pUpperBoundValue;

        // Ensure No Crossing
        if (lLowerBoundValue >= lUpperBoundValue)
        {
            if (mRange.getLowerBoundValue() != lLowerBoundValue)
            {
                lLowerBoundValue = lUpperBoundValue - 1;
            }
            else if (lUpperBoundValue != mRange.getUpperBoundValue())
            {
                lUpperBoundValue = lLowerBoundValue + 1;
            }
        }

        // Ensure within spectrum
        if (lLowerBoundValue < mRange.getSpectrumMin())
        {
            lLowerBoundValue = mRange.getSpectrumMin();

            if (pMaintainRange)
            {
                lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
            }
        }
        if (lUpperBoundValue > mRange.getSpectrumMax())
        {
            lUpperBoundValue = mRange.getSpectrumMax();

            if (pMaintainRange)
            {
                lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
            }
        }

        // Ensure lower bound range
        if (mRange.getLowerBoundMin() != Range.UNDEFINED_RANGE && lLowerBoundValue < mRange.getLowerBoundMin())
        {
            lLowerBoundValue = mRange.getLowerBoundMin();

            if (pMaintainRange)
            {
                lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
            }
        }
        if (mRange.getLowerBoundMax() != Range.UNDEFINED_RANGE && lLowerBoundValue > mRange.getLowerBoundMax())
        {
            lLowerBoundValue = mRange.getLowerBoundMax();

            if (pMaintainRange)
            {
                lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
            }
        }

        // Ensure upper bound range
        if (mRange.getUpperBoundMin() != Range.UNDEFINED_RANGE && lUpperBoundValue < mRange.getUpperBoundMin())
        {
            lUpperBoundValue = mRange.getUpperBoundMin();

            if (pMaintainRange)
            {
                lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
            }
        }
        if (mRange.getUpperBoundMax() != Range.UNDEFINED_RANGE && lUpperBoundValue > mRange.getUpperBoundMax())
        {
            lUpperBoundValue = mRange.getUpperBoundMax();

            if (pMaintainRange)
            {
                lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
            }
        }

        // Ensure Range Max
        if (mRange.getRangeMax() != Range.UNDEFINED_RANGE
                && Math.abs(lUpperBoundValue - lLowerBoundValue) > mRange.getRangeMax())
        {
            if (mRange.getLowerBoundValue() != lLowerBoundValue)
            {
                lLowerBoundValue = lUpperBoundValue - mRange.getRangeMax();
            }
            else if (lUpperBoundValue != mRange.getUpperBoundValue())
            {
                lUpperBoundValue = lLowerBoundValue + mRange.getRangeMax();
            }
        }

        // Ensure Range Min
        if (mRange.getRangeMin() != Range.UNDEFINED_RANGE
                && Math.abs(lUpperBoundValue - lLowerBoundValue) < mRange.getRangeMin())
        {
            if (mRange.getLowerBoundValue() != lLowerBoundValue)
            {
                lLowerBoundValue = lUpperBoundValue - mRange.getRangeMin();
            }
            else if (lUpperBoundValue != mRange.getUpperBoundValue())
            {
                lUpperBoundValue = lLowerBoundValue + mRange.getRangeMin();
            }
        }

        // Stores the result without invalidating; every caller in trackTouchEvent posts the
        // invalidate itself.
        mRange.setLowerBoundValue(lLowerBoundValue);
        mRange.setUpperBoundValue(lUpperBoundValue);
    }

    /**
     * getParent can be null when the view is detached, so the request is skipped then.
     */
    private void attemptClaimDrag()
    {
        if (getParent() != null)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
    {
        // The height reserves the thumb, both paddings and twice the label text size; the width is
        // whatever size the spec carries, whatever its mode.
        int lValueLabelHeight = (int) mValueLabelColor.getTextSize();

        int w, h;

        w = measureWidth(pWidthMeasureSpec);
        h = mThumb.getIntrinsicHeight() + getPaddingBottom() + getPaddingTop() + (lValueLabelHeight * 2);

        setMeasuredDimension(w, h);
    }

    /**
     * Determines the width of this view
     * 
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec)
    {
        int result = 0;

        int specSize = MeasureSpec.getSize(measureSpec);

        result = specSize;

        return result;
    }

    /**
     * Holds a copy of the bounds taken at construction, so later changes to the bar do not show in
     * an event already delivered.
     */
    public static class ValuesChangeEvent
    {
        public int mUpperBoundValue;

        public int mLowerBoundValue;

        public ValuesChangeEvent(RangeBar pRangeBar)
        {
            mLowerBoundValue = pRangeBar.getLowerBoundValue();
            mUpperBoundValue = pRangeBar.getUpperBoundValue();
        }
    }

    /**
     * Listeners extend this class and implement onValuesChange, which runs on the thread that
     * handled the touch.
     */
    public abstract static class ValuesChangeListener
    {
        public abstract void onValuesChange(ValuesChangeEvent pEvent);
    }

    public Drawable getThumb()
    {
        return mThumb;
    }

    /**
     * Does not invalidate or re-measure; the new drawable is used on the next draw and measure.
     */
    public void setThumb(Drawable pThumb)
    {
        mThumb = pThumb;
    }

    public int getSpectrumMin()
    {
        return mRange.getSpectrumMin();
    }

    public void setSpectrumMin(int pSpectrumMin)
    {
        // Writes straight to mRange without calling validateBounds, so existing bound values are
        // not clamped to the new spectrum.
        mRange.setSpectrumMin(pSpectrumMin);

        postInvalidate();
    }

    public int getSpectrumMax()
    {
        return mRange.getSpectrumMax();
    }

    public void setSpectrumMax(int pSpectrumMax)
    {
        mRange.setSpectrumMax(pSpectrumMax);

        postInvalidate();
    }

    public int getLowerBoundValue()
    {
        return mRange.getLowerBoundValue();
    }

    public void setLowerBoundValue(int pLowerBoundValue)
    {
        // Like every bound and limit setter here, this stores the value as given, without the
        // crossing or limit checks that a drag applies.
        mRange.setLowerBoundValue(pLowerBoundValue);
        postInvalidate();
    }

    public int getLowerBoundMax()
    {
        return mRange.getLowerBoundMax();
    }

    public void setLowerBoundMax(int pLowerBoundMax)
    {
        mRange.setLowerBoundMax(pLowerBoundMax);
        postInvalidate();
    }

    public int getLowerBoundMin()
    {
        return mRange.getLowerBoundMin();
    }

    public void setLowerBoundMin(int pLowerBoundMin)
    {
        mRange.setLowerBoundMin(pLowerBoundMin);
        postInvalidate();
    }

    public int getUpperBoundValue()
    {
        return mRange.getUpperBoundValue();
    }

    public void setUpperBoundValue(int pUpperBoundValue)
    {
        mRange.setUpperBoundValue(pUpperBoundValue);
        postInvalidate();
    }

    public int getUpperBoundMax()
    {
        return mRange.getUpperBoundMax();
    }

    public void setUpperBoundMax(int pUpperBoundMax)
    {
        mRange.setUpperBoundMax(pUpperBoundMax);
        postInvalidate();
    }

    public int getUpperBoundMin()
    {
        return mRange.getUpperBoundMin();
    }

    public void setUpperBoundMin(int pUpperBoundMin)
    {
        mRange.setUpperBoundMin(pUpperBoundMin);
        postInvalidate();
    }

    public int getRangeMin()
    {
        return mRange.getRangeMin();
    }

    public void setRangeMin(int pRangeMin)
    {
        mRange.setRangeMin(pRangeMin);
        postInvalidate();
    }

    public int getRangeMax()
    {
        return mRange.getRangeMax();
    }

    public void setRangeMax(int pRangeMax)
    {
        mRange.setRangeMax(pRangeMax);
        postInvalidate();
    }

    public String getValueUnits()
    {
        return mValueUnits;
    }

    /**
     * Does not invalidate, so the new units appear on the next redraw.
     */
    public void setValueUnits(String pValueUnits)
    {
        this.mValueUnits = pValueUnits;
    }

    public int getSensorValue()
    {
        return mSensorValue;
    }

    public void setSensorValue(int pSensorValue)
    {
        // Only shows while mDrawSensor is true, but the value is kept either way.
        mSensorValue = pSensorValue;

        postInvalidate();
    }

    public boolean isDrawSensor()
    {
        return mDrawSensor;
    }

    public void setDrawSensor(boolean pDrawSensor)
    {
        mDrawSensor = pDrawSensor;

        postInvalidate();
    }

    public Range getRange()
    {
        return mRange;
    }

    public void setRange(Range pRange)
    {
        // Replaces the shared Range object; drag flags and listeners are kept, and all later
        // mapping and clamping use the new instance.
        mRange = pRange;

        postInvalidate();
    }
}
