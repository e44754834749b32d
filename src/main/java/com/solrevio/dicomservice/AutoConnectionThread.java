/*
 * A background thread that turns Wi-Fi on, picks the strongest access point advertising a fixed
 * SSID and joins it with a WPA pre-shared key. It then waits until DHCP supplies a server address,
 * which it publishes through the static getServerIp. run drives the sequence: enableWifi, then up
 * to two rounds of scan, add network, enable, acquireLocks and ensureWifi. Progress and the
 * outcome go to the AutoConnectionFeedBack listener, which must be set before start because run
 * calls it without a null check. stopExecution, callable from another thread, tears down netId and
 * the locks and sets the volatile pleaseStop flag. The waits in enableWifi, tryToConnect,
 * verifySupplicantState and isConnected poll that flag.
 */
package com.solrevio.dicomservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.solrevio.sonic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AutoConnectionThread extends Thread {

	private static final String sharedKey = "YOUR_PRESHARED_KEY";
	private static final String ssid = "MobileExport";

	/**
	 * Static, so it is shared by all instances. isConnected sets it from the DHCP server address
	 * and resets it to "" while DhcpInfo is null.
	 */
	private static String sServerIp = "";

	/**
	 * Volatile so that a stop requested from another thread is seen by the polling loops in run.
	 */
	private volatile boolean pleaseStop = false;
	private boolean connectionEstablished = false;
	private boolean isTryingToConnect = false;

	/**
	 * -1 means no network has been added by this thread. disconnectWifi and makeWifiDisabled both
	 * check it before touching the configuration.
	 */
	private int netId = -1;

	private WifiManager wifiManager = null;
	private ConnectivityManager connMgr = null;

	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;
	WifiManager.MulticastLock multicastLock = null;

	private Context mContext = null;
	AutoConnectionFeedBack feedback = null;

	public interface AutoConnectionFeedBack {
		public void onConnectionFailed();

		public void onConnectionSucceeded();

		public void onProgressChanged(int progressValue, String progressMsg);

		public void onWifiEnableFailed();
	}

	public void setAutoConnectionFeedBackListner(AutoConnectionFeedBack value) {
		feedback = value;
	}

	public AutoConnectionThread(Context context) {
		mContext = context;
		// The guard is always false on a fresh instance, so both managers are always obtained
		// here.
		if (isTryingToConnect == false) {
			pleaseStop = false;
			wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}

	@Override
	public void run() {
		int i = 0;
		// One configuration object is reused across both attempts, and its BSSID and key fields
		// are rewritten each time.
		WifiConfiguration wc = new WifiConfiguration();
		if (isTryingToConnect == false) {
			isTryingToConnect = true;
			connectionEstablished = false;
			if (enableWifi(3) == false) {
				if (pleaseStop == false)
					feedback.onWifiEnableFailed();
				isTryingToConnect = false;
				return;
			} else {
				feedback.onProgressChanged(30, mContext.getResources().getString(R.string.dc_msg_enabling_wifi));
				// Each attempt first calls disconnectWifi, which also releases locks, so a
				// previous association does not carry over.
				for (i = 0; i < 2; ++i) {
					if (connectionEstablished || pleaseStop == true) {
						break;
					}
					disconnectWifi();

					// On API 23 and above only the SSID, BSSID and PSK are set. Below that,
					// configureWifi adds explicit protocol and cipher settings, and enableNetwork
					// retries.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						wc.BSSID = scanMostPowerfulAP();
						// An empty BSSID means the scan found no AP with the target SSID, so this
						// attempt is skipped.
						if (wc.BSSID.length() == 0) {
							continue;
						}

						// Android expects ASCII SSIDs and passphrases wrapped in double quotes in
						// WifiConfiguration.
						wc.SSID = "\"".concat(ssid).concat("\"");
						wc.preSharedKey = "\"".concat(sharedKey).concat("\"");

						netId = wifiManager.addNetwork(wc);
						if (-1 == netId) {
							continue;
						}
						try {
							wifiManager.enableNetwork(netId, true);
							wifiManager.setWifiEnabled(true);
							System.out.println("enabled network");
						} catch (Exception e1) {
							e1.printStackTrace();
							System.out.println(e1.getMessage());
						}
					} else {
						wc.BSSID = scanMostPowerfulAP();
						if (wc.BSSID.length() == 0) {
							continue;
						}
						configureWifi(wc);
						netId = wifiManager.addNetwork(wc);
						if (-1 == netId) {
							continue;
						}
						if (enableNetwork(netId) == false) {
							continue;
						}
					}
					// The locks are taken before the long waits so the CPU and Wi-Fi radio stay
					// active while connecting.
					acquireLocks();
					connectionEstablished = ensureWifi();
					// If a stop arrives after the link is up, the loop breaks at the next check
					// and the failure path runs, which stays silent because pleaseStop is set.
					if (connectionEstablished && pleaseStop == false) {
						feedback.onConnectionSucceeded();
						isTryingToConnect = false;
						return;
					}
				}
				Log.d("1111", "connWifi() --> failed.");
				disconnectWifi();
				makeWifiDisabled();
				if (pleaseStop == false)
					feedback.onConnectionFailed();
				isTryingToConnect = false;
				return;
			}
		}
	}

	public static String getServerIp() {
		return sServerIp;
	}

	/**
	 * Each lock is created and acquired only while its field is null, so repeated calls do not
	 * stack acquisitions. The Wi-Fi and multicast locks are non-reference-counted, so one release
	 * undoes them.
	 */
	private void acquireLocks() {
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "HelloMom wifi lock");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
		if (multicastLock == null) {
			multicastLock = wifiManager.createMulticastLock("HelloMom multicast lock");
			multicastLock.setReferenceCounted(false);
			multicastLock.acquire();
		}
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HelloMom Data transfer");
			wakeLock.acquire();
		}
	}

	/**
	 * Clearing the fields lets acquireLocks create fresh locks on the next attempt.
	 */
	private void releaseLocks() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void stopExecution() {
		disconnectWifi();
		makeWifiDisabled();
		pleaseStop = true;
	}

	/**
	 * disableNetwork is skipped when no network was added. The result is true only when the
	 * disconnect request itself succeeds.
	 */
	public boolean disconnectWifi() {
		boolean result = false;
		releaseLocks();
		if (netId == -1 || wifiManager.disableNetwork(netId) == true) {
			if (wifiManager.disconnect() == true) {
				Log.d("1111", "wifi disconnected.");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Removes the added configuration, persists the removal and resets netId before switching the
	 * radio off.
	 */
	public void makeWifiDisabled() {
		if (netId != -1) {
			wifiManager.removeNetwork(netId);
			wifiManager.saveConfiguration();
			netId = -1;
		}
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Waits 2 s after startScan, then reads results up to 5 times, 1 s apart. The SSID match
	 * ignores case and the highest level wins; -1000 sits below any real level. For example, two
	 * matching APs at -70 and -55 dBm yield the BSSID of the -55 one. Returns "" after about 7 s
	 * with no match.
	 */
	private String scanMostPowerfulAP() {
		String maxLevelBssId = "";
		int maxLevel = -1000;
		List<ScanResult> scanList = null;
		int i = 0;

		boolean result = wifiManager.startScan();
		Log.d("wifi", "wifiManager.startScan : " + result);

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		for (i = 0; i < 5; ++i) {
			scanList = wifiManager.getScanResults();
			if (scanList == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			for (ScanResult info : scanList) {
				Log.d("wifi", "wifiManager.startScan : " + info.toString());
				if (info.SSID.equalsIgnoreCase(ssid)) {
					Log.d("11111", "target network found: " + info.toString());
					Log.d("11111", "BSSID: " + info.BSSID + ", Level: " + info.level);
					if (maxLevel < info.level) {
						maxLevelBssId = info.BSSID;
						maxLevel = info.level;
					}
				}
			}

			if (maxLevelBssId.length() > 0) {
				Log.d("11111", "--> " + maxLevelBssId);
				return maxLevelBssId;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private void configureWifi(WifiConfiguration wc) {
		wc.SSID = "\"".concat(ssid).concat("\"");
		wc.status = WifiConfiguration.Status.ENABLED;
		wc.priority = 1;
		// Sets up WPA2 (RSN) with PSK key management and allows both CCMP and TKIP for pairwise
		// and group ciphers.
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); // Open System.
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		wc.preSharedKey = "\"".concat(sharedKey).concat("\"");

		Log.d("1111", "end of wifi configuration");
	}

	private boolean enableNetwork(int netId) {
		boolean result = true;
		boolean enabled = false;

		// Up to 10 immediate retries with no delay between them.
		for (int i = 0; i < 10; i++) {
			enabled = wifiManager.enableNetwork(netId, true);
			if (enabled == true)
				break;
		}
		Log.d("1111", "enableNetwork : " + enabled);

		if (enabled == false) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns true at once if Wi-Fi is already on. Otherwise it polls once a second for enabled
	 * state plus non-null connection info, up to timeoutInSec polls. It returns false on timeout
	 * or when a stop cuts the loop short.
	 */
	private boolean enableWifi(int timeoutInSec) {
		boolean result = true;
		int i = 0;

		if (wifiManager.isWifiEnabled() == false) {
			wifiManager.setWifiEnabled(true);
			for (i = 0; i < timeoutInSec && !pleaseStop; ++i) {
				Log.d("1111", "try to setWifiEnabled(true) : " + i);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (wifiManager.isWifiEnabled() && (wifiManager.getConnectionInfo() != null)) {
					Log.d("1111", "wifi enabled.");
					return true;
				}
			}
			result = false;
			Log.d("1111", "Fail to wifi enabling");
		} else {
			Log.d("1111", "wifi already enabled.");
		}
		return result;
	}

	public String formatIpAddress(int addr) {
		StringBuffer buf = new StringBuffer();
		buf.append(addr & 0xff).append('.').append((addr >>>= 8) & 0xff).append('.').append((addr >>>= 8) & 0xff)
				.append('.').append((addr >>>= 8) & 0xff);
		return buf.toString();
	}

	/**
	 * Polls once a second for ASSOCIATED or COMPLETED. The break leaves i below timeoutInSec, so
	 * only an exhausted loop reports false.
	 */
	private boolean verifySupplicantState(WifiManager wifiManager, int timeoutInSec) {
		boolean result = true;
		int i = 0;

		for (i = 0; i < timeoutInSec; ++i) {
			if (pleaseStop) {
				return false;
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				Log.d("1111", "(" + i + ") state: " + wifiInfo.getSupplicantState());
				if (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED
						|| wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					break;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (i == timeoutInSec) {
			result = false;
		}
		return result;
	}

	private boolean isConnected(WifiManager wifiManager, int timeoutInSec) {
		boolean result = true;
		int i = 0;

		for (i = 0; i < timeoutInSec; ++i) {
			if (pleaseStop) {
				return false;
			}
			NetworkInfo ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (ni != null && wi != null) {
				Log.d("1111", "(" + i + ") isConnected : " + ni.isConnected() + ", WIFI:IP : " + wi.getIpAddress());
				// A link counts as up when NetworkInfo reports connected or an IP is set. It then
				// waits 1 s more for DHCP. A null DhcpInfo clears sServerIp and polling goes on,
				// so one poll can take 2 s: up to about 180 s for 90.
				if ((ni.isConnected() || wi.getIpAddress() != 0) && pleaseStop == false) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

					if (dhcpInfo != null) {
						sServerIp = formatIpAddress(dhcpInfo.serverAddress);
						break;
					}
					sServerIp = "";
				}
				if (pleaseStop == false) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A successful DHCP read breaks out early, so reaching timeoutInSec means no server
		// address was obtained.
		if (i == timeoutInSec)
			result = false;
		return result;
	}

	/**
	 * Succeeds as soon as reconnect() accepts the request, which only starts the association. The
	 * following checks confirm it. It makes up to timeoutInSec tries, 1 s apart.
	 */
	private boolean tryToConnect(WifiManager wifiManager, int timeoutInSec) {
		int i = 0;
		for (i = 0; i < timeoutInSec; ++i) {
			if (pleaseStop) {
				return false;
			}
			Log.d("1111", "Connection Trial (" + i + ")");
			if (wifiManager.reconnect() == true)
				return true;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Runs three stages in order, each a precondition for the next: reconnect request (10 s),
	 * supplicant association (90 s), then link and DHCP (90 polls). The progress value moves from
	 * 50 to 90.
	 */
	private boolean ensureWifi() {
		boolean result = false;

		feedback.onProgressChanged(50, mContext.getResources().getString(R.string.dc_msg_connecting_to_ap));
		if (tryToConnect(wifiManager, 10) == false) {
			Log.d("1111", "tryToConnect() failed.");
			return false;
		} else {
			Log.d("1111", "tryToConnect() passed.");
		}
		if (verifySupplicantState(wifiManager, 90) == false) {
			Log.d("1111", "verifySupplicantState() failed.");
			return false;
		} else {
			Log.d("1111", "verifySupplicantState() passed.");
		}
		feedback.onProgressChanged(90, mContext.getResources().getString(R.string.dc_msg_connection_ok));
		if (isConnected(wifiManager, 90) == false) {
			Log.d("1111", "isConnected() failed.");
			return false;
		} else {
			feedback.onProgressChanged(90, mContext.getResources().getString(R.string.dc_msg_connection_ok));
			Log.d("1111", "isConnected() passeded.");
		}
		result = true;
		return result;
	}

	/**
	 * Reaches ConnectivityManager's private mService field by reflection and invokes that
	 * service's setMobileDataEnabled(boolean). Exceptions are caught inside, so failures do not
	 * reach callers.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled) throws Exception {

		try {

			final Field connectivityManagerField = Class.forName(connMgr.getClass().getName())
					.getDeclaredField("mService");

			connectivityManagerField.setAccessible(true); // underlying field
															// of the member is
															// private

			final Object connectivityManager = connectivityManagerField.get(connMgr);

			final Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());

			final Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",
					Boolean.TYPE);

			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(connectivityManager, enabled);

		} catch (Exception e) {

			e.getStackTrace();

		}

	}
}
