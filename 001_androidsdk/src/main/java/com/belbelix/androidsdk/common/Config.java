/*
 * Builds the ad request URL by joining a fixed server base with the request path, and exposes the
 * minimum supported SDK level.
 */
package com.belbelix.androidsdk.common;

public class Config {

	private static final String AD_SERVER_URL = "https://ads.example";
	private static final String AD_REQUEST_ENDPOINT = "/requests";

	private static final int MIN_SUPPORTED_SDK_VERSION = 10;

	public static String getAdRequestEndpoint() {
		return AD_SERVER_URL + AD_REQUEST_ENDPOINT;
	}

	public static int getMinSupportedSdk() {
		return MIN_SUPPORTED_SDK_VERSION;
	}

}
