/*
 * Static helpers around Google Play Billing and Play services. They turn Purchase and
 * ProductDetails objects into the SDK's GoogleOrder models, map billing and Play services result
 * codes to error ids, build JSON id lists for orders, and send result broadcasts. newGoogleOrder
 * builds a GoogleOrder from a Purchase, and classifyPurchases and toGoogleOrders call it once per
 * purchase. fillOrderDetails and matchPurchaseToOrder then add product details and purchase data
 * to an existing GoogleOrder. The class holds no state besides its public static fields.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.model.SubscriptionCombineItem;
import com.galnotra.sdk.base.strategy.pay.google.model.SubscriptionGoods;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GooglePayUtils {

  /**
   * Tag for the debug logs written by newGoogleOrder.
   */
  public static final String LOG_TAG = "GooglePayUtils";

  public static final String TYPE_CODE_01 = "01";
  public static final String TYPE_CODE_02 = "02";
  public static final String TYPE_CODE_03 = "03";

  public static final String WRAPPER_PACKAGE_NAME = "com.lilithgame.wrapper.t2.rew";

  public static int TYPE_NONE;
  /**
   * 1 and 2 are also the literal type codes that newGoogleOrder, fillOrderDetails,
   * matchPurchaseToOrder and the result broadcasts compare against or set.
   */
  public static int TYPE_INAPP = 1;
  public static int TYPE_SUBS = 2;

  /**
   * Pay modes of a 327 delivery, read back by PayResultHandler: PROCESSING_STATE for the order of a
   * running purchase (its first entry decides), PAY_MODE_REFRESH for restored purchases of either
   * type (each order updated by id), PAY_MODE_GIFT_CARD for gift-card goods (in-app orders).
   */
  public static int PROCESSING_STATE = 3;
  public static int PAY_MODE_REFRESH = TYPE_SUBS;
  public static int PAY_MODE_GIFT_CARD = TYPE_INAPP;

  /**
   * Translates a BillingClient response code into an SDK error id. Codes with no case, including
   * OK (0), come back unchanged. For example, USER_CANCELED gives 10036114, while an unlisted code
   * 42 returns 42.
   */
  public static int getBillingErrorResId(int responseCode) {
    int erroResId = responseCode;
    switch (responseCode) {
      case -3: // service timeout
        erroResId = 10036116;
        break;
      case BillingClient.BillingResponseCode.USER_CANCELED:
        erroResId = 10036114;
        break;
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        erroResId = 10036118;
        break;
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        erroResId = 10036119;
        break;
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        erroResId = 10036120;
        break;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        erroResId = 10036123;
        break;
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        erroResId = 10036124;
        break;
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        erroResId = 10036121;
        break;
      case BillingClient.BillingResponseCode.ERROR:
        erroResId = 10036122;
        break;
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        erroResId = 10036115;
        break;
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        erroResId = 10036117;
        break;
      default:
        break;
    }
    return erroResId;
  }

  /**
   * Asks Play services for availability and maps each non-success ConnectionResult to an SDK error
   * id. It returns 0 for SUCCESS, for any result without a case, and when the check throws,
   * because the exception is caught and dropped. codeRequestCode is passed straight to
   * isGooglePlayServicesAvailable as its second argument.
   */
  public static int getPlayServicesErrorResId(Activity activity, int codeRequestCode) {
    int erroResId = 0;
    try {
      GoogleApiAvailability mApiAvailability = GoogleApiAvailability.getInstance();
      int result = mApiAvailability.isGooglePlayServicesAvailable(activity, codeRequestCode);
      switch (result) {
        case ConnectionResult.UNKNOWN:
          erroResId = 10036127;
          break;
        case ConnectionResult.INTERNAL_ERROR:
          erroResId = 10036135;
          break;
        case ConnectionResult.SERVICE_DISABLED:
          erroResId = 10036130;
          break;
        case ConnectionResult.SERVICE_INVALID:
          erroResId = 10036136;
          break;
        case ConnectionResult.SERVICE_MISSING:
          erroResId = 10036128;
          break;
        case ConnectionResult.SERVICE_UPDATING:
          erroResId = 10036145;
          break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
          erroResId = 10036129;
          break;
        case ConnectionResult.SIGN_IN_FAILED:
          erroResId = 10036144;
          break;
        case ConnectionResult.SIGN_IN_REQUIRED:
          erroResId = 10036131;
          break;
        case ConnectionResult.CANCELED:
          erroResId = 10036140;
          break;
        case ConnectionResult.API_UNAVAILABLE:
          erroResId = 10036143;
          break;
        case ConnectionResult.DEVELOPER_ERROR:
          erroResId = 10036137;
          break;
        case ConnectionResult.INTERRUPTED:
          erroResId = 10036142;
          break;
        case ConnectionResult.INVALID_ACCOUNT:
          erroResId = 10036132;
          break;
        case ConnectionResult.LICENSE_CHECK_FAILED:
          erroResId = 10036139;
          break;
        case ConnectionResult.NETWORK_ERROR:
          erroResId = 10036134;
          break;
        case ConnectionResult.RESOLUTION_REQUIRED:
          erroResId = 10036133;
          break;
        case ConnectionResult.TIMEOUT:
          erroResId = 10036141;
          break;
        case ConnectionResult.SERVICE_MISSING_PERMISSION:
          erroResId = 10036146;
          break;
        case ConnectionResult.RESTRICTED_PROFILE:
          erroResId = 10036147;
          break;
        case ConnectionResult.SUCCESS:
        default:
          break;
      }
    } catch (Exception e) {
    }
    return erroResId;
  }

  /**
   * Builds {"id": ...} from the Google order id. An empty or null id is written as the literal
   * string "null", and a null purchase yields an empty object {}.
   */
  public static JsonObject toIdJson(Purchase purchase) {
    JsonObject jsonObject = new JsonObject();
    if (purchase != null) {
      String orderId = purchase.getOrderId();
      orderId = TextUtils.isEmpty(orderId) ? "null" : orderId;
      jsonObject.addProperty("id", orderId);
    }
    return jsonObject;
  }

  /**
   * Same shape as the Purchase overload, but the id is the order's LilithOrderId, which
   * newGoogleOrder takes from the purchase's profile id.
   */
  public static JsonObject toIdJson(GoogleOrder googleOrder) {
    JsonObject jsonObject = new JsonObject();
    if (googleOrder != null) {
      String lilithOrderId = googleOrder.getLilithOrderId();
      lilithOrderId =
          TextUtils.isEmpty(lilithOrderId) ? "null"
              : lilithOrderId;
      jsonObject.addProperty("id",
          lilithOrderId);
    }
    return jsonObject;
  }

  /**
   * Returns null when the product has no one-time offer, so callers must check. Otherwise it
   * copies the price fields, and the two setSdkConvert calls come after the price and currency
   * code are set, the same order used in fillOrderDetails and buildSubscriptionGoods.
   */
  public static DisposableGoods toDisposableGoods(ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
    DisposableGoods disposableGoods = null;
    if (oneTimePurchaseOfferDetails != null) {
      disposableGoods = new DisposableGoods();
      disposableGoods.setFormattedPrice(oneTimePurchaseOfferDetails.getFormattedPrice());
      disposableGoods.setPriceAmountMicros(oneTimePurchaseOfferDetails.getPriceAmountMicros());
      disposableGoods.setPriceCurrencyCode(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
      disposableGoods.setSdkConvertSymbol();
      disposableGoods.setSdkConvertCurrencyCodeWithSymbol();
    }
    return disposableGoods;
  }

  /**
   * Copies a Purchase into a new GoogleOrder. Only the first product id is used, so a
   * multi-product purchase keeps just its first. The purchase's profile id becomes the
   * LilithOrderId and its account id the AccountId; both stay empty strings when the purchase has
   * no AccountIdentifiers. Every field, including signature and purchase token, is written to the
   * debug log.
   */
  public static GoogleOrder newGoogleOrder(Purchase purchase, int type) {
    GoogleOrder googleOrder = new GoogleOrder();
    String productId = purchase.getProducts().get(0);
    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
    String googleOrderId = purchase.getOrderId();
    String lilithOrderId = "";
    String accountId = "";
    if (accountIdentifiers != null) {
      lilithOrderId = accountIdentifiers.getObfuscatedProfileId();
      accountId = accountIdentifiers.getObfuscatedAccountId();
    }
    int quantity = purchase.getQuantity();
    int state = purchase.getPurchaseState();
    long buyTime = purchase.getPurchaseTime();
    String packageName = purchase.getPackageName();
    String sign_data = purchase.getOriginalJson();
    String sign = purchase.getSignature();
    String toke = purchase.getPurchaseToken();

    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  productId >> " + productId);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  lilithOrderId  >> " + lilithOrderId);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  googleOrderId  >> " + googleOrderId);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  accountId  >> " + accountId);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  quantity  >> " + quantity);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  state  >> " + state);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  buyTime  >> " + buyTime);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  packageName  >> " + packageName);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  sign_data  >> " + sign_data);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  sign  >> " + sign);
    LLog.d(LOG_TAG, "newGoogleGoodByPurchase  purchaseToken  >> " + toke);

    googleOrder.setProductId(productId);
    googleOrder.setGoogleOrderId(googleOrderId);
    googleOrder.setLilithOrderId(lilithOrderId);
    googleOrder.setAccountId(accountId);
    googleOrder.setPackageName(packageName);
    googleOrder.setState(state);
    googleOrder.setPurchaseToken(toke);
    googleOrder.setSignData(sign_data);
    googleOrder.setSign(sign);
    googleOrder.setPurchaseTime(buyTime);
    // Type 1 attaches a DisposableGoods and the INAPP product type, type 2 a SubPurchaseGoods and
    // SUBS; any other value attaches neither, leaving the order without goods.
    if (type == 1) {
      DisposableGoods disposableGoods = new DisposableGoods();
      disposableGoods.setProductId(productId);
      disposableGoods.setTypeValue(type);
      disposableGoods.setQuantity(quantity);
      disposableGoods.setState(state);
      googleOrder.setProductType(BillingClient.ProductType.INAPP);
      googleOrder.setDisposableGoods(disposableGoods);
    }
    if (type == 2) {
      SubPurchaseGoods subPurchaseGoods = new SubPurchaseGoods();
      subPurchaseGoods.setProductId(productId);
      subPurchaseGoods.setQuantity(quantity);
      subPurchaseGoods.setState(state);
      googleOrder.setProductType(BillingClient.ProductType.SUBS);
      googleOrder.setSubPurchaseGoods(subPurchaseGoods);
    }
    return googleOrder;
  }

  /**
   * Splits the formatted price on digit runs, allowing grouping commas, dots, apostrophes, middle
   * dots or spaces between digit groups, and returns the first non-empty piece. For "US$1,234.56"
   * the match is "1,234.56" and the result is "US$". For "1,234.56 €" the pieces are "" and " €",
   * so " €" comes back with its leading space. A digits-only string such as "100" splits to an
   * empty array and yields "".
   */
  public static String extractCurrencySymbol(String priceWithCurrencySymbol) {
    // Split by number
    String delimiter = "[0-9]+([,]?[.]?[']?[·]?[ ]?[0-9.]+)*";
    String[] components = priceWithCurrencySymbol.split(delimiter);
    if (components == null || components.length <= 0) {
      return "";
    }
    for (int i = 0; i < components.length; i++) {
      String component = components[i];
      if (TextUtils.isEmpty(component)) {
        continue;
      }
      return component;
    }
    return "";
  }

  /**
   * Scans every pricing phase of every offer and returns the token of the offer holding the single
   * lowest phase price. A free trial phase (0 micros) therefore wins over a cheaper recurring
   * price elsewhere: offer A with phases 0 and 4,990,000 micros beats offer B with one phase at
   * 2,990,000. Ties keep the earlier offer because the comparison is strict. A null or empty list,
   * or offers with no phases at all, give "".
   */
  public static String getCheapestOfferToken(
      List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails) {
    String offerToken = "";
    if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
      return offerToken;
    }
    long cheapestPrice = Long.MAX_VALUE;
    for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails) {
      ProductDetails.PricingPhases phases = offerDetails.getPricingPhases();
      if (phases != null) {
        List<ProductDetails.PricingPhase> pricingPhases =
            phases.getPricingPhaseList();
        if (pricingPhases != null && !pricingPhases.isEmpty()) {
          for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
            long priceMicros = pricingPhase.getPriceAmountMicros();
            if (cheapestPrice > priceMicros) {
              offerToken = offerDetails.getOfferToken();
              cheapestPrice = priceMicros;
            }
          }
        }
      }
    }
    return offerToken;
  }

  /**
   * Returns null, not an empty list, when there are no offers; fillOrderDetails relies on that to
   * leave the order's subscription fields untouched. Each offer becomes one SubscriptionGoods with
   * its token and tags. Each of its pricing phases becomes one SubscriptionCombineItem carrying
   * the given product id and type plus the phase's cycle count, price, currency, recurrence mode
   * and billing period, which is stored as the item name.
   */
  public static List<SubscriptionGoods> buildSubscriptionGoods(String productId, String productType, List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails) {
    boolean isEmpty = (subscriptionOfferDetails != null);
    List<SubscriptionGoods> subscriptionGoodsList = null;
    if (isEmpty && !subscriptionOfferDetails.isEmpty()) {
      subscriptionGoodsList = new ArrayList<>();
      for (ProductDetails.SubscriptionOfferDetails details : subscriptionOfferDetails) {
        SubscriptionGoods subscriptionGoods = new SubscriptionGoods();
        subscriptionGoods.setOfferToken(details.getOfferToken());
        subscriptionGoods.setOfferTags(details.getOfferTags());
        ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
        List<ProductDetails.PricingPhase> phases =
            pricingPhases.getPricingPhaseList();
        // An offer whose phase list is null or empty is still added, but without combine items.
        if (phases != null && !phases.isEmpty()) {
          List<SubscriptionCombineItem> subscriptionCombineItems = new ArrayList<>();
          for (ProductDetails.PricingPhase pricingPhase : phases) {
            SubscriptionCombineItem subscriptionCombineItem =
                new SubscriptionCombineItem();
            subscriptionCombineItem.setProductId(productId);
            subscriptionCombineItem.setProductType(productType);
            subscriptionCombineItem.setBillingCycleCount(pricingPhase.getBillingCycleCount());
            subscriptionCombineItem.setFormattedPrice(pricingPhase.getFormattedPrice());
            subscriptionCombineItem.setBillingItemName(pricingPhase.getBillingPeriod());
            subscriptionCombineItem.setPriceAmountMicros(pricingPhase.getPriceAmountMicros());
            subscriptionCombineItem.setPriceCurrencyCode(pricingPhase.getPriceCurrencyCode());
            subscriptionCombineItem.setRecurrenceMode(pricingPhase.getRecurrenceMode());
            subscriptionCombineItem.setSdkConvertSymbol();
            subscriptionCombineItem.setSdkConvertCurrencyCodeWithSymbol();
            subscriptionCombineItems.add(subscriptionCombineItem);
          }

          subscriptionGoods.setCombineItems(subscriptionCombineItems);
        }
        subscriptionGoodsList.add(subscriptionGoods);
      }
    }
    return subscriptionGoodsList;
  }

  /**
   * Does nothing when Play services report SUCCESS. Otherwise it writes a trace log and, only for
   * errors Play services marks as user-resolvable, calls makeGooglePlayServicesAvailable, which
   * can prompt the user to install, update or enable the services. Any exception is caught and
   * dropped, so the caller gets no signal of the outcome.
   */
  public static void ensurePlayServicesAvailable(Activity activity) {
    try {
      GoogleApiAvailability mApiAvailability = GoogleApiAvailability.getInstance();
      int result = mApiAvailability.isGooglePlayServicesAvailable(activity);
      if (result != ConnectionResult.SUCCESS) {
        if (mApiAvailability.isUserResolvableError(result)) {
          LLog.reportTraceLog("makeGooglePlayServicesAvailable",
              "can make available >>>" + result);
          mApiAvailability.makeGooglePlayServicesAvailable(activity);
        } else {
          LLog.reportTraceLog("makeGooglePlayServicesAvailable",
              "can not make available >>>" + result);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Broadcasts a failed result of type 5 on the SDK's required action, with success false, price
   * 0, the product id and the Google pay type. The error id extra defaults to 10036109 and is
   * replaced by getBillingErrorResId of the billing result when one is given. A null order sends
   * nothing.
   */
  public static void sendPurchaseFailedBroadcast(GoogleOrder googleOrder, BillingResult errorBilling) {
    if (googleOrder != null) {
      LLog.reportTraceLog("sendResumePurchaseSucceedBroadcast",
          "积分商品发货 >> failed >>> " + googleOrder.getProductId());
      Intent intent = new Intent(
          Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
      intent.putExtra("type", 5);
      intent.putExtra("success", false);
      intent.putExtra("price", 0);
      intent.putExtra("item_id", googleOrder.getProductId());
      intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
      int stringId = 10036109;
      if (errorBilling != null) {
        int responseCode = errorBilling.getResponseCode();
        stringId = GooglePayUtils.getBillingErrorResId(responseCode);
      }
      intent.putExtra("", stringId);
      // Quantity stays 1 unless the order's product type value is 1 and it holds DisposableGoods,
      // whose quantity is then sent; subscriptions always report 1.
      int quantity = 1;
      int productType = googleOrder.getProductTypeValue();
      if (productType == 1) {
        DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
        if (disposableGoods != null) {
          quantity = disposableGoods.getQuantity();
        }
      }
      intent.putExtra("quantity", quantity);
      SDKRuntime.getInstance().sendBroadcast(intent);
    }
  }

  /**
   * Merges ProductDetails into googleOrder and appends the order to orderByBoundIds. For
   * requestFlowType 3 the order keeps its title, name and description. For any other flow those
   * texts are copied from the details. Orders whose productType is neither INAPP nor SUBS are not
   * added to the list.
   */
  public static void fillOrderDetails(String productType, int requestFlowType, String productId,
                                      String goodsType, GoogleOrder googleOrder,
                                      ProductDetails productDetails, ArrayList<GoogleOrder> orderByBoundIds) {
    if (requestFlowType != 3) {
      String title = productDetails.getTitle();
      String name = productDetails.getName();
      String description = productDetails.getDescription();
      googleOrder.setTitle(title);
      googleOrder.setName(name);
      googleOrder.setDescription(description);
    }

    if (productType.contentEquals(BillingClient.ProductType.INAPP)) {
      ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
          productDetails.getOneTimePurchaseOfferDetails();
      // Flow 3 edits the goods already on the order, such as those newGoogleOrder attached, so
      // their purchase quantity and state survive and only prices are refreshed. Other flows
      // replace the goods with a new DisposableGoods, unless the product has no one-time offer.
      if (requestFlowType == 3) {
        DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
        if (disposableGoods != null) {
          disposableGoods.setFormattedPrice(oneTimePurchaseOfferDetails.getFormattedPrice());
          disposableGoods.setPriceAmountMicros(oneTimePurchaseOfferDetails.getPriceAmountMicros());
          disposableGoods.setPriceCurrencyCode(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
          disposableGoods.setSdkConvertSymbol();
          disposableGoods.setSdkConvertCurrencyCodeWithSymbol();
        }
      } else {
        DisposableGoods disposableGoods = toDisposableGoods(oneTimePurchaseOfferDetails);
        if (disposableGoods != null) {
          disposableGoods.setProductType(goodsType);
          disposableGoods.setProductId(productId);
          googleOrder.setDisposableGoods(disposableGoods);
        }
      }
      orderByBoundIds.add(googleOrder);
    }

    // The product type value is set to 2 only when offers exist. Without offers the order is still
    // added, but its subscription goods and type value stay as they were.
    if (productType.contentEquals(BillingClient.ProductType.SUBS)) {
      List<SubscriptionGoods> subscriptionGoodsList =
          buildSubscriptionGoods(productId, goodsType, productDetails.getSubscriptionOfferDetails());
      if (subscriptionGoodsList != null) {
        googleOrder.setSubscriptionGoods(subscriptionGoodsList);
        googleOrder.setProductTypeValue(2);
      }
      orderByBoundIds.add(googleOrder);
    }
  }

  /**
   * Sends up to two broadcasts on the SDK's required action: type 19 with the gift-card goods SKUs
   * and type 20 with the points goods SKUs, each as a String array under goods_skus. A null or
   * empty list skips its broadcast, so both, one or none may go out. These go straight through the
   * application context's sendBroadcast, unlike the purchase result broadcasts, which use
   * SDKRuntime.sendBroadcast.
   */
  public static void sendOOAPBroadcast(List<String> purchasesOOAPGoodsList, List<String> purchasesOOAPPointsList) {
    if (purchasesOOAPGoodsList != null && purchasesOOAPGoodsList.size() > 0) {
      LLog.reportTraceLog("sendOOAPBroadcast",
          "sendOOAPBroadcast OOAP 礼品卡商品  >>> " + purchasesOOAPGoodsList);
      Intent intent = new Intent(
          Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
      intent.putExtra("type", 19);
      String[] goodsSkuArray = new String[purchasesOOAPGoodsList.size()];
      goodsSkuArray = purchasesOOAPGoodsList.toArray(goodsSkuArray);
      intent.putExtra("goods_skus", goodsSkuArray);
      Context applicationContext = SDKRuntime.getInstance().getApplicationContext();
      applicationContext.sendBroadcast(intent);
    }

    if (purchasesOOAPPointsList != null && purchasesOOAPPointsList.size() > 0) {
      LLog.reportTraceLog("sendOOAPBroadcast",
          "sendOOAPBroadcast OOAP 积分商品 >>> " + purchasesOOAPPointsList);
      Intent intent = new Intent(
          Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
      intent.putExtra("type", 20);
      String[] goodsSkuArray = new String[purchasesOOAPPointsList.size()];
      goodsSkuArray = purchasesOOAPPointsList.toArray(goodsSkuArray);
      intent.putExtra("goods_skus", goodsSkuArray);
      Context applicationContext = SDKRuntime.getInstance().getApplicationContext();
      applicationContext.sendBroadcast(intent);
    }
  }

  /**
   * Sorts purchases by whether they carry a non-empty profile id. Each non-null purchase becomes a
   * GoogleOrder with the given type. Those with a profile id go to successfulInGoogle. The rest go
   * into failuresInLilithMap and, as the raw Purchase, into skipped. Null entries are ignored.
   */
  public static void classifyPurchases(List<Purchase> purchases,
                                       List<GoogleOrder> successfulInGoogle,
                                       Map<String, GoogleOrder> failuresInLilithMap,
                                       List<Purchase> skipped, int purchaseTypeInApp) {
    for (Purchase purchase : purchases) {
      if (purchase == null) {
        continue;
      }
      GoogleOrder googleOrder = newGoogleOrder(purchase, purchaseTypeInApp);
      String lilithOrderId = getObfuscatedProfileId(purchase);
      if (!TextUtils.isEmpty(lilithOrderId)) {
        successfulInGoogle.add(googleOrder);
      } else {
        // The key is the product id, not the Google order id. Two purchases of the same product
        // without a profile id leave only the later order in the map, while skipped gets both.
        String googleOrderId = googleOrder.getProductId();
        failuresInLilithMap.put(googleOrderId, googleOrder);
        skipped.add(purchase);
      }
    }
  }

  /**
   * Compares only the first purchase in the list with googleOrder. It returns false when the list
   * is null or empty, or when that purchase has no AccountIdentifiers or an empty profile id.
   * Otherwise it returns true, whether or not the profile id equals the order's LilithOrderId.
   * Only on a match are the Google order id, time, signature, token, original JSON and state
   * copied into the order.
   */
  public static boolean matchPurchaseToOrder(List<Purchase> purchase, GoogleOrder googleOrder) {

    if (!hasPurchases(purchase)) {
      return false;
    }

    boolean skip = false;
    Purchase purchaseByBoundIds = purchase.get(0);
    AccountIdentifiers accountIdentifiers =
        purchaseByBoundIds.getAccountIdentifiers();
    if (accountIdentifiers == null) {
      return skip;
    }

    String lilithOrderId = accountIdentifiers.getObfuscatedProfileId();
    if (TextUtils.isEmpty(lilithOrderId)) {
      return skip;
    }
    boolean platformOrderInLilith = googleOrder.getLilithOrderId().contentEquals(lilithOrderId);
    skip = true;
    if (platformOrderInLilith) {
      googleOrder.setGoogleOrderId(purchaseByBoundIds.getOrderId());
      googleOrder.setPurchaseTime(purchaseByBoundIds.getPurchaseTime());       // 购买时间
      googleOrder.setSign(purchaseByBoundIds.getSignature());
      googleOrder.setPurchaseToken(purchaseByBoundIds.getPurchaseToken());
      googleOrder.setSignData(purchaseByBoundIds.getOriginalJson());
      googleOrder.setState(purchaseByBoundIds.getPurchaseState());             // 状态
      // Type value 1 updates the existing DisposableGoods in place, copying the order's title,
      // description and name into it. Any other value, subscriptions included, gets a fresh
      // SubPurchaseGoods that replaces whatever the order held.
      int productType = googleOrder.getProductTypeValue();
      if (productType == 1) {
        DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
        if (disposableGoods != null) {
          disposableGoods.setQuantity(purchaseByBoundIds.getQuantity());     // 数量
          disposableGoods.setTitle(googleOrder.getTitle());                  // 标题
          disposableGoods.setDescription(googleOrder.getDescription());      // 描述
          disposableGoods.setName(googleOrder.getName());                    // 名称
          disposableGoods.setState(purchaseByBoundIds.getPurchaseState());
        }
      } else {
        SubPurchaseGoods subPurchaseGoods = new SubPurchaseGoods();
        subPurchaseGoods.setQuantity(purchaseByBoundIds.getQuantity());            // 数量
        subPurchaseGoods.setTitle(googleOrder.getTitle());                         // 标题
        subPurchaseGoods.setDescription(googleOrder.getDescription());             // 描述
        subPurchaseGoods.setName(googleOrder.getName());                           // 名称
        subPurchaseGoods.setState(purchaseByBoundIds.getPurchaseState());
        googleOrder.setSubPurchaseGoods(subPurchaseGoods);
      }
    }
    return skip;
  }

  /**
   * Returns JSON array text with one {"id"} entry for the purchase: its profile id when present,
   * otherwise its Google order id, otherwise the string "null". A null purchase gives "[]".
   */
  public static String toOrderIdsJson(Purchase purchase) {
    JsonArray jsonArray = new JsonArray();
    if (purchase != null) {
      String lilithOrderId = getObfuscatedProfileId(purchase);
      JsonObject jsonObject;
      String googleOrderId;
      jsonObject = new JsonObject();
      if (!TextUtils.isEmpty(lilithOrderId)) {
        jsonObject.addProperty("id", lilithOrderId);
      } else {
        googleOrderId = getGoogleOrderId(purchase);
        googleOrderId = TextUtils.isEmpty(googleOrderId) ? "null" :
            googleOrderId;
        jsonObject.addProperty("id",
            googleOrderId);
      }
      jsonArray.add(jsonObject);
    }

    return jsonArray.toString();
  }

  /**
   * Builds the same array form from GoogleOrders using only their LilithOrderId, with "null" for
   * empty ids; an empty list gives "[]". Orders made by newGoogleOrder from a purchase without
   * AccountIdentifiers carry an empty id and so become "null".
   */
  public static String ordersToIdJson(List<GoogleOrder> platformOrderInLilith) {

    JsonArray jsonArray = new JsonArray();
    JsonObject jsonObject;
    for (GoogleOrder googleOrder : platformOrderInLilith) {
      jsonObject = new JsonObject();
      String lilithOrderId = googleOrder.getLilithOrderId();
      lilithOrderId =
          TextUtils.isEmpty(lilithOrderId) ? "null" :
              lilithOrderId;
      jsonObject.addProperty("id",
          lilithOrderId);
      jsonArray.add(jsonObject);
    }
    return jsonArray.toString();
  }

  /**
   * Mirror of sendPurchaseFailedBroadcast with success true and error id 0, using the same
   * quantity rule. It logs under the same trace name as the failure path.
   */
  public static void sendPurchaseSucceededBroadcast(GoogleOrder googleOrder) {
    if (googleOrder != null) {
      LLog.reportTraceLog("sendResumePurchaseSucceedBroadcast",
          "积分商品发货 >> success >>> " + googleOrder.getProductId());
      Intent intent = new Intent(
          Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
      intent.putExtra("type", 5);
      intent.putExtra("success", true);
      intent.putExtra("price", 0);
      intent.putExtra("item_id", googleOrder.getProductId());
      intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
      intent.putExtra("", 0);
      int quantity = 1;
      int productType = googleOrder.getProductTypeValue();
      if (productType == 1) {
        DisposableGoods disposableGoods = googleOrder.getDisposableGoods();
        if (disposableGoods != null) {
          quantity = disposableGoods.getQuantity();
        }
      }
      intent.putExtra("quantity", quantity);
      SDKRuntime.getInstance().sendBroadcast(intent);
    }
  }

  /**
   * Returns null, never an empty string, for a null purchase or an empty order id. This is why the
   * JSON builders test with TextUtils.isEmpty before writing "null".
   */
  public static String getGoogleOrderId(Purchase purchase) {
    if (purchase != null) {
      String googleOrderId = purchase.getOrderId();
      if (!TextUtils.isEmpty(googleOrderId)) {
        return googleOrderId;
      }
    }
    return null;
  }

  /**
   * List form of toOrderIdsJson: one entry per purchase, in list order, with the same fallback of
   * profile id, then order id, then "null". A null or empty list gives "[]". A null element still
   * gets an entry, holding "null".
   */
  public static String purchasesToIdJson(List<Purchase> purchases) {

    JsonArray jsonArray = new JsonArray();

    if (hasPurchases(purchases)) {
      for (Purchase purchase : purchases) {
        String lilithOrderId = getObfuscatedProfileId(purchase);

        JsonObject jsonObject = new JsonObject();
        if (!TextUtils.isEmpty(lilithOrderId)) {
          jsonObject.addProperty("id", lilithOrderId);
        } else {
          String googleOrderId = getGoogleOrderId(purchase);
          googleOrderId = TextUtils.isEmpty(googleOrderId) ? "null" :
              googleOrderId;
          jsonObject.addProperty("id",
              googleOrderId);
        }
        jsonArray.add(jsonObject);
      }
    }

    return jsonArray.toString();
  }

  /**
   * Returns the profile id from the purchase's AccountIdentifiers, or null when the purchase or
   * identifiers are missing or the id is empty. A non-null result is what classifyPurchases uses
   * to put a purchase in successfulInGoogle.
   */
  public static String getObfuscatedProfileId(Purchase purchase) {
    if (purchase != null) {
      AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
      if (accountIdentifiers != null) {
        String profileId = accountIdentifiers.getObfuscatedProfileId();
        if (!TextUtils.isEmpty(profileId)) {
          return profileId;
        }
      }
    }
    return null;
  }

  /**
   * Converts every purchase with type 2, so each result carries SubPurchaseGoods and the SUBS
   * product type whatever the purchase actually was. Order and size follow the input list.
   */
  public static List<GoogleOrder> toGoogleOrders(List<Purchase> purchases) {
    List<GoogleOrder> platformPurchases = new ArrayList<>();
    for (Purchase purchase : purchases) {
      GoogleOrder googleOrder = newGoogleOrder(purchase, 2);
      platformPurchases.add(googleOrder);
    }
    return platformPurchases;
  }

  /**
   * True only for a non-null, non-empty list.
   */
  public static boolean hasOrders(List<GoogleOrder> platformOrderInLilith) {
    return platformOrderInLilith != null && !platformOrderInLilith.isEmpty();
  }

  /**
   * Null-safe guard used by matchPurchaseToOrder and purchasesToIdJson before they touch the list.
   */
  public static boolean hasPurchases(List<Purchase> purchases) {
    return purchases != null && !purchases.isEmpty();
  }
}
