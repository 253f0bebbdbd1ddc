/*
 * Main settings page. onCreate stores the fragment in a static field for getInstance, then wires
 * the account, security proxy, advanced, about and feedback entries, each of which opens its own
 * activity on click. The account entry also mirrors the registration state:
 * registrationStateChanged posts through mHandler to setAccountIconAndState, which picks the icon
 * and summary from the default proxy config. Further helpers set up ports, transports, media
 * encryption, IPv6, DTMF, echo-canceller calibration and video; most store the choice, update the
 * summary and push it to LanremexManager or the core.
 */
package org.lanremex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import org.lanremex.core.LanremexCore;
import org.lanremex.core.LanremexCoreException;
import org.lanremex.core.LanremexProxyConfig;
import org.lanremex.mediastream.Log;
import org.lanremex.mediastream.video.capture.hwconf.Hacks;

/**
 * 设置主界面的 Fragment
 *
 */
public class LanremexSettingPreferenceFragment extends PreferencesListFragment implements LanremexManager.EcCalibrationListener {
	/**
	 * Set in onCreate and not reset anywhere in this class, so getInstance returns null until the
	 * first onCreate and the most recently created fragment after that.
	 */
	private static LanremexSettingPreferenceFragment instance;
	/**
	 * Echo-canceller calibration entry, assigned only in initCancellerPreference and read by
	 * startEcCalibration and the calibration callback.
	 */
	private Preference ecCalibratePref;

	private Preference settingAccount;
	private Preference settingSecure;
	private Preference settingAdvance;
	private Preference settingAbout;
	

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; registration and calibration callbacks go through it before touching
     * preferences.
     */
    private Handler mHandler = new Handler();

    /**
     * Generic listener that copies the new value into the summary and accepts the change.
     */
    Preference.OnPreferenceChangeListener preferenceChangedListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary(newValue.toString());
			return true;
		}
	};

    public LanremexSettingPreferenceFragment() {
		super(R.xml.lanremex_preference);
	}
    
    public static LanremexSettingPreferenceFragment getInstance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Published before the init steps, so a caller reaching this fragment through getInstance
		// may still find settingAccount null.
		instance = this;
		initAccount();
		initSecure();
		initAdvance();
		initAbout();
		initFeedBack();
	}
	
	private void initFeedBack() {
		Preference feedback = findPreference(getString(R.string.pref_about_feedback));
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getActivity(), LanremexFeedbackActivity.class));
					return false;
				}
		});
	}

	/**
	 * Replaces the account entry's title; initAccount must have run first, because settingAccount
	 * is null before that.
	 */
	public void updateDisplayAccountInfo(String accountInfo) {
		settingAccount.setTitle(accountInfo);
	}
	
	/**
	 * The callback may arrive off the UI thread, so the update is posted. It is ignored while
	 * LanremexService is not ready. The null check covers events that arrive before initAccount has
	 * run.
	 */
	public void registrationStateChanged(final LanremexCore.RegistrationState state) {
		if(LanremexService.isReady()){
			mHandler.post(new Runnable() {	
				@Override
				public void run() {
					if (settingAccount != null) {
						setAccountIconAndState(state);
					}	
				}
			});
		}
	}
    
	private void setAccountIconAndState(LanremexCore.RegistrationState state) {
		try {
			// Without a manager instance nothing is updated, and only a console line is printed.
			if (!LanremexManager.isInstanciated()) {
				System.out.println("manager.isNotInstanciated");
			} else {
				int icon = 0;

				// With no default proxy config, the entry shows the default icon and the
				// not-connected summary (未连接) and the method returns early.
				LanremexProxyConfig dftProxy = LanremexManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig();
				if (dftProxy == null) {
					icon = R.drawable.gh_setting_account_default;
					settingAccount.setSummary("未连接");
					settingAccount.setIcon(icon);
					return;
				} 
			    

				boolean defaultAccountConnected = dftProxy.isRegistered();
				
				// Logged in (已登录) is shown only when the state is RegistrationOk and the default
				// proxy also reports it is registered. RegistrationOk with an unregistered proxy
				// falls to the last branch and shows not connected. Progress shows logging in and
				// Failed shows login failed, both with the default icon.
				if (state == LanremexCore.RegistrationState.RegistrationOk && defaultAccountConnected) {
					icon = R.drawable.gh_setting_account_online;
					settingAccount.setSummary(Html.fromHtml("<font color='#259b23'>已登录</font>"));
				} else if (state == LanremexCore.RegistrationState.RegistrationProgress) {
					icon = R.drawable.gh_setting_account_default;
					settingAccount.setSummary("正在登录");
				} else if (state == LanremexCore.RegistrationState.RegistrationFailed) {
					icon = R.drawable.gh_setting_account_default;
					settingAccount.setSummary("登录失败");
				} else {
					icon = R.drawable.gh_setting_account_default;
					settingAccount.setSummary("未连接");
				}
				settingAccount.setIcon(icon);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the fragment, so two calls never run this block at once. It starts
	 * calibration with this fragment as the listener, shows the calibrating summary, then writes
	 * false to the calibration preference. If the core throws, only a warning is logged, and the
	 * summary and preference are left unchanged.
	 */
	private synchronized void startEcCalibration() {
		try {
			LanremexManager.getInstance().startEcCalibration(this);
			ecCalibratePref.setSummary(R.string.ec_calibrating);
			ecCalibratePref.getEditor().putBoolean(getString(R.string.pref_echo_canceller_calibration_key), false).commit();
		} catch (LanremexCoreException e) {
			
			Log.w(e, "Cannot calibrate EC");
		}
	}

	// 账号信息
	private void initAccount() {
		settingAccount = findPreference(R.string.pref_setting_account);
		settingAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(),LanremexSettingAccountActivity.class));
				// Returning false leaves the click unconsumed after the activity starts; the other
				// navigation entries follow the same pattern.
				return false;
			}
		});
		
		//显示当前注册状态
		if(LanremexService.isReady()){
			setAccountIconAndState(LanremexService.instance().getRegistrationState());
		}
	}

	// 安全代理
	private void initSecure() {
		settingSecure = findPreference(R.string.pref_setting_secure);
		settingSecure.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(),LanremexSettingSecureActivity.class));
				return false;
			}
		});
	}

	// 高级设置
	private void initAdvance() {
		settingAdvance = findPreference(R.string.pref_setting_advance);
		settingAdvance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(),LanremexSettingAdvanceActivity.class));
				return false;
			}
		});
	}

	// 关于
	private void initAbout() {
		settingAbout = findPreference(R.string.pref_setting_about);
		settingAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(),LanremexSettingAboutActivity.class));
				return false;
			}
		});
	}

	/**
	 * Runs the network-related setup helpers in sequence; each finds its own preferences by key,
	 * so none passes data to the next.
	 */
	@SuppressWarnings("unused")
	private void initNetworkPreferenceScreen() {
		initPortPreference();
		initializeTransportPreferences();
		initializeMediaEncryptionPreferences();
		initIPv6OrIPv4();
		initDTMFPreferences();
	}
	
	private void initPortPreference() {
		final CheckBoxPreference useRandomPort = (CheckBoxPreference) findPreference(R.string.pref_transport_use_random_ports_key);
		final Preference sipPort = findPreference(R.string.pref_sip_port_key);

		// The fixed SIP port can be edited only while random ports are off, and the listener below
		// keeps this in step with the checkbox.
		sipPort.setEnabled(!useRandomPort.isChecked());
		useRandomPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked  = (Boolean) newValue;
                sipPort.setEnabled(!isChecked);
                
                // Reapplies the core's signaling transports through LanremexManager after the
                // change.
                initPortAndTransport();
                return true;
			}
		
		});
		
		String portNum = PreferencesUtil.getString(R.string.pref_sip_port_key, R.string.pref_sip_port_default);
		sipPort.setSummary(portNum);
        sipPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	sipPort.setSummary(newValue.toString());
            	// Stored before initPortAndTransport runs, because the framework saves the new
            	// value only after this listener returns true.
            	PreferencesUtil.putString(R.string.pref_sip_port_key, newValue.toString());

            	initPortAndTransport();
            	return true;
            }
        });
	}
	
	private void initializeTransportPreferences() {
		// Labels and values are kept in parallel lists, so index i of one names index i of the
		// other; the listener relies on this to map a chosen value to its label.
		final List<CharSequence> transportEntries = new ArrayList<CharSequence>();
		final List<CharSequence> transportEntryValues = new ArrayList<CharSequence>();

		transportEntries.add(getString(R.string.pref_transport_udp));
		transportEntryValues.add(getString(R.string.pref_transport_udp_key));

		transportEntries.add(getString(R.string.pref_transport_tcp));
		transportEntryValues.add(getString(R.string.pref_transport_tcp_key));
		// TLS is offered only when the market flag does not disable security features, giving UDP,
		// TCP, TLS in that case and just UDP and TCP otherwise.
		if(!getResources().getBoolean(R.bool.disable_all_security_features_for_markets)){
			transportEntries.add(getString(R.string.pref_transport_tls));
			transportEntryValues.add(getString(R.string.pref_transport_tls_key));
		}
		
        final ListPreference transport = (ListPreference) findPreference(R.string.pref_transport_key);
		CharSequence[] contents = new CharSequence[transportEntries.size()];
        transportEntries.toArray(contents);
		transport.setEntries(contents);
		contents = new CharSequence[transportEntryValues.size()];
        transportEntryValues.toArray(contents);
		transport.setEntryValues(contents);
		transport.setSummary(transport.getEntry());
		
		
		transport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {

					// With values [udp key, tcp key], choosing the tcp key gives indexOf 1, so the
					// TCP label becomes the summary.
					transport.setSummary(transportEntries.get(transportEntryValues.indexOf(newValue.toString())));
					PreferencesUtil.putString(R.string.pref_transport_key,newValue.toString());
	            	
					initPortAndTransport();
					return true;
				}

			});
  
	}
	
	private void initializeMediaEncryptionPreferences() {
		// Any exception while fetching the core is ignored; lc stays null, and the code falls
		// through to the none-only list.
		LanremexCore lc = null;
		try {
			lc = LanremexManager.getLcIfManagerNotDestroyedOrNull();
		} catch (Exception e) {}

		final List<CharSequence> mencEntries = new ArrayList<CharSequence>();
		final List<CharSequence> mencEntryValues = new ArrayList<CharSequence>();

		// None is always the first option, whatever the core supports.
		mencEntries.add(getString(R.string.media_encryption_none));
		mencEntryValues.add(getString(R.string.pref_media_encryption_key_none));

		final ListPreference mencPref = (ListPreference) findPreference(R.string.pref_media_encryption_key);
		if (lc != null && !getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
			boolean hasZrtp = lc.mediaEncryptionSupported(LanremexCore.MediaEncryption.ZRTP);
			boolean hasSrtp = lc.mediaEncryptionSupported(LanremexCore.MediaEncryption.SRTP);
			
			// With neither SRTP nor ZRTP supported, the list is disabled and keeps its XML
			// entries. Otherwise SRTP is added before ZRTP, so full support yields none, SRTP,
			// ZRTP.
			if (!hasSrtp && !hasZrtp) {
				mencPref.setEnabled(false);
			} else {
				if (hasSrtp) {
					mencEntries.add(getString(R.string.media_encryption_srtp));
					mencEntryValues.add(getString(R.string.pref_media_encryption_key_srtp));
				}

				if (hasZrtp) {
					mencEntries.add(getString(R.string.media_encryption_zrtp));
					mencEntryValues.add(getString(R.string.pref_media_encryption_key_zrtp));
				}
				
				CharSequence[] contents = new CharSequence[mencEntries.size()];
		        mencEntries.toArray(contents);
				mencPref.setEntries(contents);
				contents = new CharSequence[mencEntryValues.size()];
		        mencEntryValues.toArray(contents);
				mencPref.setEntryValues(contents);
				mencPref.setDefaultValue(getString(R.string.media_encryption_none));
			}
			
			mencPref.setSummary(mencPref.getEntry());

			// The listener is attached only in this branch, when a core exists and security
			// features are allowed, even if the list was just disabled.
			mencPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,Object newValue) {
		            	mencPref.setSummary(mencEntries.get(mencEntryValues.indexOf(newValue.toString())));
		            	PreferencesUtil.putString(R.string.pref_media_encryption_key,newValue.toString());
		            	LanremexManager.getInstance().initMediaEncryption();
						return true;
					}

			});

		} else {
			// Without a core, or with security features disabled, the list holds only the none
			// option and gets no change listener.
			CharSequence[] contents = new CharSequence[mencEntries.size()];
	        mencEntries.toArray(contents);
			mencPref.setEntries(contents);
			contents = new CharSequence[mencEntryValues.size()];
	        mencEntryValues.toArray(contents);
			mencPref.setEntryValues(contents);
			
		    mencPref.setDefaultValue(getString(R.string.media_encryption_none));
		}
	}
	
	private void initIPv6OrIPv4() {
		CheckBoxPreference useIPv6 = (CheckBoxPreference) findPreference(R.string.pref_ipv6_key);
		useIPv6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				// The new checkbox value goes straight to the core; the framework persists it
				// after true is returned.
				LanremexManager.getLc().enableIpv6((Boolean) newValue);
				return true;
			}
		});
	}
	
	private void initDTMFPreferences() {
		final List<CharSequence> dtmfEntries = new ArrayList<CharSequence>();
		final List<CharSequence> dtmfEntryValues = new ArrayList<CharSequence>();
		
		// The labels read "Send SIP INFO DTMFs" and "Send RFC2833 DTMFs" and line up by index with
		// the two value keys below.
		dtmfEntries.add("发送 SIP INFO DTMFs");
		dtmfEntries.add("发送 RFC2833 DTMFs");
		
		dtmfEntryValues.add(getString(R.string.pref_sipinfo_dtmf_key));
		dtmfEntryValues.add(getString(R.string.pref_rfc2833_dtmf_key));
		
		final ListPreference dtmf = (ListPreference) findPreference(R.string.pref_dtmf_key);
		dtmf.setEntries(dtmfEntries.toArray(new CharSequence[0]));
		dtmf.setEntryValues(dtmfEntryValues.toArray(new CharSequence[0]));

		dtmf.setSummary(dtmf.getEntry());

		
		dtmf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
	            	dtmf.setSummary(dtmfEntries.get(dtmfEntryValues.indexOf(newValue.toString())));
	            	// The value is stored before setDTMF is called, because the framework persists
	            	// it only after this listener returns.
	            	PreferencesUtil.putString(R.string.pref_dtmf_key,newValue.toString());
	            	
	            	LanremexManager.getInstance().setDTMF();
	            	
					return true;
				}

		});
	}
	
	/**
	 * Reads the core's current signaling transport ports and hands them back to LanremexManager to
	 * apply from configuration. It is shared by the random-port, port and transport listeners.
	 */
	private void initPortAndTransport() {
    	LanremexCore.Transports initialTransports = LanremexManager.getLc().getSignalingTransportPorts();
    	LanremexManager.getInstance().setSignalingTransportsFromConfiguration(initialTransports);
    }
	
	private void initCancellerPreference() {
		ecCalibratePref = findPreference(R.string.pref_echo_canceller_calibration_key);
		ecCalibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startEcCalibration();
					return false;
				}
		});
	
		// Where Hacks reports a built-in echo canceller, the entry is switched to the hidden
		// layout rather than removed, so ecCalibratePref still refers to it.
		if (Hacks.hasBuiltInEchoCanceller()) {
			findPreference(R.string.pref_echo_canceller_calibration_key).setLayoutResource(R.layout.hidden);
		}
	}
	
	private void initVideoPreference() {
		CheckBoxPreference enableVideo = (CheckBoxPreference) findPreference(R.string.pref_video_enable_key);
		enableVideo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				// The same boolean is passed as both arguments of enableVideo.
				LanremexManager.getLc().enableVideo((Boolean) newValue, (Boolean) newValue);
				return true;
			}
		});
	}
	
	/**
	 * Takes a string resource id, resolves the key with getString and asks the preference manager
	 * for the matching preference.
	 */
	private Preference findPreference(int key){	  	
    	return getPreferenceManager().findPreference(getString(key));				
	}
	
	@Override
	public void onEcCalibrationStatus(final LanremexCore.EcCalibratorStatus status, final int delayMs) {
		// Posted through mHandler before touching ecCalibratePref. DoneNoEcho, Done and Failed
		// each set a summary. Done formats delayMs into the calibrated text, so 120 fills in 120.
		// Any other status leaves the summary unchanged.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (status == LanremexCore.EcCalibratorStatus.DoneNoEcho) {
					ecCalibratePref.setSummary(R.string.no_echo);
				} else if (status == LanremexCore.EcCalibratorStatus.Done) {
					ecCalibratePref.setSummary(String.format(getString(R.string.ec_calibrated), delayMs));
				} else if (status == LanremexCore.EcCalibratorStatus.Failed) {
					ecCalibratePref.setSummary(R.string.failed);
				}
			}
		});
	}
}
