package com.galrilor.screebl.locale.bundle;

import android.content.Intent;
import android.os.Bundle;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * The Class BundleScrubber.
 */
public final class BundleScrubber
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Scrub.
     * 
     * @param intentIn the intent in
     * @return true, if scrubbed
     */
    public static boolean scrub( final Intent intentIn )
    {
        // A null intent is passed on as a null bundle, so it reports false and nothing is cleared.
        return scrub( null == intentIn ? null : intentIn.getExtras() );
    } // scrub
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Scrub.
     * 
     * @param bundleIn the bundle in
     * @return true, if scrubbed
     */
    public static boolean scrub( final Bundle bundleIn )
    {
        // Stays false when the bundle is null or reads without error.
        boolean lRet = false;
        try
        {
            if ( null != bundleIn )
            {
                // Forces the bundle to unparcel; unreadable contents throw here.
                bundleIn.containsKey( null );
            }
        } // try
        catch ( final Exception e )
        {
            // If reading fails, every extra is dropped, so the caller gets an empty bundle rather
            // than a partly readable one.
            bundleIn.clear();
            lRet = true;
        } // catch
        return lRet;
    } // scrub
} // BundleScrubber
