/*
 * One dialable or SMS number entry as parsed: its code, an SMS flag, a dial string, a shortcode
 * and keyword, and price parts that join into display strings.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

public class NasNumberModel extends DocumentObject
{
	public static final String TAG = "NasNumberModel" ;
	
	private static final long serialVersionUID = 5619394710951200505L;

	private String mNumberCode = null ;
	private boolean mIsSMS = false ;
	private String mDial = null ;
	/**
	 * Price pieces are kept as raw text; the two currency strings surround the cost, and the rate
	 * is appended after a space.
	 */
	private String mPreCurrency = null ;
	private String mCost = null ;
	private String mPostCurrency = null ;
	private String mRate = null ;
	private String mTariff = null ;
	private String mShortcode = null ;
	private String mKeyword = null ;

	public NasNumberModel()
	{
		super(TAG);
	}

	public void setNumberCode(String pNumberCode)
	{
		mNumberCode = pNumberCode;
	}

	public String getNumberCode()
	{
		return mNumberCode;
	}

	public void setIsSMS(boolean pIsSMS)
	{
		mIsSMS = pIsSMS ;
	}

	public boolean isIsSMS()
	{
		return mIsSMS;
	}

	public void setDial(String pDial)
	{
		mDial = pDial;
	}

	public String getDial()
	{
		return mDial;
	}
	
	/**
	 * Whitespace-only dial strings count as missing because of the trim.
	 */
	public boolean hasDialNumber()
	{
		boolean result = false ;

		if (mDial != null && mDial.trim().length() > 0)
		{
			result = true ;
		}

		return result ;
	}
	
	public void setCost(String pCost)
	{
		mCost = pCost;
	}

	public String getCost()
	{
		return mCost ;
	}

	public void setRate(String pRate)
	{
		mRate = pRate ;
	}

	public String getRate()
	{
		return mRate ;
	}

	public void setTariff(String pTariff)
	{
		mTariff = pTariff ;
	}

	public String getTariff()
	{
		return mTariff ;
	}

	public void setShortcode(String pShortcode)
	{
		mShortcode = pShortcode ;
	}

	public String getShortcode()
	{
		return mShortcode ;
	}

	public void setKeyword(String pKeyword)
	{
		mKeyword = pKeyword;
	}

	public String getKeyword()
	{
		return mKeyword;
	}
	
	/**
	 * Both parts must be non-null and non-empty; no trim is applied, so a single space passes.
	 */
	public boolean hasShortcodeAndKeyword()
	{
		boolean result = false ;

		if (mShortcode != null && mShortcode.length() > 0)
		{
			if (mKeyword != null && mKeyword.length() > 0)
			{
				result = true ;
			}
		}

		return result ;
	}

	public void setPreCurrency(String pPreCurrency)
	{
		mPreCurrency = pPreCurrency;
	}

	/**
	 * Replaces null with an empty string and stores it, so afterwards the joining methods see ""
	 * instead of null; getPostCurrency does the same.
	 */
	public String getPreCurrency()
	{
		if (mPreCurrency == null)
		{
			mPreCurrency = "" ;
		}

		return mPreCurrency;
	}

	public void setPostCurrency(String pPostCurrency)
	{
		mPostCurrency = pPostCurrency;
	}

	public String getPostCurrency()
	{
		if (mPostCurrency == null)
		{
			mPostCurrency = "" ;
		}

		return mPostCurrency;
	}
	
	/**
	 * Missing pieces are skipped. Example: pre "$", cost "2", post null, rate "/min" gives "$2
	 * /min"; with rate null it is "$2", the same as getCostCurrency.
	 */
	public String getCostCurrencyRate()
	{
		String result = "" ;
		
    	if (mPreCurrency != null)
    	{
        	result += mPreCurrency ;
    	}
    	
    	if (mCost != null)
    	{
        	result += mCost ;
    	}
    	
    	if (mPostCurrency != null)
    	{
        	result += mPostCurrency ;
    	}
    	
		if (mRate != null)
		{
        	result += " " + mRate ;
		}
    	
    	return result ;
	}
	
	/**
	 * The same join as getCostCurrencyRate, without the rate.
	 */
	public String getCostCurrency()
	{
		String result = "" ;
		
    	if (mPreCurrency != null)
    	{
        	result += mPreCurrency ;
    	}
    	
    	if (mCost != null)
    	{
        	result += mCost ;
    	}
    	
    	if (mPostCurrency != null)
    	{
        	result += mPostCurrency ;
    	}
    	
    	return result ;
	}
}
