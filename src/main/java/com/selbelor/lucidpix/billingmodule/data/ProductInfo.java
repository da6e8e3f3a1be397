package com.selbelor.lucidpix.billingmodule.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * <p>ProductInfo: a product's state as the server knows it, from the JSON list the server sends
 * ([{"token": ..., "purchased": ..., "consumed": ..., "usedByOtherAccount": ...}, ...]).
 */
public class ProductInfo {

  /**
   * null when the server did not say
   */
  public Boolean purchased;

  public boolean consumed;

  public String token;

  /**
   * true when the product is owned by another app account
   */
  public boolean usedByOtherAccount;

  /**
   * @return the products, or null when the json is null or not such a list
   */
  public static List<ProductInfo> parseList(String json) {
    try {
      return new Gson().fromJson(json, new TypeToken<List<ProductInfo>>() {}.getType());
    } catch (JsonParseException e) {
      return null;
    }
  }
}
