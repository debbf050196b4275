/*
 * A list preference whose dialog shows color swatch rows, each with a checkbox, instead of the
 * standard text list, and which opens only for a purchased license. onPrepareDialogBuilder
 * installs SimpleColorPickerListAdapter over the entry values from a resource array. Each row's
 * color comes from a parallel color array at the same position. Choosing a row sets the value,
 * reports a positive button, and dismisses the dialog, and onDialogClosed then persists the value.
 * The row view is marked as pro-only.
 */
package com.galrilor.screebl.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblUtility;

/**
 * Canned for Screebl. But, could easily be modified to point to ANY arrays and have a color picker UI.
 *
 */
public class SimpleColorPickerPreference extends ListPreference {

	/**
	 * @see android.preference.ListPreference#ListPreference(android.content.Context, android.util.AttributeSet)
	 */
	public SimpleColorPickerPreference(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	/**
	 * @see android.preference.ListPreference#ListPreference(android.content.Context)
	 */
	public SimpleColorPickerPreference(Context pContext) {
		super(pContext);
	}
	
	@Override 
	protected void onClick() { 
		ScreeblConfigProvider cp = ScreeblBackgroundService.getConfigProvider();
		// A null config provider lets the dialog open, the same as a purchased license.
		if (cp != null && cp.getLicenseLevel(this.getContext()) != ScreeblConfigProvider.LicenseLevel.PURCHASED) {
    		ScreeblUtility.showUpgradeDialog(this.getContext());
    	} else {
    		super.onClick(); 
    	}
    }
	
	public static class SimpleColorPickerListAdapter<T> extends ArrayAdapter<T> {
		
		LayoutInflater mInflater = null;
		String mSelected = null;
		SimpleColorPickerPreference mPreference = null;
		T[] mEntries = null;
		TypedArray mColorValues = null;
		
		public SimpleColorPickerListAdapter(Context pContext,
				SimpleColorPickerPreference pPref, 
				int pResource, int pColorSwatchResourceId, T[] pEntries, String pSelectedColor) {
			super(pContext, pResource, pColorSwatchResourceId, pEntries);
			mEntries = pEntries;
			// Colors are looked up by row position, so this array must line up index for index
			// with the entries passed in.
			mColorValues = pContext.getResources().obtainTypedArray(R.array.notif_color_values);
			mSelected = pSelectedColor;
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPreference = pPref;			
		}
		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			View lRet = pConvertView;
			if (lRet == null)
			{
				lRet = mInflater.inflate(R.layout.color_selector_row, pParent, false);
			}
			
			LinearLayout colorSwatch = (LinearLayout)lRet.findViewById(R.id.colorSwatch);
			CheckBox colorSelected = (CheckBox)lRet.findViewById(R.id.colorSelection);
			// If the color array has no color at this position, the given constant is used
			// instead.
			colorSwatch.setBackgroundColor(mColorValues.getColor(pPosition, 0x00ffffff));
			
			// mSelected is never null here, because onPrepareDialogBuilder passes "-1" when no
			// value is set.
			if (mSelected.equals(mEntries[pPosition]))
			{	
				colorSelected.setChecked(true);	
			}
			else
			{
			   colorSelected.setChecked(false);		
			}
			
			// A final copy is needed for the anonymous listener below to capture the position.
			final int lPosition = pPosition;
			View.OnClickListener lClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View pV) {
					// Clicking the row or its checkbox stores the entry, reports a positive button
					// and closes the dialog.
					String lVal = "" + mEntries[lPosition];
					mPreference.setValue(lVal);
					mPreference.onClick(mPreference.getDialog(), DialogInterface.BUTTON_POSITIVE);
					mPreference.getDialog().dismiss();					
				}				
			};
			lRet.setOnClickListener(lClickListener);
			
			// The checkbox gets the same listener because, being clickable itself, it takes its
			// own clicks instead of passing them to the row.
			colorSelected.setOnClickListener(lClickListener);
			
			return lRet;
		}
	}
	
	 @Override 
     protected void onPrepareDialogBuilder(AlertDialog.Builder pBuilder)
     { 
		 super.onPrepareDialogBuilder(pBuilder);
		 
		 
		 // The same array supplies the adapter items and, through setEntryValues, the entry
		 // values, so a position means the same choice in both.
		 String[] lEntries = this.getContext().getResources().getStringArray(R.array.prefs_notif_color_entry_values);			
		 String lSelectedEntry = this.getValue();
		 if (lSelectedEntry == null)
		 {
			 lSelectedEntry = "-1"; 			
		 } 
		 // This lets setValueIndex in the builder listener map a clicked position to its stored
		 // value.
		 this.setEntryValues(R.array.prefs_notif_color_entry_values);

        ArrayAdapter<String> lAdapter = new SimpleColorPickerListAdapter<String>(this.getContext(),
                       this,
                        R.layout.color_selector_row,
                        R.id.colorSwatch,
                        lEntries,
                        lSelectedEntry);
			
  
        DialogInterface.OnClickListener lListener = new DialogInterface.OnClickListener (){
             @Override
             public void onClick(DialogInterface pDialog, int pWhich) {   
                    // pWhich is the adapter position of the chosen row.
                    SimpleColorPickerPreference.this.setValueIndex(pWhich);
                 
                    // Reporting BUTTON_POSITIVE makes onDialogClosed see a positive result and
                    // persist the value just set.
                    SimpleColorPickerPreference.this.onClick(pDialog, DialogInterface.BUTTON_POSITIVE);
                    pDialog.dismiss();

             }
        };
  pBuilder.setAdapter(lAdapter, lListener);
        
  }
	 @Override
	 protected void onDialogClosed(boolean pPositiveResult) {
		 if (pPositiveResult) {
			 // Only a positive result stores the value; a cancelled dialog leaves
			 // SharedPreferences unchanged.
			 this.persistString(this.getValue());
		 }
	 }
	 
	 @Override
		protected View onCreateView(ViewGroup parent) {
			View ret = super.onCreateView(parent); 
			// The pro-only marking is added when the row view is first created.
			ScreeblUtility.augmentPreferenceViewAsProOnly(this, ret);
			return ret;
		}
}
