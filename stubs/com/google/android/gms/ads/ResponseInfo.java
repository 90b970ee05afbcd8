/* Stand-in for Google Mobile Ads' ResponseInfo: one ad response, whose text form is JSON with its "Response ID". */
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final String adUnitId;

    public ResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "{\"Response ID\":\"" + responseId + "\",\"Ad Unit ID\":\"" + adUnitId + "\"}";
    }
}
