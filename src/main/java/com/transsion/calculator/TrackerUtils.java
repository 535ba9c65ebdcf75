/*
 * Holds one process-wide reporter of named events. init builds it from the application context;
 * doing so caches the ConnectivityManager and runs the one-time tracker setup. getInstance waits
 * for that instance. Each track method fills a new TrackData with its own fields, most of them
 * including the OS version, and passes it to e_2 with an event name and a numeric id.
 */
package com.transsion.calculator;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.e_2;
import com.transsion.hubsdk.api.os.TranSystemProperties;
import com.transsion.privacy.MarkPointUtil;

public class TrackerUtils {
   private static final Object lock = new Object();
   private static volatile TrackerUtils instance;
   private ConnectivityManager connectivityManager;

   private TrackerUtils(Context context) {
      this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      this.initTracker(context);
   }

   // Blocks until init(Context) has created the instance
   public static TrackerUtils getInstance() {
      // Polls every millisecond with no time limit, so init must run first. Until it does, the
      // calling thread stays blocked.
      while(instance == null) {
         try {
            Thread.sleep(1L);
         } catch (Exception e) {
         }
      }

      return instance;
   }

   private String getSystemProperty(String key, String defaultValue) {
      return TranSystemProperties.get(key, defaultValue);
   }

   private void initTracker(Context context) {
      try {
         // Setup runs only for an Application context. init passes getApplicationContext(), which
         // is normally the Application. Any exception is logged, so construction still completes.
         if (context instanceof Application) {
            String packageName = context.getPackageName();
            MarkPointUtil.p(context, packageName, 6270, 0, false, true);
            MarkPointUtil.y(false);
            MarkPointUtil.w(false);
            MarkPointUtil.q(context);
         }
      } catch (Exception e) {
         Log.e("TrackerUtils", "init error:" + e);
      }

   }

   public static void init(Context context) {
      // Double-checked locking on the volatile instance. The first context wins and later calls do
      // nothing.
      if (instance == null) {
         synchronized(lock) {
            if (instance == null) {
               instance = new TrackerUtils(context.getApplicationContext());
            }
         }
      }

   }

   private String getNetworkGeneration(NetworkInfo info) {
      String generation;
      // Maps mobile subtypes to a generation label; for example, NETWORK_TYPE_HSPAP gives "3G".
      // Unlisted subtypes fall back to the subtype name, which may be empty.
      switch(info.getSubtype()) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
         generation = "2G";
         break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
         generation = "3G";
         break;
      case TelephonyManager.NETWORK_TYPE_LTE:
         generation = "4G";
         break;
      case TelephonyManager.NETWORK_TYPE_NR:
         generation = "5G";
         break;
      default:
         generation = info.getSubtypeName();
      }

      return generation;
   }

   public void trackAutoPositionUnit(String unit) {
      TrackData data = new TrackData();
      data.s("unit", unit);
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000004L).U("auto_pos_unit", data, 627060000004L);
   }

   public void trackExceptionCalc() {
      TrackData data = new TrackData();
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000003L).U("exc_cal", data, 627060000003L);
   }

   public void trackFirstUnit(String unit) {
      TrackData data = new TrackData();
      data.s("unit", unit);
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000005L).U("fir_unit", data, 627060000005L);
   }

   /** The currency picked for a row (1 to 3) of the older converter; sent as the currency search event. */
   public void trackRowCurrency(int row, String currency) {
      TrackData data = new TrackData();
      data.k("row", row);
      data.s("currency", currency);
      data.s("os_v", this.getOsVersion());
      // Uses the same numeric id as trackSearch but a different event name.
      e_2.E(627060000021L).U("row_currency", data, 627060000021L);
   }

   public String getNetworkType() {
      NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
      String result = "none";
      // A missing or unavailable network reports "none".
      if (info != null && info.isAvailable()) {
         int type = info.getType();
         String name;
         // Type 0 is ConnectivityManager.TYPE_MOBILE and 1 is TYPE_WIFI. Other types, such as
         // ethernet, report "none".
         if (type == 0) {
            name = this.getNetworkGeneration(info);
         } else if (type == 1) {
            name = "wifi";
         } else {
            name = "none";
         }

         // An empty generation name from an unknown subtype also leaves "none".
         if (!TextUtils.isEmpty(name)) {
            result = name;
         }
      }

      return result;
   }

   public String getOsVersion() {
      // The second property is read first as the fallback, even when the first is set. With
      // neither set, the result is empty.
      return this.getSystemProperty("ro.tranos.version", this.getSystemProperty("ro.os_product.version", ""));
   }

   public void trackHistory() {
      TrackData data = new TrackData();
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000007L).U("history", data, 627060000007L);
   }

   public void trackNormalCalc(boolean isDefault) {
      TrackData data = new TrackData();
      data.s("source", isDefault ? "default" : "switch");
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000001L).U("nor_cal", data, 627060000001L);
   }

   public void trackRefresh(int type) {
      TrackData data = new TrackData();
      data.k("type", type);
      // Adds the current network label from getNetworkType, so a refresh event records the
      // connection in use.
      data.s("nettype", this.getNetworkType());
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000022L).U("refresh", data, 627060000022L);
   }

   public void trackResult() {
      TrackData data = new TrackData();
      // Sends no fields, not even the OS version.
      e_2.E(627060000027L).U("result", data, 627060000027L);
   }

   public void trackSciCalc(boolean isDefault) {
      TrackData data = new TrackData();
      data.s("source", isDefault ? "default" : "switch");
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000002L).U("sci_cal", data, 627060000002L);
   }

   public void trackSearch(String key, String currency) {
      TrackData data = new TrackData();
      // The event is sent only when both key and currency are non-empty. Otherwise the call does
      // nothing.
      if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(currency)) {
         data.s("key", key);
         data.s("currency", currency);
         data.s("os_v", this.getOsVersion());
         e_2.E(627060000021L).U("search", data, 627060000021L);
      }

   }

   public void trackSecUnit(String unit) {
      TrackData data = new TrackData();
      data.s("unit", unit);
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000006L).U("sec_unit", data, 627060000006L);
   }

   public void trackSwitchSmallWindow() {
      TrackData data = new TrackData();
      data.s("os_v", this.getOsVersion());
      e_2.E(627060000025L).U("switch_small_window", data, 627060000025L);
   }

   public void trackSwitchDimCl() {
      TrackData data = new TrackData();
      // Like trackResult, this leaves out the OS version.
      e_2.E(627060000028L).U("switch_dim_cl", data, 627060000028L);
   }

   public void trackChangeDimCl(int type) {
      TrackData data = new TrackData();
      data.k("type", type);
      e_2.E(627060000026L).U("change_dim_cl", data, 627060000026L);
   }
}
