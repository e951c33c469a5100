package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A product that can be bought for a provisional, from the &lt;product&gt; element of the kiosk xml.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = -3262519436209312841L;

	/** The product id (stock keeping unit) in the market. */
	private final String productId;

	/** The price as shown to the user. */
	private final String price;

	/** The description, the label of the buy button. */
	private final String description;

	public Product(String productId, String price, String description) {
		this.productId = productId;
		this.price = price;
		this.description = description;
	}

	public String getProductId() {
		return productId;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
