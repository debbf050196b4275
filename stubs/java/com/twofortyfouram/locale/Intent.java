/*
 * Stand-in for the Locale host's constants (com.twofortyfouram.locale.Intent): only the ones this
 * plug-in uses, with the values the plug-in already spells out.
 */
package com.twofortyfouram.locale;

public final class Intent {
	public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	public static final String ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	private Intent() {
	}
}
