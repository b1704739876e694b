/*
 * Keeps one shared registry of method and field signatures treated as sensitive, along with rules
 * that narrow some signatures to particular argument values. getInstance creates the single
 * instance on first use, and its constructor fills the rules and a default signature set.
 * updateSensitiveApis later replaces that set from a JSON array of strings. ArgMatchRule.matches
 * checks an Invocation's argument against the expected strings through ValueFormatter. The set is
 * backed by a ConcurrentHashMap, while the rules map is a plain HashMap filled in the constructor.
 */
package com.alibaba.mobsec.privacydoublelist.hooks;

import com.alibaba.mobsec.privacydoublelist.PdlEnvUtils;
import com.alibaba.mobsec.privacydoublelist.util.ValueFormatter;
import com.alibaba.wireless.security.aopsdk.Invocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SensitiveApiRegistry {

  /**
   * Volatile is needed for the double-checked locking in getInstance, so another thread never sees
   * a reference to a partly built registry.
   */
  public volatile static SensitiveApiRegistry instance;

  public final Map<String, ArgMatchRule> apiRules = new HashMap<String, ArgMatchRule>(2);
  /**
   * Entries are compared as exact strings, so they must use the same format as the lookups: method
   * entries carry a parameter list such as "getImei(int)", while field-style entries such as
   * "android.os.Build.getMODEL" have none.
   */
  public final Set<String> sensitiveApis = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public static class ArgMatchRule {
    public final int argIndex;
    public final String[] expectedValues;

    public ArgMatchRule(int argIndex, String... expectedValues) {
      this.argIndex = argIndex;
      this.expectedValues = expectedValues;
    }

    // True when the argument at argIndex, formatted as a string, equals one of the expected values.
    public boolean matches(Invocation invocation) {
      // A rule for argIndex 1 on a call with one argument returns false here instead of throwing,
      // and so does a null argument.
      if (invocation.args.length <= argIndex || invocation.args[argIndex] == null) {
        return false;
      }
      for (String expectedValue : expectedValues) {
        // The comparison is exact and case-sensitive; for getDefaultSensor, the call matches only
        // when ValueFormatter renders the int argument as "18" or "19".
        if (ValueFormatter.format(invocation.args[argIndex]).equals(expectedValue)) {
          return true;
        }
      }
      return false;
    }
  }

  public static class SwitchState {
    /**
     * These two constants are shared, and since enabled is final, no instance can change after it
     * is built.
     */
    public static final SwitchState ENABLED = new SwitchState(true);
    public static final SwitchState DISABLED = new SwitchState(false);

    public final boolean enabled;

    public SwitchState(boolean enabled) {
      this.enabled = enabled;
    }
  }

  /**
   * Settings$Secure.getString and SystemProperties.get appear both in the rules and in the default
   * set, so a rule narrows an API that is already listed to a single key such as "android_id" or
   * "ro.serialno".
   */
  public SensitiveApiRegistry() {
    // 初始化特殊处理规则
    apiRules.put("android.provider.Settings$Secure.getString(android.content.ContentResolver,java.lang.String)",
        new ArgMatchRule(1, "android_id"));
    apiRules.put("android.os.SystemProperties.get(java.lang.String)",
        new ArgMatchRule(0, "ro.serialno"));
    apiRules.put("android.hardware.SensorManager.getDefaultSensor(int,boolean)",
        new ArgMatchRule(0, "18", "19"));
    apiRules.put("android.hardware.SensorManager.getDefaultSensor(int)",
        new ArgMatchRule(0, "18", "19"));

    // 添加默认敏感API
    sensitiveApis.addAll(Arrays.asList(
        "android.os.Build.getMODEL",
        "android.os.Build.getPRODUCT",
        "android.telephony.TelephonyManager.getImei()",
        "android.telephony.TelephonyManager.getImei(int)",
        "android.telephony.TelephonyManager.getDeviceId()",
        "android.telephony.TelephonyManager.getDeviceId(int)",
        "android.telephony.TelephonyManager.getMeid()",
        "android.telephony.TelephonyManager.getMeid(int)",
        "android.telephony.TelephonyManager.getSubscriberId()",
        "android.telephony.TelephonyManager.getSimSerialNumber()",
        "android.net.wifi.WifiInfo.getMacAddress()",
        "java.net.NetworkInterface.getHardwareAddress()",
        "android.provider.Settings$Secure.getString(android.content.ContentResolver,java.lang.String)",
        "com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(android.content.Context)",
        "android.os.SystemProperties.get(java.lang.String)",
        "android.os.Build.getSERIAL",
        "android.os.Build.getSerial()",
        "android.telephony.TelephonyManager.getSimOperator()",
        "android.telephony.TelephonyManager.getSimOperatorName()",
        "android.bluetooth.BluetoothAdapter.getAddress()",
        "android.os.Build$VERSION.getRELEASE",
        "android.os.Build$VERSION.getRELEASE_OR_CODENAME",
        "android.util.DisplayMetrics.getwidthPixels",
        "android.util.DisplayMetrics.getheightPixels",
        "android.graphics.Point.getx",
        "android.graphics.Point.gety",
        "android.graphics.Rect.width()",
        "android.graphics.Rect.height()",
        "android.os.Build.getBRAND",
        "android.os.Build.getMANUFACTURER",
        "android.os.Build.getCPU_ABI",
        "android.telephony.TelephonyManager.getNetworkType()",
        "android.telephony.TelephonyManager.getDataNetworkType()",
        "android.location.Location.getLongitude()",
        "android.location.Location.getLatitude()",
        "android.location.Location.getAltitude()",
        // OAID
        "com.bun.miitmdid.interfaces.IdSupplier.getOAID()",
        "com.coolpad.deviceidsupport.IDeviceIdManager.getOAID(java.lang.String)",
        "com.heytap.openid.sdk.OpenIDSDK.getOAID(android.content.Context)",
        "com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(android.content.Context)",
        "com.meizu.flyme.openidsdk.OpenIdHelper.getOAID(android.content.Context)",
        "com.samsung.android.deviceidservice.IDeviceIdService.getOAID(java.lang.String)",
        "com.vivo.identifier.IdentifierIdClient.getOAID()",
        "com.zui.deviceidservice.IDeviceidInterface.getOAID()",
        "com.asus.msa.SupplementaryDID.IDidAidlInterface.getOAID()",
        "com.bun.miitmdid.provider.nubia.NubiaIdentityImpl.getOAID(android.content.Context)",
        "com.bun.miitmdid.provider.xiaomi.IdentifierManager.getOAID(android.content.Context)",
        "com.alibaba.openid.OpenDeviceId.getOAID(android.content.Context)",
        "android.net.ConnectivityManager.getActiveNetworkInfo()" // NetworkInfo
    ));
  }

  public static SensitiveApiRegistry getInstance() {
    // The outer check skips locking once the instance exists; the inner check under the lock stops
    // two racing threads from both constructing one.
    if (instance == null) {
      synchronized (SensitiveApiRegistry.class) {
        if (instance == null) {
          instance = new SensitiveApiRegistry();
        }
      }
    }
    return instance;
  }

  public void updateSensitiveApis(String sensitiveApisJson) {
    try {
      // The whole array is parsed before the set changes, so malformed JSON or a failing element
      // leaves the current entries as they were.
      Set<String> parsed = new HashSet<String>();

      JSONArray apis = new JSONArray(sensitiveApisJson);
      for (int i = 0; i < apis.length(); i++) {
        String api = apis.getString(i);
        parsed.add(api);
      }
      // Removing the entries that are absent and then adding the parsed ones replaces the set in
      // place: current {A, B} with JSON ["B","C"] becomes {B} and then {B, C}. An empty array "[]"
      // removes every entry, defaults included.
      sensitiveApis.retainAll(parsed);
      sensitiveApis.addAll(parsed);
    } catch (JSONException e) {
      // The parse failure is swallowed, and the stack trace prints only when the debug flag is
      // set, so callers get no signal that the update was ignored.
      if (PdlEnvUtils.debug) {
        e.printStackTrace();
      }
    }
  }

}
