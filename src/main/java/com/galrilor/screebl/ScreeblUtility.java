/*
 * Static helpers shared by the service and the screens. Upgrade prompts and Pro badges go through
 * the config provider held by the service. Device-admin invites and the pocket-mode blank screen
 * are started as new tasks. Analytics sessions open and close around activity lifetimes. The
 * newest video of a playlist is read from its feed, and per-video flags in the default shared
 * preferences let each video be announced once. The class keeps no state of its own.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrilor.util.PlaylistId;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the service, the activities and the preferences.
 */
public class ScreeblUtility {

	private static final String VIDEO_FEED_URL = "https://www.youtube.com/feeds/videos.xml?playlist_id=";

	private static final String PREF_ADMIN_INVITED = "deviceAdminInvited";

	/**
	 * Prefix only; each video id is appended to form its own boolean key.
	 */
	private static final String PREF_VIDEO_NOTIFIED = "videoNotified.";

	/**
	 * Tells the user that this is in the Pro version, with a way to upgrade.
	 */
	public static void showUpgradeDialog(final Context pContext) {
		new AlertDialog.Builder(pContext)
				.setTitle(R.string.pro_only)
				.setMessage(R.string.pro_only_msg)
				.setPositiveButton(R.string.config_upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {
						// The cast needs pContext to be an Activity; any other Context throws
						// ClassCastException when the button is pressed.
						ScreeblBackgroundService.getConfigProvider().handleUpgradeRequest((Activity) pContext);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Puts a Pro badge beside the row's title while the licence is not purchased.
	 */
	public static void augmentPreferenceViewAsProOnly(Preference pPreference, View pView) {
		ScreeblConfigProvider lProvider = ScreeblBackgroundService.getConfigProvider();
		TextView lTitle = (TextView) pView.findViewById(android.R.id.title);
		// No title view or no provider means no badge; the drawable goes in the right-hand slot,
		// after the title text.
		if (lTitle != null && lProvider != null
				&& lProvider.getLicenseLevel(pPreference.getContext()) != ScreeblConfigProvider.LicenseLevel.PURCHASED) {
			lTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pro_badge, 0);
		}
	}

	public static void activateDeviceAdmin(Context pContext, ComponentName pDeviceAdminReceiver) {
		Intent lIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		lIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, pDeviceAdminReceiver);
		lIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				pContext.getResources().getString(R.string.device_admin_description));
		// NEW_TASK lets a service or another non-Activity context start the screen; without it
		// startActivity throws.
		lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(lIntent);
	}

	/**
	 * Pocket mode without device admin: the first time, invites the user to activate it; after
	 * that, blanks the screen instead of locking it.
	 */
	public static void inviteToActivateAdmin(Context pContext, SharedPreferences pPrefs,
			ComponentName pDeviceAdminReceiver) {
		if (!pPrefs.getBoolean(PREF_ADMIN_INVITED, false)) {
			// The flag is committed before the screen opens, so a user who declines is not asked
			// again: the next call goes to the blank screen instead.
			pPrefs.edit().putBoolean(PREF_ADMIN_INVITED, true).commit();
			activateDeviceAdmin(pContext, pDeviceAdminReceiver);
		} else if (!ScreeblBackgroundService.isScreenTurnedOffByAutoPocket()) {
			Intent lBlank = new Intent(pContext, ScreeblScreenBlank.class);
			lBlank.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pContext.startActivity(lBlank);
			ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(true);
		}
	}

	public static void startFlurrySession(Context pContext, ScreeblConfigProvider pProvider) {
		if (pProvider != null) {
			FlurryAgent.onStartSession(pContext, pProvider.getConfigOption(ScreeblConfigProvider.CONFIG_FLURRY_KEY));
		}
	}

	public static void stopFlurrySession(Context pContext) {
		FlurryAgent.onEndSession(pContext);
	}

	/**
	 * Reads the playlist's feed and returns the video id of its newest entry, or null when it has
	 * none.
	 */
	public static String queryLatestPlaylistVideo(PlaylistId pPlaylistId) throws Exception {
		// A system property may replace the base URL, and the id is appended as it is. Network and
		// parse failures propagate to the caller.
		String lUrl = System.getProperty("screebl.videoFeedUrl", VIDEO_FEED_URL) + pPlaylistId.getId();
		InputStream lIn = new URL(lUrl).openStream();
		NodeList lEntries;
		try {
			lEntries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lIn).getElementsByTagName("entry");
		} finally {
			// The loop below still works after the close because parse has built the whole DOM in
			// memory before returning.
			lIn.close();
		}
		String lNewestId = null;
		String lNewestPublished = null;
		for (int i = 0; i < lEntries.getLength(); i++) {
			Element lEntry = (Element) lEntries.item(i);
			String lPublished = textOf(lEntry, "published");
			// The first entry is taken unconditionally. A later entry wins only if both published
			// texts are present and its text compares greater as a string. For example, entries
			// published A, then C, then B pick C. An entry without a published text never
			// displaces an earlier pick.
			if (lNewestId == null || (lPublished != null && lNewestPublished != null && lPublished.compareTo(lNewestPublished) > 0)) {
				// The factory is not namespace-aware by default, so the prefixed tag name matches
				// as written.
				lNewestId = textOf(lEntry, "yt:videoId");
				lNewestPublished = lPublished;
			}
		}
		return lNewestId;
	}

	private static String textOf(Element pElement, String pTag) {
		NodeList lNodes = pElement.getElementsByTagName(pTag);
		// Searches all descendants, not only direct children, and returns the first match trimmed.
		return lNodes.getLength() == 0 ? null : lNodes.item(0).getTextContent().trim();
	}

	public static boolean hasVideoBeenNotified(Context pContext, String pVideoId) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(PREF_VIDEO_NOTIFIED + pVideoId, false);
	}

	public static void markVideoAsNotified(Context pContext, String pVideoId) {
		PreferenceManager.getDefaultSharedPreferences(pContext).edit().putBoolean(PREF_VIDEO_NOTIFIED + pVideoId, true).commit();
	}

	/**
	 * Selects the position of pValue in pValues; a value that is not there leaves the spinner as
	 * it is.
	 */
	public static void setSpinnerFromValue(Spinner pSpinner, String[] pValues, String pValue) {
		for (int i = 0; i < pValues.length; i++) {
			// The first equal entry wins; a null pValue matches nothing.
			if (pValues[i].equals(pValue)) {
				pSpinner.setSelection(i);
				return;
			}
		}
	}

	public static String getValueFromSpinner(Spinner pSpinner, String[] pValues) {
		// Assumes a selection: with none, the position is -1 and the array index throws.
		return pValues[pSpinner.getSelectedItemPosition()];
	}
}
