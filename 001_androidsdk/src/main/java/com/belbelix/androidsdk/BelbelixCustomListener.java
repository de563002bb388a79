/*
 * Adds load, impression and click callbacks for custom ads; the load callback carries the loaded
 * CustomAdItem.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.custom.CustomAdItem;

public interface BelbelixCustomListener extends BelbelixBaseListener{

    public void adDidLoad(CustomAdItem AppCustomAd);

    public void onAdImpression(String AppMessage);

    public void onAdClick(String AppMessage);
}
