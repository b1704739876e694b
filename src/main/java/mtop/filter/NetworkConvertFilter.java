/*
 * Before-stage filter that turns the context into a network request with the injected converter,
 * copies trace stats and any launch info onto it, stores it on the context and always returns
 * CONTINUE.
 */
package mtop.filter;

import android.text.TextUtils;

import chain.BeforeFilter;
import context.MtopContext;
import converter.NetworkConverter;
import monitor.ResponseTrace;
import network.NetworkRequest;

public class NetworkConvertFilter implements BeforeFilter {
  private NetworkConverter builder;

  public NetworkConvertFilter(NetworkConverter builder) {
    this.builder = builder;
  }

  @Override
  public String getName() {
    return "mtopsdk.NetworkConvertBeforeFilter";
  }

  @Override
  public String doBefore(MtopContext mtopContext) {

    NetworkRequest mtopNetworkProp = builder.convert(mtopContext);
    ResponseTrace traceInfo = mtopContext.trace;
    mtopNetworkProp.statValue = traceInfo.statValue;
    mtopNetworkProp.statExtra = traceInfo.statExtra;
    String launchInfo = traceInfo.getLaunchInfo();

    // Skipped when the launch info is null or empty.
    if (!TextUtils.isEmpty(launchInfo)) {
      mtopNetworkProp.headers.put("c-launch-info", launchInfo);
    }

    mtopContext.networkRequest = mtopNetworkProp;
    // Reads the request back through the context, so it must follow the assignment above.
    mtopContext.trace.requestKey = mtopContext.networkRequest.requestKey;
    return "CONTINUE";
  }
}
