/*
 * Answers connectivity questions for the app. getNetworkSummary joins isConnected, isMetered, the
 * transport label and the location from RemoteConfigManager into one log string, and
 * getNetworkType turns getNetwork's integer code into that label. isDnsResolved does a blocking
 * lookup, which resolveDnsAsync wraps in a Single so it runs on the io scheduler.
 */
package com.selbelor.lucidpix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Single;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import timber.log.Timber;

public final class NetworkUtils {

  public static String getNetworkSummary() {
    return "Info: connected = " + isConnected(LucidPixApplication.getAppContext()) + ", metered = " + isMetered() + ", type = " + getNetworkType() + ", loc = " + RemoteConfigManager.getInstance().getLocation();
  }

  public static boolean isConnected(final Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A network that is still connecting counts as connected, and no active network gives false.
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  public static boolean isDnsResolved(final String domain) {
    try {
      InetAddress address = InetAddress.getByName(domain);
      Timber.d("isDnsResolved: %s = %s", domain, String.valueOf(address));
      // A lookup that throws, such as for an unknown host, returns false instead of propagating;
      // Java's getByName resolves a null or empty name to the loopback address, so those inputs
      // return true.
      return address != null && !address.toString().equals("");
    } catch (Exception e) {
      // any lookup failure counts as unresolved
      return false;
    }
  }

  public static boolean isNetworkException(Throwable who) {
    // The checks use instanceof, so subclasses of these exceptions also count as network failures.
    return who instanceof SocketTimeoutException || who instanceof SocketException || who instanceof UnknownHostException;
  }

  public static Single<Boolean> resolveDnsAsync(String domain) {
    // The callable only runs once the Single is subscribed; because isDnsResolved catches every
    // exception, a failed lookup emits false rather than an error.
    Single<Boolean> lookup = Single.fromCallable(()->resolveDnsOrThrow(domain));
    SchedulerProvider.getInstance();
    return lookup.subscribeOn(io.reactivex.schedulers.Schedulers.io());
  }

  private static String getNetworkType() {
    final int network = getNetwork();
    switch (network) {
      case 0:
        return "disconnect";
      case 1:
        return "wifi";
      case 2:
        return "mobile";
      case 3:
        return "ethernet";
      case 4:
        return "vpn";
      case -1:
        return "unknown";
      case -2:
        return "error";
      // A code outside -2..4 yields the string "null", not a null reference.
      default:
        return "null";
    }
  }

  // -2: error, -1: unknown, 0: disconnected, 1: wifi, 2: mobile, 3: ethernet, 4: vpn
  private static int getNetwork() {
    // When nwCaps is null the method returns CONNECTS_ERROR, which is -1 and so reads as "unknown"
    // in getNetworkType; "error" comes only from the -2 returned when there is no
    // ConnectivityManager.
    final int CONNECTS_DISCONNECT = 0;
    final int CONNECTS_ERROR = -1;
    final int CONNECTS_WIFI = 1;
    final int CONNECTS_MOBILE = 2;
    final int CONNECTS_ETHERNET = 3;
    final int CONNECTS_VPN = 4;

    int network;
    ConnectivityManager connectivityManager = (ConnectivityManager) LucidPixApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return -2;
    }

    // API 23 and later read the transports of the active network; older releases use the legacy
    // NetworkInfo type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network actNw = connectivityManager.getActiveNetwork();
      if (actNw == null) {
        return CONNECTS_DISCONNECT;
      }

      NetworkCapabilities nwCaps = connectivityManager.getNetworkCapabilities(actNw);
      if (nwCaps == null) {
        return CONNECTS_ERROR;
      }
      // The checks run in this order and the first match wins, so a network reporting both wifi
      // and VPN transports is reported as wifi.
      if (nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        network = CONNECTS_WIFI;
      } else if (nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        network = CONNECTS_MOBILE;
      } else if (nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        network = CONNECTS_ETHERNET;
      } else if (nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        network = CONNECTS_VPN;
      } else {
        network = -1;
      }
    } else {
      //noinspection deprecation
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null) {
        return CONNECTS_DISCONNECT;
      }
      switch (networkInfo.getType()) {
        case ConnectivityManager.TYPE_WIFI:
          network = CONNECTS_WIFI;
          break;
        case ConnectivityManager.TYPE_MOBILE:
          network = CONNECTS_MOBILE;
          break;
        case ConnectivityManager.TYPE_ETHERNET:
          network = CONNECTS_ETHERNET;
          break;
        case ConnectivityManager.TYPE_VPN:
          network = CONNECTS_VPN;
          break;
        default:
          network = -1;
      }
    }
    return network;
  }

  public static String getHostFromUrl(String url) {
    String host = "";
    try {
      Uri uri = Uri.parse(url);
      // getHost returns null for a URI without an authority, such as "photo.jpg", so callers can
      // get null as well as the empty default.
      host = uri.getHost();
    } catch (Exception e) {
      // don't throw
    }
    return host;
  }

  private static boolean isMetered() {
    Context context = LucidPixApplication.getAppContext();
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    // A missing ConnectivityManager is reported as unmetered.
    return connectivityManager.isActiveNetworkMetered();
  }

  private static Boolean resolveDnsOrThrow(String host) throws Exception {
    return isDnsResolved(host);
  }
}
