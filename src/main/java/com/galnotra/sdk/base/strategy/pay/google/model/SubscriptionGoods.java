/*
 * Groups an offer's token and tags with its ordered list of pricing phases. combineItems starts as
 * an empty list, so it stays non-null unless setCombineItems is passed null.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One offer of a subscription product: its token (passed to the purchase flow), tags and pricing
 * phases.
 */
public class SubscriptionGoods implements Serializable {

    public static final long serialVersionUID = 1L;

    public String offerToken;
    public List<String> offerTags;
    public List<SubscriptionCombineItem> combineItems = new ArrayList<>();

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public List<String> getOfferTags() {
        return offerTags;
    }

    public void setOfferTags(List<String> offerTags) {
        // Copies the tags so that later changes to the caller's list don't reach this offer; null
        // stays null. setCombineItems, unlike this setter, keeps the caller's own list.
        this.offerTags = offerTags == null ? null : new ArrayList<>(offerTags);
    }

    public List<SubscriptionCombineItem> getCombineItems() {
        return combineItems;
    }

    public void setCombineItems(List<SubscriptionCombineItem> combineItems) {
        this.combineItems = combineItems;
    }
}
