/*
 * Advanced settings page whose preference tree comes from the advance preference XML given to the
 * parent constructor. onCreate wires only the Wi-Fi-only checkbox, which stores the new flag and
 * asks LanremexManager to re-evaluate network reachability. Helper setups for the STUN server and
 * the NAT traversal mode store their values through PreferencesUtil, then call setStunServer. The
 * NAT list caches its entries and entry values in fields, so getIndexFromValue can map a chosen
 * value back to its label.
 */
package org.lanremex;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

public class LanremexSettingAdvanceFragment extends PreferencesListFragment implements Preference.OnPreferenceChangeListener {
	/**
	 * Labels and values of the NAT-way list, filled by initNATPreference. The two arrays are
	 * index-aligned and must be set before getIndexFromValue runs.
	 */
	private CharSequence[] entries;
	private CharSequence[] entryValues;

	public LanremexSettingAdvanceFragment() {
		super(R.xml.lanremex_advance_preference);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    initWifiPreference();
	}
	
	private void initWifiPreference() {
		CheckBoxPreference p = (CheckBoxPreference) findPreference(getString(R.string.pref_wifi_only_key));
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The flag is stored explicitly before the reachability update, because the
				// preference framework saves the new value only after this listener returns true.
				PreferencesUtil.putBoolean(R.string.pref_wifi_only_key,(Boolean) newValue);
				LanremexManager.getInstance().updateNetworkReachability();
				return true;
			}
		});
	}
	
	private void initNATPreference() {
		final EditTextPreference stun = (EditTextPreference) findPreference(getString(R.string.pref_stun_server_key));
		String lStun = PreferencesUtil.getString(R.string.pref_stun_server_key,R.string.pref_stun_server_default);
		// The summary shows the stored STUN server, or the default string resource when none is
		// stored.
		stun.setSummary(lStun);
		stun.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					stun.setSummary(newValue.toString());
					PreferencesUtil.putString(R.string.pref_stun_server_key,newValue.toString());
					LanremexManager.getInstance().setStunServer();
					return true;
				}
		});

		final ListPreference natWay = (ListPreference) findPreference(getString(R.string.pref_nat_way_key));
		entries = natWay.getEntries();
		entryValues = natWay.getEntryValues();
		natWay.setSummary(natWay.getEntry());
		natWay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					String value = newValue.toString();
					natWay.setSummary(entries[getIndexFromValue(value)]);
					// The value selects the traversal mode: the ICE key turns ICE on and UPnP off,
					// the UPnP key does the reverse, and any other value turns both off, so at
					// most one is ever enabled.
					if (value.equals(getString(R.string.pref_ice_enable_key))) {
						PreferencesUtil.putBoolean(R.string.pref_ice_enable_key,true);
						PreferencesUtil.putBoolean(R.string.pref_upnp_enable_key,false);
					} else if (value.equals(getString(R.string.pref_upnp_enable_key))) {
						PreferencesUtil.putBoolean(R.string.pref_ice_enable_key,false);
						PreferencesUtil.putBoolean(R.string.pref_upnp_enable_key,true);
					} else {
						PreferencesUtil.putBoolean(R.string.pref_ice_enable_key,false);
						PreferencesUtil.putBoolean(R.string.pref_upnp_enable_key,false);
					}

					LanremexManager.getInstance().setStunServer();
					return true;
				}
			});
	}
	
	private int getIndexFromValue(String value) {
		// Linear search over entryValues that returns the first matching index, or -1 when no
		// value matches; for values [a, b, c], the value "b" gives 1.
		int found = -1;
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].equals(value)) {
				found = i;			
				break;
			}
		}
		return found;
	}
	
	private void initUpdateEnterpriseContacts() {
		Preference updateEnterpriseContacts = findPreference(getString(R.string.pref_contacts_update_manual));
		updateEnterpriseContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				return false;
			}
		});
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		return false;
	}
}
