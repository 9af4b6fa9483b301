/*
 * Holds one goods line of an order: an id, a quantity and a price. These can be read through the
 * public fields or through the getters and setters.
 */
package com.galnotra.sdk.payment.tpp.internal.model;

/**
 * 商品详情结构
 * 
 */
public class WechatGoodsDetail {
	public String goods_id;
	public int quantity;
	public int price;

	/**
	 * No check is made on the arguments, so negative quantities or prices are stored as given.
	 */
	public WechatGoodsDetail(String goods_id, int quantity, int price) {
		this.goods_id = goods_id;
		this.quantity = quantity;
		this.price = price;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public int getPrice() {
		return price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
