/*
 * Parses a purchasable option from a JSONObject: amount, duration, a single premium feature,
 * product, caption and credit requirements. Keys absent from the JSON leave the field defaults in
 * place. The credit fields use Integer.MAX_VALUE to mark that no requirement was given.
 */
package com.telriria.trackingservice.dto;

import java.util.AbstractCollection;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.PremiumFeature;

public class PurchaseOption {
    private int amount;
    private String durationUnit;
    private int durationValue;
    private PremiumFeature privilege;
    private boolean privilegeCountable;
    private String product;
    private String caption = "";
    /**
     * The has* methods test for the Integer.MAX_VALUE marker, so a JSON value of exactly that
     * number reads as absent.
     */
    private int requiredGenericCredits = Integer.MAX_VALUE;
    private int requiredRewardedAdsCredits = Integer.MAX_VALUE;

    public PurchaseOption() {
    }

    public static PurchaseOption fromJson(JSONObject jdata) throws JSONException {
        PurchaseOption result = new PurchaseOption();
        if (jdata.has("amount") && jdata.get("amount") != null)
            result.amount = jdata.getInt("amount");
        if (jdata.has("durationValue"))
            result.durationValue = jdata.getInt("durationValue");
        if (jdata.has("durationUnit"))
            result.durationUnit = jdata.getString("durationUnit");
        // privilege is set only when fromMask returns exactly one feature. It stays null for an
        // empty result or for several features.
        if (jdata.has("privilegeId")) {
            AbstractCollection features = PremiumFeature.fromMask(jdata.getInt("privilegeId"));
            if (features.size() == 1)
                result.privilege = (PremiumFeature) features.iterator().next();
        }
        if (jdata.has("privilegeCountable"))
            result.privilegeCountable = jdata.getBoolean("privilegeCountable");
        if (jdata.has("product"))
            result.product = jdata.getString("product");
        if (jdata.has("caption"))
            result.caption = jdata.getString("caption");
        // isNull is true both for a missing key and for JSON null, so either case keeps the
        // MAX_VALUE marker.
        if (!jdata.isNull("requiredGenericCredits"))
            result.requiredGenericCredits = jdata.getInt("requiredGenericCredits");
        if (!jdata.isNull("requiredRewardedAdsCredits"))
            result.requiredRewardedAdsCredits = jdata.getInt("requiredRewardedAdsCredits");

        return result;
    }

    public int getAmount() {
        return amount;
    }

    public String getDurationUnit() {
        return durationUnit;
    }

    public int getDurationValue() {
        return durationValue;
    }

    public PremiumFeature getPrivilege() {
        return privilege;
    }

    public String getProduct() {
        return product;
    }

    public int getRequiredGenericCredits() {
        return requiredGenericCredits;
    }

    public int getRequiredRewardedAdsCredits() {
        return requiredRewardedAdsCredits;
    }

    public boolean hasRequiredGenericCredits() {
        return requiredGenericCredits != Integer.MAX_VALUE;
    }

    public boolean hasRequiredRewardedAdsCredits() {
        return requiredRewardedAdsCredits != Integer.MAX_VALUE;
    }

    /**
     * caption starts as an empty string and is only replaced by getString, so this never returns
     * null.
     */
    @Override
    public String toString() {
        return caption;
    }
}
