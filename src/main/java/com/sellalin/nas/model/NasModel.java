/*
 * Root of the parsed number data: partner and platform ids, a list of country entries, a
 * last-updated time and the user's country code. Lookups chain downwards: the user's country code
 * picks a country, with the "ZZ" entry as fallback, that country picks a network, and the network
 * picks a number by its code. reset clears the ids and countries so a new parse can fill the model
 * again.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class NasModel extends DocumentObject
{
	public static final String TAG = "NasModel" ;
	
	private static final long serialVersionUID = -8967142499324780204L;

	private Long mPartnerId = null ;
	private Long mPlatformId = null ;
	private List<NasCountryModel> mNasCountries = null ;
	/**
	 * Zero until set; reset leaves it and the user country code unchanged.
	 */
	private long mLastUpdated = 0 ;
	private String mUserCountryCode = null ;

	public NasModel()
	{
		super(TAG);

		mNasCountries = new ArrayList<NasCountryModel>();
	}

	public Long getPartnerId()
	{
		return mPartnerId;
	}

	public void setPartnerId(Long pPartnerId)
	{
		mPartnerId = pPartnerId;
	}

	public Long getPlatformId()
	{
		return mPlatformId;
	}

	public void setPlatformId(Long pPlatformId)
	{
		mPlatformId = pPlatformId;
	}

	public List<NasCountryModel> getNasCountries()
	{
		return mNasCountries;
	}

	public void addNasCountry(NasCountryModel pNasCountryModel)
	{
		mNasCountries.add(pNasCountryModel) ;
	}

	public boolean hasNasCountries()
	{
		return (mNasCountries != null && mNasCountries.size() > 0);
	}

	/**
	 * Blank or missing codes read as "ZZ", the same code getDefaultCountryModel looks for, so an
	 * unset user country lands on the default entry.
	 */
	public String getUserCountryCode()
	{
		String result = "ZZ" ;

		if (hasUserCountryCode())
		{
			result = mUserCountryCode ;
		}

		return result ;
	}

	public void setUserCountryCode(String pUserCountryCode)
	{
		mUserCountryCode = pUserCountryCode;
	}

	public boolean hasUserCountryCode()
	{
		boolean result = false ;
		
		if (mUserCountryCode != null && mUserCountryCode.trim().length() > 0)
		{
			result = true ;
		}
		
		return result ;
	}
	
	public long getLastUpdated()
	{
		return mLastUpdated;
	}

	public void setLastUpdated(long pLastUpdated)
	{
		mLastUpdated = pLastUpdated;
	}

	public NasCountryModel getUserCountryModel()
	{
		return getCountryModel(this.getUserCountryCode());
	}

	/**
	 * Case-insensitive match on country code, first hit wins; a null code or no match falls back
	 * to the "ZZ" entry, and the result is null when that is absent too. Example: countries US and
	 * ZZ with code fr gives ZZ.
	 */
	public NasCountryModel getCountryModel(String pCountryCode)
	{
		NasCountryModel result = null ;

		if (pCountryCode != null)
		{
            for(NasCountryModel nasCountryModel : mNasCountries)
            {
                if (nasCountryModel.getCountryCode().equalsIgnoreCase(pCountryCode))
                {
                    result = nasCountryModel ;
                    break ;
                }
            }
		}

		if (result == null)
		{
			result = getDefaultCountryModel() ;
		}

		return result ;
	}

	/**
	 * Unlike the network lookup, there is no first-entry fallback here.
	 */
	public NasCountryModel getDefaultCountryModel()
	{
		NasCountryModel result = null ;

		for (NasCountryModel nasCountryModel : mNasCountries)
		{
			if (nasCountryModel.getCountryCode().equalsIgnoreCase("ZZ"))
			{
				result = nasCountryModel ;
				break ;
			}
		}

		return result ;
	}

	/**
	 * The network lookup already falls back to Other or the first network; when the chosen network
	 * has no numbers, the country's first network is tried instead. The number itself has no
	 * fallback, so an unknown number name gives null.
	 */
	public NasNumberModel getNasNumberModel(String pNetworkName, String pNumberName)
	{
		NasNumberModel result = null ;

		NasCountryModel nasCountryModel = getCountryModel(getUserCountryCode()) ;
		
		if (nasCountryModel != null && nasCountryModel.hasNasNetworks())
		{
			NasNetworkModel nasNetworkModel = nasCountryModel.getNasNetworkModel(pNetworkName) ;
			
			if (nasNetworkModel != null && nasNetworkModel.hasNasNumbers())
			{
				result = nasNetworkModel.getNumberByName(pNumberName) ;
			}
			else
			{
				nasNetworkModel = nasCountryModel.getNasNetworks().get(0) ;
				
				if (nasNetworkModel != null && nasNetworkModel.hasNasNumbers())
				{
					result = nasNetworkModel.getNumberByName(pNumberName) ;
				}
			}
		}

		return result ;
	}

	public NasNetworkModel getNasNetworkModel(String pNetworkName)
	{
		NasNetworkModel result = null ;

		NasCountryModel nasCountryModel = getCountryModel(getUserCountryCode()) ;

		if (nasCountryModel != null && nasCountryModel.hasNasNetworks())
		{
			result = nasCountryModel.getNasNetworkModel(pNetworkName) ;
		}

		return result ;
	}

	@Override
	public void reset()
	{
		super.reset() ;

		mPartnerId = null ;
		mPlatformId = null ;
		mNasCountries =  new ArrayList<NasCountryModel>() ;
	}
}
