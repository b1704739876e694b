/*
 * Static facade that forwards statistics to the instance from WaStatHolder.getInstance() and does
 * nothing when that instance is null. The single-event, key-value, pair and page-view calls also
 * log that it is not initialised. Only the first three of these catch and drop any throwable, so
 * their failures never reach callers.
 */
package sdk.stat;

import android.util.Pair;

import app.support.LogUtil;
import wastat.WaStatHolder;

public abstract class WaStatFacade {
  private static void sendStat(String key) {
    try {
      if (WaStatHolder.getInstance() != null)
        WaStatHolder.getInstance().stat(key);
      else
        LogUtil.info("SDKWaStat", "stat>>WaStatImp not inited");
    } catch (Throwable e) {

    }
  }

  /**
   * Same effect as setEnabled(false).
   */
  public static void disable() {
    if (WaStatHolder.getInstance() != null)
      WaStatHolder.getInstance().setEnabled(false);
  }

  public static void setEnabled(boolean enabled) {
    if (WaStatHolder.getInstance() != null)
      WaStatHolder.getInstance().setEnabled(enabled);
  }

  /**
   * 单个事件统计
   */
  public static void stat(String key) {
    // Null keys are dropped here, before any lookup or logging.
    if (key != null)
      sendStat(key);
  }

  /**
   * key，value形式统计
   */
  public static void statKeyValue(String key, String value) {
    try {
      if (WaStatHolder.getInstance() != null)
        WaStatHolder.getInstance().statKeyValue(key, value);
      else
        LogUtil.info("SDKWaStat", "stat>>WaStatImp not inited");
    } catch (Throwable e) {
    }
  }

  /**
   * key,value形式统计
   */
  public static void statPair(Pair p) {
    try {
      if (WaStatHolder.getInstance() != null)
        WaStatHolder.getInstance().statPair(p);
      else
        LogUtil.info("SDKWaStat", "stat>>WaStatImp not inited");
    } catch (Throwable e) {
    }
  }

  /**
   * PV统计
   */
  public static void trackPageView(String name) {
    // Unlike the other stat calls, any exception from the instance propagates to the caller.
    if (WaStatHolder.getInstance() != null)
      WaStatHolder.getInstance().statPageView(name);
    else
      LogUtil.info("SDKWaStat", "statPV>>WaStatImp not inited");
  }

  public static void flush() {
    if (WaStatHolder.getInstance() != null)
      WaStatHolder.getInstance().flush();
  }
}
