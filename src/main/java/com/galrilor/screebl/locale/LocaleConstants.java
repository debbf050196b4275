/*
 * Holds the bundle keys shared by the Locale plug-in classes, plus helpers that add and remove the
 * common key prefix. FireLocaleReceiver strips the prefix with decodeKey to get a preference name.
 * It also appends IS_USED, RANGE_MIN or RANGE_MAX to a key to find that key's companion entries.
 * The condition keys are written by EditConditionActivity and read back there and by
 * QueryReceiver.
 */
package com.galrilor.screebl.locale;

final class LocaleConstants {

	  /**
	   * Held without the prefix. In a bundle it appears as encodeKey(RUN_STATE), and
	   * FireLocaleReceiver compares the decoded key against this value.
	   */
	  public static final String RUN_STATE = "locale_run_state";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_NOTIFICATIONS = "com.galrilor.screebl.extra.NOTIFICATIONS";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_INCALLBEHAVIOR = "com.galrilor.screebl.extra.INCALLBEHAVIOR";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_DOCKED = "com.galrilor.screebl.extra.DOCKED";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_SAMPLEFREQUENCY = "com.galrilor.screebl.extra.SAMPLEFREQUENCY";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_TIMEOUT = "com.galrilor.screebl.extra.TIMEOUT";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_AXISVARIANCE = "com.galrilor.screebl.extra.AXISVARIANCE";
	  protected static final String LOCALE_SETTING_BUNDLE_KEY_PORTRAIT_MIN = "com.galrilor.screebl.extra.PORTRAIT_MIN";
	  protected static final String LOCALE_SETTING_BUNDLE_KEY_PORTRAIT_MAX = "com.galrilor.screebl.extra.PORTRAIT_MAX";
	  protected static final String LOCALE_SETTING_BUNDLE_KEY_LANDSCAPE_MIN = "com.galrilor.screebl.extra.LANDSCAPE_MIN";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_LANDSCAPE_MAX = "com.galrilor.screebl.extra.LANDSCAPE_MAX";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_INVERSION = "com.galrilor.screebl.extra.INVERSION";
	  protected static final String LOCALE_SETTING_BUNDLE_KEY_ENABLED = "com.galrilor.screebl.extra.ENABLED";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_BRIGHTNESS = "com.galrilor.screebl.extra.BRIGHTNESS";
	  public static final String LOCALE_SETTING_BUNDLE_KEY_FIRE_LOCALE_CONDITION_INTENTS = "com.galrilor.screebl.extra.FIRE_LOCALE_CONDITION_INTENTS";
	  public static final String LOCALE_CONDITION_BUNDLE_KEY_IN_RANGE = "com.galrilor.screebl.extra.condition.IN_RANGE";
	  public static final String LOCALE_CONDITION_BUNDLE_KEY_OUT_OF_RANGE = "com.galrilor.screebl.extra.condition.OUT_OF_RANGE";
	  public static final String LOCALE_CONDITION_BUNDLE_KEY_DELAY = "com.galrilor.screebl.extra.condition.DELAY";
	  
	  public static final String RANGE_MIN = "_MIN";
	  public static final String RANGE_MAX = "_MAX";
	  /**
	   * Suffix of a setting key's boolean companion; key plus IS_USED set to true means the
	   * setting should be applied.
	   */
	  public static final String IS_USED = "_IS_USED";

	  public static final String LOCALE_SETTING_PREFIX = "com.galrilor.screebl.";
	  
	  /** Prevents this class from being instantiated. */
	  private LocaleConstants() {
		  // Throwing here means even reflective instantiation can't produce an object.
		  throw new UnsupportedOperationException("LocaleConstants(): Cannot instantiate LocaleConstants"); //$NON-NLS-1$
	  }
	  
	  // Use encode and decode key to prepend these constants to the bundle keys
	  public static String encodeKey(final String pKey) {
		  // decodeKey(encodeKey(k)) returns k for any non-null k.
		  return LOCALE_SETTING_PREFIX+pKey;
	  }
	  
	  public static String decodeKey(final String pKey) {
		  if (pKey == null) return null;
		  // Assumes pKey starts with the prefix. A key shorter than the prefix throws
		  // StringIndexOutOfBoundsException, and a key with any other start simply loses its first
		  // 21 characters.
		  return pKey.substring(LOCALE_SETTING_PREFIX.length());
	  }
}
