/*
 * Lets the user choose which of the app's settings a plugin host should apply, and with what
 * values, building one row of views per setting listed in the preferences XML and returning the
 * choices as a bundle. onCreate first parses that XML into SettingDescriptor objects kept in
 * descriptors and orderedDescriptors, then adds a row per descriptor, then fills the rows from a
 * bundle. That order matters because each later step looks descriptors up by key and views up by
 * tag. Each row has a 'use' checkbox tagged key plus IS_USED and a control tagged with the key
 * itself, and populateUi and createBundleFromCurrentState find them through those tags. On finish,
 * and when state is saved, the rows are read back into a bundle with encoded keys.
 */
package com.galrilor.screebl.locale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblUtility;
import com.galrilor.screebl.locale.bundle.BundleScrubber;
import com.galrilor.screebl.prefs.RangeBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Both descriptor collections are filled once by parseDescriptors, through init in onCreate, and
 * only read after that.
 */
public final class EditLocaleSettingsActivity extends AbstractPluginActivity  { 
	
	protected Bundle prefsBundle = null;
	/**
	 * Maps each exposed preference key, and the run-state key, to its descriptor.
	 */
	protected HashMap<String, SettingDescriptor> descriptors = new HashMap<String, SettingDescriptor>();
	/**
	 * The same keys in display order. The run-state key is inserted at index 0 after parsing, so
	 * it is always first, and injectUi and both bundle builders iterate this list.
	 */
	protected List<String> orderedDescriptors = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BundleScrubber.scrub(getIntent());
		
		Bundle localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
		BundleScrubber.scrub(localeBundle);
		
		setContentView(R.layout.locale_setting);
		
		Bundle lScreeblConfig = savedInstanceState;
		// With no saved state, init merges the host's bundle (which may be null) with stored
		// preferences, and that merged bundle drives the UI.
		if (lScreeblConfig == null) {
			lScreeblConfig = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
			try { lScreeblConfig = init(lScreeblConfig); }
			catch (XmlPullParserException e) { Log.e("SCREEBL", "Error parsing preferences xml.", e); }
			catch (IOException e) { Log.e("SCREEBL", "Error parsing preferences xml.", e); } 
		}
		else {
			// After a restart the bundle saved by onSaveInstanceState is used as it is. init still
			// runs here to parse the descriptors, and the bundle it returns is dropped.
			try { init(lScreeblConfig); }
			catch (XmlPullParserException e) { Log.e("SCREEBL", "Error parsing preferences xml.", e); }
			catch (IOException e) { Log.e("SCREEBL", "Error parsing preferences xml.", e); } 
		}
		// Views must exist before populateUi runs, because it finds them by tag.
		injectUi();
		
		populateUi(lScreeblConfig);
	}
	
	/**
	 * Populate the UI from the Bundle configuration.
	 * 
	 * @param currentValues
	 */
	private void populateUi(Bundle currentValues) {
		LinearLayout container = (LinearLayout)this.findViewById(R.id.settingsContainer);
		// Walks the bundle rather than the descriptors, so only settings present in it are
		// touched. Keys without the prefix, and keys whose decoded form has no descriptor, are
		// skipped.
		for (String key : currentValues.keySet()) {
			if (key.startsWith(LocaleConstants.LOCALE_SETTING_PREFIX)) {
				String lUiTag = LocaleConstants.decodeKey(key);
				SettingDescriptor sd = this.descriptors.get(lUiTag);
				if (sd != null) {
					CheckBox usedCb = (CheckBox)container.findViewWithTag(lUiTag + LocaleConstants.IS_USED);
					if (usedCb != null) {
						// A missing flag reads as false and leaves the box unchecked. Checking the
						// box fires its listener, which flips the row's controls from disabled to
						// enabled; an unchecked box stays as built, with its controls disabled.
						boolean isUsed = currentValues.getBoolean(key + LocaleConstants.IS_USED);
						usedCb.setChecked(isUsed);
					}
					if (sd.type == SettingDescriptor.TYPE.BOOLEAN) {
						CheckBox cb = (CheckBox)container.findViewWithTag(lUiTag);
						// getBoolean gives false for an absent value, so such a setting shows as
						// unchecked.
						boolean lVal = currentValues.getBoolean(key);
						cb.setChecked(lVal);
					}
					else if (sd.type == SettingDescriptor.TYPE.LIST) {
						Spinner sp = (Spinner)container.findViewWithTag(lUiTag);
						String lVal = currentValues.getString(key);
						// The stored value is matched against the entry values array, not the
						// visible labels, to choose the spinner position.
						String[] lArrVals = this.getResources().getStringArray(sd.entriesValuesId);
						ScreeblUtility.setSpinnerFromValue(sp, lArrVals, lVal);
					}
					else if (sd.type == SettingDescriptor.TYPE.COLOR) {
						
					}
					else if (sd.type == SettingDescriptor.TYPE.RANGE) {
						RangeBar rb = (RangeBar)container.findViewWithTag(lUiTag);
						// 5 and 90 are the same defaults init uses when no range is stored.
						int lLowerBoundValue = 5;
						int lUpperBoundValue = 90;
						try {
							lLowerBoundValue = currentValues.getInt(key + LocaleConstants.RANGE_MIN);
							lUpperBoundValue = currentValues.getInt(key + LocaleConstants.RANGE_MAX);
						} catch (Throwable t) {
						}
						if (rb != null)
							this.initRangeBar(rb, lLowerBoundValue, lUpperBoundValue);
					}
				}
			}
		}
	}
	
	/**
	 * Inject a view for each exposed setting into the settings container,
	 * each followed by a horizontal rule.
	 */
	private void injectUi() {
		LinearLayout settingsContainer = (LinearLayout)this.findViewById(R.id.settingsContainer);
		// One row per descriptor, in display order.
		for (String key : this.orderedDescriptors) {
			SettingDescriptor d = this.descriptors.get(key);
			View v = createViewFromSettingDescriptor(d);
			// The rule is a dark grey strip 1 pixel high. Its width is FILL_PARENT, its height is
			// overridden to 1, and it has 5 px margins above and below.
			LinearLayout rule = new LinearLayout(this);
			LinearLayout.LayoutParams ruleLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ruleLayout.setMargins(0,5,0,5);
			rule.setBackgroundColor(Color.rgb(40, 40, 40));
			ruleLayout.height = 1;
			// A descriptor that yields no view, as COLOR does, is logged and gets no rule either.
			if (v != null) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(30, 20, 30, 20);
				settingsContainer.addView(v, layoutParams);
				settingsContainer.addView(rule, ruleLayout);
			}
			else
				Log.e("SCREEBL", "Couldn't create view for setting: " + d.key);
		}
	}
	
	/**
	 * Create a view from config data read out of /res/xml/preferences.xml
	 * 
	 * @param d configuration object used to drive the layout.
	 * 
	 * @return the created view, or null if the setting type has no view.
	 */
	private View createViewFromSettingDescriptor(SettingDescriptor d) {
		View ret = null;

		
		if (d.type == SettingDescriptor.TYPE.BOOLEAN) {
			ret = new RelativeLayout(this);
			
			// Every row type starts the same way: a 'use' checkbox, a splitter 2 px wide and 100
			// px high to its right, then a label. RelativeLayout rules refer to siblings by id, so
			// the checkbox and splitter are given random ids.
			CheckBox usecb = new CheckBox(this);
			RelativeLayout.LayoutParams usecblp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			usecblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			usecblp.addRule(RelativeLayout.CENTER_VERTICAL);
			usecb.setId((int)(Math.random() * Integer.MAX_VALUE));
			usecb.setTag(d.key + LocaleConstants.IS_USED);
			usecb.setLayoutParams(usecblp);
						
			LinearLayout usesplitter = new LinearLayout(this);
			usesplitter.setId((int)(Math.random() * Integer.MAX_VALUE));
			usesplitter.setBackgroundColor(Color.rgb(40, 40, 40));
			RelativeLayout.LayoutParams splitterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			splitterLayoutParams.addRule(RelativeLayout.RIGHT_OF, usecb.getId());
			splitterLayoutParams.width = 2;
			splitterLayoutParams.height = 100;			
			splitterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			splitterLayoutParams.setMargins(20, 0, 20, 0);			
			usesplitter.setLayoutParams(splitterLayoutParams);
			
			// Boolean rows show an 18-size label beside the value checkbox, which is pinned to the
			// right edge.
			TextView tv = new TextView(this);
			tv.setText(d.nameId);
			tv.setTextSize(18);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.RIGHT_OF, usesplitter.getId());
			tvlp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			CheckBox cb = new CheckBox(this);
			cb.setTag(d.key);
			RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			cblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cblp.addRule(RelativeLayout.CENTER_VERTICAL);
			// The label and value start disabled, so only the 'use' checkbox responds until it is
			// checked.
			tv.setEnabled(false);
			cb.setEnabled(false);

			
			// The listener flips the enabled state instead of copying isChecked. It therefore
			// relies on the checked and enabled states starting together (both off) and changing
			// together.
			usecb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					tv.setEnabled(!tv.isEnabled());
					cb.setEnabled(!cb.isEnabled());
				}
				
			});
			
			
			((RelativeLayout)ret).addView(usecb, usecblp);
			((RelativeLayout)ret).addView(usesplitter, splitterLayoutParams);
			((RelativeLayout)ret).addView(tv, tvlp);
			((RelativeLayout)ret).addView(cb, cblp);
			
		}
		
		else if (d.type == SettingDescriptor.TYPE.LIST) {
			// List rows stack a 12-size label at the top and a full-width spinner below it, both
			// right of the splitter. The label needs an id for the BELOW rule.
			ret = new RelativeLayout(this);
			
			CheckBox usecb = new CheckBox(this);
			RelativeLayout.LayoutParams usecblp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			usecblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			usecblp.addRule(RelativeLayout.CENTER_VERTICAL);
			usecb.setId((int)(Math.random() * Integer.MAX_VALUE));
			usecb.setTag(d.key + LocaleConstants.IS_USED);
			usecb.setLayoutParams(usecblp);
			
			
			LinearLayout usesplitter = new LinearLayout(this);
			usesplitter.setId((int)(Math.random() * Integer.MAX_VALUE));
			usesplitter.setBackgroundColor(Color.rgb(40, 40, 40));
			RelativeLayout.LayoutParams splitterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			splitterLayoutParams.addRule(RelativeLayout.RIGHT_OF, usecb.getId());
			splitterLayoutParams.width = 2;
			splitterLayoutParams.height = 100;			
			splitterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			splitterLayoutParams.setMargins(20, 0, 20, 0);			
			usesplitter.setLayoutParams(splitterLayoutParams);
				
			TextView tv = new TextView(this);
			tv.setText(d.nameId);
			tv.setTextSize(12);
			tv.setId((int)(Math.random() * Integer.MAX_VALUE));
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.RIGHT_OF, usesplitter.getId());
			tvlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			final Spinner sp = new Spinner(this);
			// Spinner labels come from entriesId, while createBundleFromCurrentState maps the
			// chosen position through entriesValuesId, so the two arrays must line up by index.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, d.entriesId, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    sp.setAdapter(adapter);
			sp.setTag(d.key);
			RelativeLayout.LayoutParams splp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			splp.addRule(RelativeLayout.RIGHT_OF, usesplitter.getId());
			splp.addRule(RelativeLayout.BELOW, tv.getId());	
			tv.setEnabled(false);
			sp.setEnabled(false);
			
			usecb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					tv.setEnabled(!tv.isEnabled());
					sp.setEnabled(!sp.isEnabled());
				}
				
			});

			
			((RelativeLayout)ret).addView(usecb, usecblp);		
			((RelativeLayout)ret).addView(usesplitter, splitterLayoutParams);
			((RelativeLayout)ret).addView(tv, tvlp);
			((RelativeLayout)ret).addView(sp, splp);			
		}
		else if (d.type == SettingDescriptor.TYPE.COLOR) {	
			
		}
		else if (d.type == SettingDescriptor.TYPE.RANGE) {
			// Range rows use the list layout with a RangeBar in place of the spinner, 10 px below
			// the label and padded 15 px on each side. Its scale and handles are set afterwards by
			// initRangeBar, called from populateUi.
			ret = new RelativeLayout(this);
			
			CheckBox usecb = new CheckBox(this);
			RelativeLayout.LayoutParams usecblp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			usecblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			usecblp.addRule(RelativeLayout.CENTER_VERTICAL);
			usecb.setId((int)(Math.random() * Integer.MAX_VALUE));
			usecb.setTag(d.key + LocaleConstants.IS_USED);
			usecb.setLayoutParams(usecblp);
						
			
			LinearLayout usesplitter = new LinearLayout(this);
			usesplitter.setId((int)(Math.random() * Integer.MAX_VALUE));
			usesplitter.setBackgroundColor(Color.rgb(40, 40, 40));
			RelativeLayout.LayoutParams splitterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			splitterLayoutParams.addRule(RelativeLayout.RIGHT_OF, usecb.getId());
			splitterLayoutParams.width = 2;
			splitterLayoutParams.height = 100;			
			splitterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			splitterLayoutParams.setMargins(20, 0, 20, 0);
			usesplitter.setLayoutParams(splitterLayoutParams);
				
			TextView tv = new TextView(this);
			tv.setText(d.nameId);
			tv.setTextSize(12);
			tv.setId((int)(Math.random() * Integer.MAX_VALUE));
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.RIGHT_OF, usesplitter.getId());
			tvlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			final RangeBar bar = new RangeBar(this);
			bar.setTag(d.key);
			RelativeLayout.LayoutParams rblp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rblp.addRule(RelativeLayout.RIGHT_OF, usesplitter.getId());
			rblp.addRule(RelativeLayout.BELOW, tv.getId());	
			rblp.topMargin = 10;
			bar.setPadding(15, 15, 15, 15);
			tv.setEnabled(false);
			bar.setEnabled(false);
			usecb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					tv.setEnabled(!tv.isEnabled());
					bar.setEnabled(!bar.isEnabled());
				}
				
			});

			
			((RelativeLayout)ret).addView(usecb, usecblp);		
			((RelativeLayout)ret).addView(usesplitter, splitterLayoutParams);
			((RelativeLayout)ret).addView(tv, tvlp);
			((RelativeLayout)ret).addView(bar, rblp);
		}
		
		// For a COLOR descriptor ret is still null here.
		return(ret);
	}
	
	/**
	 * The default shared preferences, read under each descriptor's plain key, supply the fallback
	 * values used in init.
	 */
	private SharedPreferences getPreferences() {
		return(PreferenceManager.getDefaultSharedPreferences(this)); 
	}
	
	/**
	 * Parses the descriptors, then builds a bundle with an entry for every descriptor, so
	 * populateUi reaches every row. Each value is taken from currentState if it holds one, else
	 * from the shared preference under the plain key, else from the descriptor's default. The
	 * IS_USED flag comes only from currentState and is false otherwise.
	 */
	private Bundle init(Bundle currentState) throws XmlPullParserException, IOException {
		Bundle lRet = new Bundle();
		this.parseDescriptors();
		SharedPreferences lPrefs = getPreferences();
		for (String key : this.orderedDescriptors) {
			SettingDescriptor sd = this.descriptors.get(key);			
			if (sd.type == SettingDescriptor.TYPE.LIST) {
				String lVal = null; boolean used = false;
				if (currentState != null) {
					// getString gives null for an absent key, which lets the preference fallback
					// below apply.
					lVal = currentState.getString(LocaleConstants.encodeKey(sd.key));
					used = currentState.getBoolean(LocaleConstants.encodeKey(sd.key) + LocaleConstants.IS_USED, false);
				}
				if (lVal == null)
					lVal = lPrefs.getString(sd.key, sd.defaultValue);
				lRet.putBoolean(LocaleConstants.encodeKey(key) + LocaleConstants.IS_USED, used);
				lRet.putString(LocaleConstants.encodeKey(sd.key), lVal);
			}
			else if (sd.type == SettingDescriptor.TYPE.BOOLEAN) {
				Boolean lVal = null; boolean used = false;
				if (currentState != null) {
					// get() with a cast, rather than getBoolean, keeps an absent value as null so
					// the preference fallback can apply; getBoolean would give false.
					lVal = (Boolean) currentState.get(LocaleConstants.encodeKey(sd.key));
					used = currentState.getBoolean(LocaleConstants.encodeKey(sd.key) + LocaleConstants.IS_USED, false);
				}
				// A missing defaultValue gives false, because parseBoolean(null) is false.
				if (lVal == null)
					lVal = lPrefs.getBoolean(sd.key, Boolean.parseBoolean(sd.defaultValue));
				lRet.putBoolean(LocaleConstants.encodeKey(key) + LocaleConstants.IS_USED, used);				
				lRet.putBoolean(LocaleConstants.encodeKey(sd.key), lVal);
			}
			else if (sd.type == SettingDescriptor.TYPE.COLOR) {
				String lVal = null; boolean used = false;
				if (currentState != null) {
					lVal = currentState.getString(LocaleConstants.encodeKey(sd.key));
					used = currentState.getBoolean(LocaleConstants.encodeKey(sd.key) + LocaleConstants.IS_USED, false);
				}
				if (lVal == null)
					lVal = lPrefs.getString(sd.key, sd.defaultValue);
				lRet.putBoolean(LocaleConstants.encodeKey(key) + LocaleConstants.IS_USED, used);
				lRet.putString(LocaleConstants.encodeKey(sd.key), lVal);
			}
			else if (sd.type == SettingDescriptor.TYPE.RANGE) {
				// Ranges never consult preferences: without currentState the bounds are 5 and 90.
				int lb = 5;
				int up = 90;
				boolean used = false;
				if (currentState != null) {
					lb = currentState.getInt(LocaleConstants.encodeKey(sd.key) + LocaleConstants.RANGE_MIN, 5);
					up = currentState.getInt(LocaleConstants.encodeKey(sd.key) + LocaleConstants.RANGE_MAX, 90);
					used = currentState.getBoolean(LocaleConstants.encodeKey(sd.key) + LocaleConstants.IS_USED, false);
				}
				lRet.putBoolean(LocaleConstants.encodeKey(key) + LocaleConstants.IS_USED, used);
				// populateUi finds this marker string under the plain encoded key when it walks
				// the keys. The bounds themselves are stored under the RANGE_MIN and RANGE_MAX
				// suffixes.
				lRet.putString(LocaleConstants.encodeKey(key), "RangeBar");
				lRet.putInt(LocaleConstants.encodeKey(key) + LocaleConstants.RANGE_MIN, lb);
				lRet.putInt(LocaleConstants.encodeKey(key) + LocaleConstants.RANGE_MAX, up);
			}
		}
		return(lRet);
	}
	
	private void parseDescriptors() throws XmlPullParserException, IOException  {
		Resources res = this.getResources();
		XmlResourceParser parser = res.getXml(R.xml.preferences); 
		
		// Namespace processing lets the attribute readers below look values up by namespace URI.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setFeature(XmlPullParser.FEATURE_REPORT_NAMESPACE_ATTRIBUTES, true);
		int eventType = parser.getEventType();
		
		SettingDescriptor sd = null;

		// make sure the background service and its config provider are available
		Intent i = new Intent(this, ScreeblBackgroundService.class);
		// The background service is primed before parsing because its config provider is asked for
		// the license level below.
		i.setAction(ScreeblBackgroundService.ACTION_PRIME);
		startService(i);
		ScreeblConfigProvider configProvider = ScreeblBackgroundService.getConfigProvider();

		// start with XmlPullParser.START_DOCUMENT 
		while (true) { 
			// next() is called before the first test, so the initial START_DOCUMENT event is
			// consumed without being examined.
			int n = parser.next();
		    if (n == XmlPullParser.END_DOCUMENT) {
		        break;
		    } 

		    eventType = n;
			 
			// The plain list and checkbox tags and RangePreference are always read. The
			// registered-user list and checkbox tags and the colour picker tag are read only when
			// the license level is PURCHASED; otherwise they are passed over like any other tag.
			if (eventType == XmlPullParser.START_TAG) { 
	        	if ("ListPreference".equals(parser.getName())) {  // name of tag
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.LIST;
	        		sd.fromPreferences = true;
	        		this.instrumentListAttributes(parser, sd);
	        	}
	        	else if ("com.galrilor.screebl.prefs.RegisteredUserListPreference".equals(parser.getName())
	        			&& configProvider.getLicenseLevel(this) == ScreeblConfigProvider.LicenseLevel.PURCHASED) {  // name of tag
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.LIST;
	        		sd.fromPreferences = true;
	        		this.instrumentListAttributes(parser, sd);
	        	}
	        	else if ("CheckBoxPreference".equals(parser.getName())) {  // name of tag
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.BOOLEAN;
	        		sd.fromPreferences = true;
	        		this.instrumentCommonAttributes(parser, sd);
	        	}
	        	else if ("com.galrilor.screebl.prefs.RegisteredUserCheckboxPreference".equals(parser.getName())
	        			&& configProvider.getLicenseLevel(this) == ScreeblConfigProvider.LicenseLevel.PURCHASED) {  // name of tag
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.BOOLEAN;
	        		sd.fromPreferences = true;
	        		this.instrumentCommonAttributes(parser, sd);
	        	}
	        	else if ("com.galrilor.screebl.prefs.SimpleColorPickerPreference".equals(parser.getName())
	        			&& configProvider.getLicenseLevel(this) == ScreeblConfigProvider.LicenseLevel.PURCHASED) {  // name of tag
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.COLOR;
	        		sd.fromPreferences = true;	        		
	        		this.instrumentCommonAttributes(parser, sd);
	        	}
	        	else if ("com.galrilor.screebl.prefs.RangePreference".equals(parser.getName())) {
	        		sd = new SettingDescriptor();
	        		sd.type = SettingDescriptor.TYPE.RANGE;
	        		sd.fromPreferences = true;	        		
	        		this.instrumentCommonAttributes(parser, sd);	        		
	        	}
			}
			else if (eventType == XmlPullParser.END_TAG) {
	            // A descriptor is committed at its closing tag, and only if exposeInLocale was
	            // set. Unexposed descriptors are never added.
	            if ("ListPreference".equals(parser.getName())  || 
	            	"com.galrilor.screebl.prefs.RegisteredUserListPreference".equals(parser.getName())  || 
	            	"CheckBoxPreference".equals(parser.getName()) ||
	            	"com.galrilor.screebl.prefs.RegisteredUserCheckboxPreference".equals(parser.getName()) ||
	            	"com.galrilor.screebl.prefs.SimpleColorPickerPreference".equals(parser.getName()) ||
	            	"com.galrilor.screebl.prefs.RangePreference".equals(parser.getName())) {
	            	if ((sd != null) && sd.exposeInLocale) {
	            		this.orderedDescriptors.add(sd.key);
	            		this.descriptors.put(sd.key, sd);
	            		sd = null;
	            	}
	            }
			}
		}
		parser.close();
		
		// The run state option always comes first
		SettingDescriptor enabledSd = new SettingDescriptor();
		// The run-state setting is not read from the XML. It is built from string and array
		// resources and inserted at index 0 after parsing, so it heads the list.
		enabledSd.fromPreferences = false;
		enabledSd.nameId = R.string.locale_run_state;
		enabledSd.descriptionId = R.string.locale_run_state_desc;
		enabledSd.entriesId = R.array.locale_run_state_entries;
		enabledSd.entriesValuesId = R.array.locale_run_state_entries_values;
		enabledSd.type = SettingDescriptor.TYPE.LIST;
		enabledSd.key = LocaleConstants.RUN_STATE;
		this.descriptors.put(enabledSd.key, enabledSd);
		this.orderedDescriptors.add(0, enabledSd.key);
	}
	
	/**
	 * Reads the android key, summary, title and defaultValue attributes. A missing summary or
	 * title resource id falls back to the app name string, and exposeInLocale comes from the app's
	 * own namespace, defaulting to false.
	 */
	private void instrumentCommonAttributes(XmlResourceParser parser,
			SettingDescriptor sd) {
		sd.key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
		sd.descriptionId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "summary", R.string.app_name);
		sd.nameId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", R.string.app_name);
		sd.defaultValue = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		sd.exposeInLocale = parser.getAttributeBooleanValue("http://keyeslabs.com/schemas/screebl", "exposeInLocale", false);
	}

	private void instrumentListAttributes(XmlResourceParser parser, SettingDescriptor sd) {
		this.instrumentCommonAttributes(parser, sd);
		// List descriptors also need entries and entryValues. When either is absent, the matching
		// lock-level array is used instead.
		sd.entriesId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", R.array.prefs_lock_level_entries);
		sd.entriesValuesId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entryValues", R.array.prefs_lock_level_entry_values);
	}
	
	private String getAttributeValue(Node node, String namespaceUri, String attrName) {
		String ret;

		if (node.getNodeType() != Node.ELEMENT_NODE) {
			throw new RuntimeException("Can only retrieve attribute values on nodes of type ELEMENT");
		}

		NamedNodeMap a = node.getAttributes();
		Node n = a.getNamedItemNS(namespaceUri, attrName);

		if (n == null) {
			ret = null;
		}
		else {
			ret = n.getNodeValue();
		}

		return(ret);	
	}

	/**
	 * Setup the RangeBar.
	 * 
	 * @param pRangeBar
	 * @param pMin
	 * @param pMax
	 */
	private void initRangeBar(RangeBar pRangeBar, int pMin, int pMax) {
		pRangeBar.setSpectrumMin(0);
		pRangeBar.setSpectrumMax(90);
		pRangeBar.setRangeMax(85);
		pRangeBar.setRangeMin(35);
		pRangeBar.setLowerBoundMin(5);
		pRangeBar.setUpperBoundMax(90);
		pRangeBar.setValueUnits("°");
		pRangeBar.setLowerBoundValue(pMin);
		pRangeBar.setUpperBoundValue(pMax);
	}

	@Override
	public void finish() {
		// The result is set before super.finish() so the host receives it. When isCanceled() is
		// true, no result is set here.
		if (!this.isCanceled()) {
			Bundle lReturnVals = this.createBundleFromCurrentState();
	        final Intent returnIntent = new Intent();
	        String lBlurb = "Screebl ";
	        lBlurb += "Configured";
	        
	        returnIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BLURB, lBlurb);
	        returnIntent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, lReturnVals);
	
	        this.setResult(RESULT_OK, returnIntent);
		}
        super.finish();
    }
	
	private Bundle createBundleFromCurrentState() {
		Bundle lRet = new Bundle();
		LinearLayout container = (LinearLayout)this.findViewById(R.id.settingsContainer);
		for (String key : this.orderedDescriptors) {
			SettingDescriptor sd = this.descriptors.get(key);
			
			// Views are found by the tags set in createViewFromSettingDescriptor. The run-state
			// row has a 'use' checkbox too, because it is built as a LIST row.
			CheckBox usedCb = (CheckBox)container.findViewWithTag(key + LocaleConstants.IS_USED);
			if (usedCb != null) {
				boolean isUsed = usedCb.isChecked();
				lRet.putBoolean(LocaleConstants.encodeKey(key) + LocaleConstants.IS_USED, isUsed);
			}
			
			if (sd.type == SettingDescriptor.TYPE.BOOLEAN) {
				CheckBox cb = (CheckBox)container.findViewWithTag(key);
				boolean lVal = cb.isChecked();
				lRet.putBoolean(LocaleConstants.encodeKey(key), lVal);
			}
			else if (sd.type == SettingDescriptor.TYPE.LIST) {
				Spinner sp = (Spinner)container.findViewWithTag(key);
				String[] lVals = this.getResources().getStringArray(sd.entriesValuesId);
				// The selected position indexes the entry values; for example, position 2 stores
				// lVals[2], the value paired with the third label.
				String lVal = lVals[sp.getSelectedItemPosition()];
				lRet.putString(LocaleConstants.encodeKey(key), lVal);
			}
			else if (sd.type == SettingDescriptor.TYPE.COLOR) {
			}
			else if (sd.type == SettingDescriptor.TYPE.RANGE) {
				RangeBar rb = (RangeBar)container.findViewWithTag(key);
				// The same marker init writes, so a saved or returned bundle is walked the same
				// way by populateUi.
				lRet.putString(LocaleConstants.encodeKey(key), "RangeBar");
				lRet.putInt(LocaleConstants.encodeKey(key) + LocaleConstants.RANGE_MIN, rb.getLowerBoundValue());
				lRet.putInt(LocaleConstants.encodeKey(key) + LocaleConstants.RANGE_MAX, rb.getUpperBoundValue());
			}
		}
		return(lRet);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState)
	{
		super.onRestoreInstanceState(pSavedInstanceState);
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle pOutState)
	{
		super.onSaveInstanceState(pOutState);
		// Merging the current UI state into the saved bundle lets onCreate rebuild the rows
		// directly from it after a restart.
		pOutState.putAll(this.createBundleFromCurrentState());
	}
	
	/**
	 * Plain data holder filled by parseDescriptors. Resource ids are stored as ints, and key is
	 * the raw preference key, encoded only when written to a bundle.
	 */
	public static class SettingDescriptor {
		public static enum TYPE {
			BOOLEAN,
			LIST,
			COLOR,
			RANGE,
			UNKNOWN,
		}
		
		private TYPE setTypeFromNodeName(String type) {
			return(
					type.equals("com.galrilor.screebl.prefs.RegisteredUserCheckboxPreference") ? TYPE.BOOLEAN :
						type.equals("CheckBoxPreference") ? TYPE.BOOLEAN :
						type.equals("com.galrilor.screebl.prefs.SimpleColorPickerPreference") ? TYPE.COLOR :
							type.equals("com.galrilor.screebl.prefs.RegisteredUserListPreference") ? TYPE.LIST :
								type.equals("ListPreference") ? TYPE.LIST : TYPE.UNKNOWN
			);
		}
		public TYPE type;
		public int nameId;
		public int descriptionId;
		/**
		 * True for descriptors read from the XML and false for the run-state descriptor.
		 */
		public boolean fromPreferences = false;
		public String key;
		public int entriesId;
		/**
		 * Parallel to entriesId: index i of each array describes the same choice.
		 */
		public int entriesValuesId;
		public String defaultValue;
		/**
		 * parseDescriptors keeps only descriptors with this flag set.
		 */
		public boolean exposeInLocale;
		
		
		/**
		 * A new descriptor is BOOLEAN until parseDescriptors sets its real type.
		 */
		public SettingDescriptor() {
			this.fromPreferences = false;
			this.type = SettingDescriptor.TYPE.BOOLEAN;
		}
	}

}
