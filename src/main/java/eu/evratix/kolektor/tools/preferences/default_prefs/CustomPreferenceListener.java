/*
 * Callback with one action, createFile, for implementers to supply.
 */
package eu.evratix.kolektor.tools.preferences.default_prefs;

public interface CustomPreferenceListener {
	
	void createFile();

}
