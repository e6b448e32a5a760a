// Stand-in for the TapTap SDK's compliance callback: a compliance code and its extra data.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, Object> extra);
}
