/*
 * Holds the integer settings of a range: a spectrum that defaults to 0 to 100, a range minimum and
 * maximum, and lower and upper bound values that each carry their own minimum and maximum. Limits
 * left unset hold UNDEFINED_RANGE. Every getter and setter reads or writes one field as given,
 * with no checks between fields.
 */
package com.galrilor.screebl.prefs;

public class Range
{
    /**
     * Sentinel for a limit that has not been set; it cannot be told apart from a real limit of -1.
     */
    public static final int UNDEFINED_RANGE = -1;
    
    protected int mSpectrumMin = 0;
    protected int mSpectrumMax = 100;
    protected int mRangeMin = UNDEFINED_RANGE;
    protected int mRangeMax = UNDEFINED_RANGE;
    /**
     * Not initialised, so it is 0 after the no-argument constructor, as is mUpperBoundValue.
     */
    protected int mLowerBoundValue;
    protected int mLowerBoundMax = UNDEFINED_RANGE;
    protected int mLowerBoundMin = UNDEFINED_RANGE;
    protected int mUpperBoundValue;
    protected int mUpperBoundMax = UNDEFINED_RANGE;
    protected int mUpperBoundMin = UNDEFINED_RANGE;

    /**
     * Leaves the defaults: spectrum 0 to 100, the six limits at -1 and both bound values at 0.
     */
    public Range()
    {
    }
    
    /**
     * Takes each bound's minimum before its maximum, the reverse of the field declaration order,
     * so callers pass (..., lowerValue, lowerMin, lowerMax, upperValue, upperMin, upperMax).
     */
    public Range( int pSpectrumMin, int pSpectrumMax
            , int pRangeMin, int pRangeMax
            , int pLowerBoundValue
            , int pLowerBoundMin, int pLowerBoundMax
            , int pUpperBoundValue
            , int pUpperBoundMin, int pUpperBoundMax )
    {
        mSpectrumMin = pSpectrumMin;
        mSpectrumMax = pSpectrumMax;
        mRangeMin = pRangeMin;
        mRangeMax = pRangeMax;
        mLowerBoundValue = pLowerBoundValue;
        mLowerBoundMin = pLowerBoundMin;
        mLowerBoundMax = pLowerBoundMax;
        mUpperBoundValue = pUpperBoundValue;
        mUpperBoundMin = pUpperBoundMin;
        mUpperBoundMax = pUpperBoundMax;
    }

    public int getSpectrumMin()
    {
        return mSpectrumMin;
    }

    public void setSpectrumMin( int pSpectrumMin )
    {
        mSpectrumMin = pSpectrumMin;
    }

    public int getSpectrumMax()
    {
        return mSpectrumMax;
    }

    public void setSpectrumMax( int pSpectrumMax )
    {
        mSpectrumMax = pSpectrumMax;
    }

    public int getRangeMin()
    {
        return mRangeMin;
    }

    public void setRangeMin( int pRangeMin )
    {
        mRangeMin = pRangeMin;
    }

    public int getRangeMax()
    {
        return mRangeMax;
    }

    public void setRangeMax( int pRangeMax )
    {
        mRangeMax = pRangeMax;
    }

    public int getLowerBoundValue()
    {
        return mLowerBoundValue;
    }

    public void setLowerBoundValue( int pLowerBoundValue )
    {
        mLowerBoundValue = pLowerBoundValue;
    }

    public int getLowerBoundMax()
    {
        return mLowerBoundMax;
    }

    public void setLowerBoundMax( int pLowerBoundMax )
    {
        mLowerBoundMax = pLowerBoundMax;
    }

    public int getLowerBoundMin()
    {
        return mLowerBoundMin;
    }

    public void setLowerBoundMin( int pLowerBoundMin )
    {
        mLowerBoundMin = pLowerBoundMin;
    }

    public int getUpperBoundValue()
    {
        return mUpperBoundValue;
    }

    public void setUpperBoundValue( int pUpperBoundValue )
    {
        mUpperBoundValue = pUpperBoundValue;
    }

    public int getUpperBoundMax()
    {
        return mUpperBoundMax;
    }

    public void setUpperBoundMax( int pUpperBoundMax )
    {
        mUpperBoundMax = pUpperBoundMax;
    }

    public int getUpperBoundMin()
    {
        return mUpperBoundMin;
    }

    public void setUpperBoundMin( int pUpperBoundMin )
    {
        mUpperBoundMin = pUpperBoundMin;
    }
}
