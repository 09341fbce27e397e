/*
 * Parses membership products into the shared products model, which is reset when the parser is
 * built. The products element gives a reference id. Each product_group starts a new group with a
 * quantity, its product and product_iap children attach to that group, and the group is added to
 * the model when the group element ends. Product children therefore depend on an enclosing
 * product_group having set productGroup first.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MembershipAmpayProduct;
import com.sellalin.playboytvchat.model.MembershipGoogleProduct;
import com.sellalin.playboytvchat.model.MembershipProductGroupModel;
import com.sellalin.playboytvchat.model.MembershipProductsModel;

public class MembershipProductsParser extends ElementHandler {

	private MembershipProductsModel productsModel;
	/**
	 * The group being filled, replaced at each product_group start and read by the product
	 * handlers.
	 */
	private MembershipProductGroupModel productGroup;
	
	public MembershipProductsParser() {
		super("products");		
		// The reset happens once, at construction, not when each products element starts.
		ApplicationModel.getInstance().getMembershipProductsModel().reset();
		productsModel = ApplicationModel.getInstance().getMembershipProductsModel();
		addChild(createProductParsers());
	}

	@Override
	 public void onElementStart() {
		productsModel.setReferenceId(getAttributeValue("reference_id"));
	}

	private ElementHandler createProductParsers() {
		ElementHandler parseProductGroup = new ElementHandler("product_group") {
			@Override
			public void onElementStart() {
				productGroup = new MembershipProductGroupModel();
				productGroup.setQuantity(getIntAttribute("quantity"));
			}

			@Override
			public void onElementEnd() {
				// The group is added only at its end tag, after its products have been attached.
				productsModel.addProductGroup(productGroup);
			}
		};
		
		ElementHandler parseGoogleProduct = new ElementHandler("product_iap") {
			@Override
			public void onElementStart() {		
				MembershipGoogleProduct product = new MembershipGoogleProduct();
				product.setProductId(getAttributeValue("id"));
				product.setActive(getIntAttribute("active"));
				product.setQuantity(getIntAttribute("quantity"));
				product.setTitle(getAttributeValue("title"));
				product.setDiscount(getAttributeValue("discount"));
				product.setDescription(getAttributeValue("description"));
				// Attaches the in-app product to the current group.
				productGroup.setGoogleProduct(product);
			}			
		};
		
		ElementHandler parseAmpayProduct = new ElementHandler("product") {
			@Override
			public void onElementStart() {		
				MembershipAmpayProduct product = new MembershipAmpayProduct();
				product.setProductId(getAttributeValue("id"));
				product.setActive(getIntAttribute("active"));
				product.setQuantity(getIntAttribute("quantity"));
				product.setValue(getDoubleAttribute("value"));
				product.setCurrencyCode(getAttributeValue("currency_code"));
				// For this product type, the title comes from the description attribute and the
				// description comes from description2.
				product.setTitle(getAttributeValue("description"));
				product.setDescription(getAttributeValue("description2"));
				product.setDiscount(getAttributeValue("discount"));
				productGroup.setAmpayProduct(product);
			}
		};
		
		parseProductGroup.addChild(parseAmpayProduct);
		parseProductGroup.addChild(parseGoogleProduct);
		return parseProductGroup;
	}
	
}
