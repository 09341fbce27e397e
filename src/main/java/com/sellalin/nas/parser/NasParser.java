/*
 * Fills a NasModel from an element tree shaped nas > country > network > number, with text
 * elements under each number. Handlers share the current country, network and number fields: a
 * start callback creates an entry, child handlers fill or attach to whichever entry is open, and
 * the end callback attaches it to its parent and clears the field. The nas start resets the model,
 * so each parse replaces earlier countries rather than adding to them.
 */
package com.sellalin.nas.parser;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;

public class NasParser extends ElementHandler
{

	/**
	 * Supplied by the caller and filled in place.
	 */
	private NasModel nasModel= null ;

	/**
	 * Each of these is non-null only between its element's start and end, so nested handlers rely
	 * on a parent being open; a network end outside any country would dereference a null
	 * currentCountry.
	 */
	private NasCountryModel currentCountry = null ;
	private NasNetworkModel currentNetwork = null ;
	private NasNumberModel currentNumber = null ;

	public NasParser(NasModel pNasModel)
	{
		super("nas");

		nasModel = pNasModel ;

		// Element tree: nas > country > network > number > value elements
		ElementHandler countryHandler = new ElementHandler("country") {

			@Override
			public void onElementStart()
			{
				currentCountry = new NasCountryModel() ;

				currentCountry.setCountryCode(getAttributeValue("code"));
				currentCountry.setNetworkSelection(getBooleanAttribute("network-selection"));

				Log.i("NasParser", "COUNTRY_CODE: " + currentCountry.getCountryCode());
			}

			@Override
			public void onElementEnd()
			{
				// A country joins the model only when its element ends, after its networks have
				// been attached.
				nasModel.addNasCountry(currentCountry);
				currentCountry = null ;
			}
		} ;

		ElementHandler networkHandler = new ElementHandler("network") {

			@Override
			public void onElementStart()
			{
				currentNetwork = new NasNetworkModel() ;

				currentNetwork.setNetworkName(getAttributeValue("name"));
			}

			@Override
			public void onElementEnd()
			{
				Log.i("NasParser", "Network Added: " + currentNetwork.getNetworkName());

				currentCountry.addNetwork(currentNetwork);
				currentNetwork = null ;
			}
		} ;
		countryHandler.addChild(networkHandler);

		ElementHandler numberHandler = new ElementHandler("number") {
			@Override
			public void onElementStart()
			{
				currentNumber = new NasNumberModel() ;

				currentNumber.setNumberCode(getAttributeValue("code"));
				currentNumber.setIsSMS(getBooleanAttribute("is_sms"));
			}

			@Override
			public void onElementEnd()
			{
				currentNetwork.addNumber(currentNumber);
				currentNumber = null ;
			}
		} ;
		networkHandler.addChild(numberHandler);

		// Each value handler writes its text onto the number currently open, so these elements are
		// only valid inside a number.
		ElementHandler dialHandler = new ElementHandler("dial") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setDial(pText);
			}
		} ;
		numberHandler.addChild(dialHandler);

		ElementHandler shortcodeHandler = new ElementHandler("shortcode") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setShortcode(pText);
			}
		} ;
		numberHandler.addChild(shortcodeHandler);

		ElementHandler keywordHandler = new ElementHandler("keyword") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setKeyword(pText);
			}
		} ;
		numberHandler.addChild(keywordHandler);

		ElementHandler costHandler = new ElementHandler("cost") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setCost(pText);
			}
		} ;
		numberHandler.addChild(costHandler);

		ElementHandler preCurrencyHandler = new ElementHandler("pre_currency") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setPreCurrency(pText);
			}
		} ;
		numberHandler.addChild(preCurrencyHandler);

		ElementHandler postCurrencyHandler = new ElementHandler("post_currency") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setPostCurrency(pText);
			}
		} ;
		numberHandler.addChild(postCurrencyHandler);

		ElementHandler rateHandler = new ElementHandler("rate") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setRate(pText);
			}
		} ;
		numberHandler.addChild(rateHandler);

		ElementHandler tariffHandler = new ElementHandler("tariff") {

			@Override
			public void onText(String pText)
			{
				currentNumber.setTariff(pText);
			}
		} ;
		numberHandler.addChild(tariffHandler);

		// Registered last; nesting comes from addChild, not construction order, so the country
		// handler already carries its full subtree.
		addChild(countryHandler) ;
	}


	@Override
	public void onElementStart()
	{
		nasModel.reset();
	}

	@Override
	public void onElementEnd()
	{

	}
}
