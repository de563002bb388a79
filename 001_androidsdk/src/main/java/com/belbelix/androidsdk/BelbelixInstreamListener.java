/*
 * Adds only a no-argument load callback to the shared failure callbacks.
 */
package com.belbelix.androidsdk;

public interface BelbelixInstreamListener  extends BelbelixBaseListener {

    public void adDidLoad();

}
