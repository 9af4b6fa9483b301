/*
 * Groups goods lines for an order. The constructor starts goods_detail as a new list holding the
 * given item. The separate wechatGoodsDetail field is set only through its setter.
 */
package com.galnotra.sdk.payment.tpp.internal.model;

import java.util.ArrayList;

/**
 * 订单中包含商品的详细结构
 * 
 */
public class WechatOrderDetail {
	public WechatGoodsDetail wechatGoodsDetail;
	public ArrayList<WechatGoodsDetail> goods_detail;

	public WechatOrderDetail(WechatGoodsDetail wechatGoodsDetail){
		goods_detail = new ArrayList<WechatGoodsDetail>();
		goods_detail.add(wechatGoodsDetail);
	}
	
	public WechatGoodsDetail getWechatGoodsDetail() {
		return wechatGoodsDetail;
	}

	public void setWechatGoodsDetail(WechatGoodsDetail wechatGoodsDetail) {
		this.wechatGoodsDetail = wechatGoodsDetail;
	}

}
