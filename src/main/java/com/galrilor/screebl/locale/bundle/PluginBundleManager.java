package com.galrilor.screebl.locale.bundle;

import android.os.Bundle;
import android.text.TextUtils;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * The Class PluginBundleManager.
 */
public final class PluginBundleManager
{
    /**
     * Type: String.
     */
    public static final String BUNDLE_EXTRA_STRING_MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE";
    
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";

    /**
     * Throwing here also stops creation through reflection, not just through normal calls.
     */
    private PluginBundleManager()
    {
        throw new UnsupportedOperationException( "This class is non-instantiable" );
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Checks if is bundle valid.
     * 
     * @param bundle the bundle
     * @return true if the Bundle holds exactly a non-empty {@link #BUNDLE_EXTRA_STRING_MESSAGE}
     * and an int {@link #BUNDLE_EXTRA_INT_VERSION_CODE}
     */
    public static boolean isBundleValid( Bundle bundle )
    {
        // The bundle must hold exactly these two keys, so any extra key makes it invalid.
        return bundle != null && bundle.containsKey( BUNDLE_EXTRA_STRING_MESSAGE )
                && bundle.containsKey( BUNDLE_EXTRA_INT_VERSION_CODE ) && 2 == bundle.keySet().size()
                && !TextUtils.isEmpty( bundle.getString( BUNDLE_EXTRA_STRING_MESSAGE ) )
                && bundle.getInt( BUNDLE_EXTRA_INT_VERSION_CODE, 0 ) == bundle.getInt( BUNDLE_EXTRA_INT_VERSION_CODE, 1 );

    } // isBundleValid
}
