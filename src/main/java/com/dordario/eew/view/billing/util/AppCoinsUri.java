package com.dordario.eew.view.billing.util;

import android.net.Uri;

/**
 * A Util class to assist building an AppCoins URI.
 *
 */
public class AppCoinsUri {

    /**
     * Builds an AppCoins URI with the given address and an optional payload.
     *
     * @param walletAddress
     * @param appAddress
     * @return an AppCoins URI.
     */
    public static String buildUri(String walletAddress, String appAddress) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("appcoins")
                .authority("appcoins.io")
                .appendQueryParameter("address", walletAddress);

        if (appAddress != null) {
            builder.appendQueryParameter("payload", appAddress);
        }

        return builder.toString();
    }

    /**
     * Builds the developer payload of a purchase: the developer's address carrying the given
     * payload, which Purchase.getDeveloperPayload gives back.
     */
    public static String buildPayload(String developerId, String payload) {
        return buildUri(developerId, payload);
    }
}
