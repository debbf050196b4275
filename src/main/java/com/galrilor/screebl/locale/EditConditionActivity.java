/*
 * Lets the user configure a Locale condition: whether the device should be in or out of range,
 * plus a delay chosen from a spinner. onCreate loads the configuration from saved state, from the
 * incoming Locale bundle or from built-in defaults. It wires the two checkboxes so that selecting
 * one clears the other and the last checked one can't be cleared, then shows the stored values.
 * When the activity finishes without being canceled, finish builds a result Intent holding a
 * bundle and a human-readable blurb, both read back from the same three views.
 */
package com.galrilor.screebl.locale;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblUtility;
import com.galrilor.screebl.locale.bundle.BundleScrubber;

public final class EditConditionActivity extends AbstractPluginActivity
{
    /**
     * Help URL for the plug-in.
     */
    private static final String HELP_URL = "http://help.example/screebl/v2.0.0/locale/condition.html";

    /**
     * Called on first creation and on recreation (such as when the screen is rotated).
     */
    @SuppressWarnings("unused")
	@Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both the intent extras and the nested Locale bundle are scrubbed before any value is
        // read from them.
        BundleScrubber.scrub(getIntent());

        //If Locale sent a bundle, then we should scrub it too, since this is the condition UI
        final Bundle localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
        BundleScrubber.scrub(localeBundle);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.locale_condition);
        
        // The configuration is taken in this order: saved instance state first, then the Locale
        // bundle, then createDefaultBundle.
        Bundle lConditionConfig = savedInstanceState;
        
        // If the big bundle is null, then maybe we have left it in an intent
        if (lConditionConfig == null) {
        	
	        lConditionConfig = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
	        // If still null, then we must have inited a new top-level bundle
	        if (lConditionConfig == null) {
	        	lConditionConfig = createDefaultBundle();
	        }
        }

	    final CheckBox lWithinRangeCB = (CheckBox)findViewById(R.id.localeEnterRangeCheckBox);
	    final CheckBox lOutOfRangeCB = (CheckBox)findViewById(R.id.localeExitRangeCheckBox);
        final Spinner lDelaySP = (Spinner)findViewById(R.id.localeTimeDelaySpinner);
        
        
        // Checking in-range clears out-of-range. Unchecking in-range is undone while out-of-range
        // is also clear, so the pair acts like radio buttons that can't both be cleared by the
        // user.
        lWithinRangeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton pButton, boolean pChecked) {
				if (pButton == lWithinRangeCB && pChecked) {
					// This setChecked(false) fires the other listener with pChecked false. Because
					// this box is now checked, that listener leaves its own box cleared.
					lOutOfRangeCB.setChecked(false);
				}
				
				// Require at least one to be checked
				if (pButton == lWithinRangeCB && !pChecked && !lOutOfRangeCB.isChecked()) {
					// Re-checking from inside the listener fires it again with pChecked true,
					// which only clears the other box, already clear.
					pButton.setChecked(true);
				}
			}
        	
        });
        
        // Mirror of the listener above with the two boxes' roles swapped.
        lOutOfRangeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton pButton, boolean pChecked) {
				if (pButton == lOutOfRangeCB && pChecked) {
					lWithinRangeCB.setChecked(false);
				}
				
				// Require at least one to be checked
				if (pButton == lOutOfRangeCB && !pChecked && !lWithinRangeCB.isChecked()) {
					pButton.setChecked(true);
				}
			}
        	
        });
        
		// Update Views from Bundle contents
        lOutOfRangeCB.setChecked(lConditionConfig.getBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE));
        // The listeners are already attached, so these calls pass through the exclusivity rule.
        // When both stored flags are true, this later in-range call clears out-of-range. A missing
        // key reads as false.
        lWithinRangeCB.setChecked(lConditionConfig.getBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE));
        // The stored delay is matched against the entry values, not the display labels. The
        // default bundle holds no delay key, so null is passed in that case.
        ScreeblUtility.setSpinnerFromValue(lDelaySP, getResources().getStringArray(R.array.locale_time_delay_entry_values),
                lConditionConfig.getString(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_DELAY));

    }
    /**
     * Called when the Activity is finished. Once this method is called, the
     * Activity's resources (namely the View heirarchy) are destroyed. All
     * resource-related clean up should be done by this point.
     */
    @SuppressWarnings("unused")
	@Override
    public void finish()
    {
        /**
         * If the activity is not canceled, then generate a result.
         */
        if (!isCanceled())
        {
            final Intent resultIntent = new Intent();

            /**
             * This extra is not strictly required, however it makes the Locale
             * UI helpful. The Locale application will use this String for the
             * list of plug-ins. If this is not specified, then Locale will
             * auto-generate the String based on the plug-ins metadata (such as
             * the label and description).
             */
            final Bundle resultBundle = generateBundleFromCurrentState();
            // The bundle uses the same keys that onCreate reads back and that QueryReceiver
            // evaluates, so the saved condition is restored when the editor reopens.
            resultIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, resultBundle);
            resultIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, generateBlurb());

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    /**
     * Reads the current view state rather than the loaded configuration, so edits made on screen
     * are what gets saved. The delay is stored as the entry value at the selected spinner
     * position.
     */
    private Bundle generateBundleFromCurrentState() {

        // A new bundle with the full settings
        final Bundle lRet = new Bundle();
        
        CheckBox cbIr = (CheckBox)findViewById(R.id.localeEnterRangeCheckBox);
        CheckBox cbOr = (CheckBox)findViewById(R.id.localeExitRangeCheckBox);
        Spinner lDelaySp = (Spinner)findViewById(R.id.localeTimeDelaySpinner);

        lRet.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE, cbIr.isChecked());
        lRet.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE, cbOr.isChecked());
        lRet.putString(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_DELAY,
                ScreeblUtility.getValueFromSpinner(lDelaySp, getResources().getStringArray(R.array.locale_time_delay_entry_values)));
        
        return lRet;

    }

    /**
     * A blurb describing the Condition
     * 
     * @return the blurb
     */
    private String generateBlurb()
    {

        // Load views
    	CheckBox cbIr = (CheckBox)findViewById(R.id.localeEnterRangeCheckBox);
    	CheckBox cbOr = (CheckBox)findViewById(R.id.localeExitRangeCheckBox);
    	Spinner lDelaySp = (Spinner)findViewById(R.id.localeTimeDelaySpinner);

    	
        StringBuffer lRet = new StringBuffer();
        // Only the in-range box is tested, so any state where it is not checked is described as
        // Out of Range.
        if (cbIr.isChecked()) {
            lRet.append("In Range, ");
        } else {
            lRet.append("Out of Range, ");
        }
        int lSpIndex = lDelaySp.getSelectedItemPosition();
        // The blurb takes the display label at the spinner position, while the bundle takes the
        // value at that same position, so both arrays must list the delays in the same order.
        // Example result: "In Range, " followed by the selected delay's label.
        lRet.append(getResources().getStringArray(R.array.locale_time_delay_entries)[lSpIndex]);
        
        return lRet.toString();
    }
    
    /**
     * Defaults to in-range only and stores no delay, leaving the spinner to whatever
     * setSpinnerFromValue does with a null value.
     */
    private Bundle createDefaultBundle() {
    	
    	final Bundle lRet = new Bundle();
    	
        lRet.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE, true);
        lRet.putBoolean(LocaleConstants.LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE, false);
        
        return lRet;
    }

}
