/*
 * Declares the events a config provider pushes to its clients, each delivered in turn to every
 * registered listener by the provider's notifier methods.
 */
package com.galrilor.screebl;

public interface ScreeblConfigProviderCallbacks {

	public void showError(String msg, Throwable t);

	public void updateUi();

	public void indicateBusy(String msg, boolean isBusy);

	public void upgradeSuccessful();
	
	public void licenseCheckComplete(ScreeblConfigProvider.LicenseLevel level);
}
