package com.lorronex.habit.purchase;

import java.util.Arrays;

/**
 * The Google Play SKUs. Pro SKUs are one-time purchases, premium SKUs are subscriptions; each SKU
 * is in exactly one of the two sets.
 */
public final class GooglePurchaseProvider {
    private static final String YEARLY_SKU = "subscription_yearly";
    private static final String MONTHLY_SKU = "subscription_monthly";
    private static final String PRO_ALT_SKU = "premier";

    private static final String[] PRO_SKUS = {PRO_ALT_SKU};
    private static final String[] PREMIUM_SKUS = {YEARLY_SKU, MONTHLY_SKU};

    public static String getYearlySku() {
        return YEARLY_SKU;
    }

    public static String getMonthlySku() {
        return MONTHLY_SKU;
    }

    public static String getProAltSku() {
        return PRO_ALT_SKU;
    }

    public static String[] getProSkus() {
        return PRO_SKUS;
    }

    public static String[] getPremiumSkus() {
        return PREMIUM_SKUS;
    }

    public static boolean isProSku(String sku) {
        return Arrays.asList(PRO_SKUS).contains(sku);
    }

    public static boolean isPremiumSku(String sku) {
        return Arrays.asList(PREMIUM_SKUS).contains(sku);
    }
}
