/*
 * Fills the given WalletModel with two lists parsed the same way: product elements under products
 * and contributor elements under contributors. One abstract handler builds a WalletProductModel
 * per element, and each anonymous subclass picks the receiving list through onProduct.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.WalletModel;
import com.sellalin.playboytvchat.model.WalletProductModel;

public class WalletParser extends DataConfigParser {

	WalletModel wallet = null;
	
	public WalletParser(WalletModel wallet) {
		super(wallet);
		this.wallet = wallet;
		
		ElementHandler products = new ElementHandler("products");
		addChild(products);
		products.addChild(new WalletProductParser("product") {
			public void onProduct(WalletProductModel product) {
				WalletParser.this.wallet.addProduct(product);
			}
		});
		
		ElementHandler contributors = new ElementHandler("contributors");
		addChild(contributors);
		contributors.addChild(new WalletProductParser("contributor") {
			public void onProduct(WalletProductModel product) {
				WalletParser.this.wallet.addContributor(product);
			}
		});
	}
	
	abstract class WalletProductParser extends ElementHandler {
		private WalletProductModel product = null;
		
		public WalletProductParser(String name) {
			super(name);
		}
		
		public void onElementStart() {
			product = new WalletProductModel();
			product.setContentId(getIntAttribute("content_id"));
			product.setProductId(getIntAttribute("product_id"));
			// The rate attribute is stored as the product's points.
			product.setPoints(getIntAttribute("rate"));
		}
		
		public void onElementEnd() {
			onProduct(product);
			product = null;
		}
		
		/**
		 * The element body becomes the description; product exists only between the element's
		 * start and end, so the text must come inside it.
		 */
		public void onText(String text) {
			product.setDescription(text);
		}
		
		public abstract void onProduct(WalletProductModel product);
	}
}
