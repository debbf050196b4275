/*
 * A dialog preference that edits an integer lower and upper bound, stored in SharedPreferences
 * under the preference key plus two suffixes, using a RangeBar that also shows a live sensor
 * reading. Creating the dialog view starts a polling thread. That thread asks the background
 * service to start monitoring, sets the service's check frequency to 250 ms, and posts the
 * absolute value of the second rotation component to the bar through a Handler. A positive close
 * writes the bar's range to SharedPreferences, and any close stops the thread. Dismissal sends the
 * service a stop intent. When the preference is not persistent, the bounds survive recreation
 * through SavedState.
 */
package com.galrilor.screebl.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;

import java.util.concurrent.atomic.AtomicBoolean;

public class RangePreference extends DialogPreference {

	/**
	 * Suffixes appended to getKey() to build the two storage keys; for a key "k" the lower bound
	 * lives under "k_lower_bound_value".
	 */
	public static final String LOWER_BOUND_VALUE_KEY = "_lower_bound_value";
	public static final String UPPER_BOUND_VALUE_KEY = "_upper_bound_value";
	/**
	 * Last bounds loaded from SharedPreferences in onBindDialogView or restored in
	 * onRestoreInstanceState; null until one of those runs.
	 */
	Range mState = null;
	RangeBar mRangeBar;
	/**
	 * Created in onCreateDialogView on the thread that builds the dialog, so the polling thread's
	 * posts run on that thread.
	 */
	Handler mHandler;
	/**
	 * Milliseconds between polls; the same value is also handed to the service as its check
	 * frequency.
	 */
	private static final long PREFS_ORIENTATION_CHECK_FREQ = 250;
	private OrientationMonitoringThread monitorThread;
		  
	 public RangePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RangePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// A persistent preference keeps its bounds in SharedPreferences, so only the superclass
		// state is saved.
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		// Before the dialog view exists there is no bar, and the saved bounds keep their int
		// default of 0.
		if (mRangeBar != null) {
			myState.lower = mRangeBar.getLowerBoundValue();
			myState.upper = mRangeBar.getUpperBoundValue();
		}
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Rebuilds mState from the parcel and pushes it onto the bar if the dialog is already
		// showing; notifyChanged refreshes the preference's view.
		mState = new Range();
		mState.mLowerBoundValue = myState.lower;
		mState.mUpperBoundValue = myState.upper;
		if (mRangeBar != null) {
			mRangeBar.setLowerBoundValue(mState.mLowerBoundValue);
			mRangeBar.setUpperBoundValue(mState.mUpperBoundValue);
		}

		notifyChanged();
	}

	 
	private static class SavedState extends Preference.BaseSavedState {
		int lower;
		int upper;
		
        @SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads must follow the order of writeToParcel: superclass data, then lower, then upper.
         */
        public SavedState(Parcel source) {
            super(source);
            
            // Get the current preference's value
            lower = source.readInt();
            upper = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            //put the current preference's value
            dest.writeInt(lower);
            dest.writeInt(upper);

        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }
	 
	public void setRange(Range pRange) {
		// Both bounds are written in a single synchronous commit, so readers never see one updated
		// without the other.
		SharedPreferences.Editor lEditor= this.getPreferenceManager().getSharedPreferences().edit();
		lEditor.putInt(this.getKey()+this.LOWER_BOUND_VALUE_KEY, pRange.getLowerBoundValue());
		lEditor.putInt(this.getKey()+this.UPPER_BOUND_VALUE_KEY, pRange.getUpperBoundValue());
		lEditor.commit();
	}
	
	public Range getRange() {
		return mRangeBar.getRange();
	}
	
	 public int getLowerBoundValue()
	    {
	        // Falls back to 5 when nothing was stored; the upper bound falls back to 90, the same
	        // defaults used in onBindDialogView.
	        return this.getPreferenceManager().getSharedPreferences().
	                getInt(this.getKey() + this.LOWER_BOUND_VALUE_KEY, 5);
	    }
	 public int getUpperBoundValue()
	    {
	        return this.getPreferenceManager().getSharedPreferences().
	                getInt(this.getKey() + this.UPPER_BOUND_VALUE_KEY, 90);
	    }
    
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The handler is created before startMonitoring because the new thread posts its bar
		// updates to it.
		View lRet = inflater.inflate(R.layout.range_prefs_dialog, null);
		mRangeBar = (RangeBar)lRet.findViewById(R.id.rangePrefsRangeBar);
		mRangeBar.setDrawSensor(true);
		mHandler = new Handler();
		startMonitoring(lRet.getContext());
		
		return lRet;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (mRangeBar == null)
		{
			mRangeBar = (RangeBar)view.findViewById(R.id.rangePrefsRangeBar);
		}
		// Bounds are reloaded from SharedPreferences on every bind, so edits from a cancelled
		// opening do not carry over.
		mState = new Range();
		mState.mLowerBoundValue = this.getPreferenceManager().getSharedPreferences()
                .getInt(this.getKey() + this.LOWER_BOUND_VALUE_KEY, 5);
		mState.mUpperBoundValue = this.getPreferenceManager().getSharedPreferences().
              getInt(this.getKey() + this.UPPER_BOUND_VALUE_KEY, 90);
		mRangeBar.setLowerBoundValue(mState.mLowerBoundValue);
		mRangeBar.setUpperBoundValue(mState.mUpperBoundValue);
		// Scale 0 to 90 and the limits are applied after the bound values, with degree units for
		// the labels.
		mRangeBar.setSpectrumMin(0);
		mRangeBar.setSpectrumMax(90);
		mRangeBar.setRangeMax(85);
		mRangeBar.setRangeMin(35);
		mRangeBar.setLowerBoundMin(5);
		mRangeBar.setUpperBoundMax(90);
		mRangeBar.setValueUnits("°");
		
	}

	private void startMonitoring(Context pContext) {
		// Stops and joins any earlier thread so only one poller runs; an interrupt during the join
		// is ignored.
		if (monitorThread != null) {
			monitorThread.running.set(false);
			try {
				monitorThread.join();
			} catch (InterruptedException ex) { // who cares
			}			
		}
		monitorThread = new OrientationMonitoringThread(mHandler);
		monitorThread.start();
	}
	
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		try {
			// The stop intent is built from the dialog's context, and any failure is only logged
			// so super.onDismiss still runs.
			Intent stopIntent = new Intent(ScreeblBackgroundService.ACTION_STOP_MONITOR_SERVICE,
					ScreeblBackgroundService.BOGUS_URI, this.getDialog().getContext(), ScreeblBackgroundService.class);
			this.getDialog().getContext().startService(stopIntent);				
		} catch (Throwable t) {
			Log.e("SCREEBL", "Error stopping monitoring of Screebl Service",t);
		}
		super.onDismiss(dialog);
	}

	/**
	 * Only clears the flag; the thread ends after its current sleep and is not joined here.
	 */
	private void stopMonitoring() {
		if (monitorThread != null) {
			monitorThread.running.set(false);
		}
	}
	
	public class OrientationMonitoringThread extends Thread {
		double[] rotationValues;
		/**
		 * Cleared from the UI thread and read by the loop on each iteration.
		 */
		public AtomicBoolean running = new AtomicBoolean(true);
		Handler handler;
		
		public OrientationMonitoringThread(Handler h) {
			handler = h;
		}		
		
		@Override
		public void run() {
			super.run();
			Intent serviceIntent = null;
			try {
				while (running.get()) {
					// The start intent goes out once, on the first iteration where a dialog
					// exists; the non-null serviceIntent blocks any resend.
					if (serviceIntent == null &&
							RangePreference.super.getDialog() != null) {
						serviceIntent = new Intent(ScreeblBackgroundService.ACTION_START_MONITOR_SERVICE,
								ScreeblBackgroundService.BOGUS_URI, RangePreference.super.getDialog().getContext(), ScreeblBackgroundService.class);
						RangePreference.super.getDialog().getContext().startService(serviceIntent);
					}
					
					// Reapplied every iteration; the finally block restores the default when the
					// loop ends, even by exception.
					ScreeblBackgroundService.setCheckFreq(PREFS_ORIENTATION_CHECK_FREQ);
					rotationValues = ScreeblBackgroundService.getRotation();
					
					class UpdateRangeBar implements Runnable {
						double rotation = 0;
						public UpdateRangeBar(double r) { rotation = r;}
						@Override
						public void run() {
							// The cast truncates toward zero before abs, so a rotation of -12.7
							// shows as 12.
							mRangeBar.setSensorValue(Math.abs((int)rotation));
						}						
					}
				
					handler.post(new UpdateRangeBar(rotationValues[1]));
					
					// Sleep failures are printed and polling continues while running stays true.
					try {
						Thread.sleep(PREFS_ORIENTATION_CHECK_FREQ);
						
					} catch (Throwable t) {
						
						t.printStackTrace();
						
					}
				}
			} finally {
				ScreeblBackgroundService.resetCheckFreqToDefault();
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Only a positive close saves the bar's range, and stopMonitoring runs for either
			// result.
			this.setRange(mRangeBar.getRange());
		}
		
		stopMonitoring();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a string; onSetInitialValue does not use it.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The bar exists only once the dialog view was created; onBindDialogView sets it up then.
		if (mRangeBar != null) {
			mRangeBar.setSpectrumMin(0);
			mRangeBar.setSpectrumMax(90);
		}
	}

	/**
	 * @return the mRangeBar
	 */
	public RangeBar getRangeBar() {
		return mRangeBar;
	}

	/**
	 * @param pRangeBar the mRangeBar to set
	 */
	public void setRangeBar(RangeBar pRangeBar) {
		this.mRangeBar = pRangeBar;
	}
	
}
