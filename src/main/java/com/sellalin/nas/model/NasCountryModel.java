/*
 * Holds one country's entry: its code, a network-selection flag and an ordered list of network
 * entries, with lookup by network name that falls back to a default network.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class NasCountryModel extends DocumentObject
{
	public static final String TAG = "NasCountryModel" ;

	private static final long serialVersionUID = 4389909088106396959L;

	private String mCountryCode = null ;
	private boolean mNetworkSelection = false ;
	private List<NasNetworkModel> mNasNetworks = null ;

	public NasCountryModel()
	{
		super(TAG);

		mNasNetworks = new ArrayList<NasNetworkModel>();
	}

	public void setCountryCode(String pCountryCode)
	{
		mCountryCode = pCountryCode;
	}

	public String getCountryCode()
	{
		return mCountryCode ;
	}

	public void setNetworkSelection(boolean pNetworkSelection)
	{
		mNetworkSelection = pNetworkSelection ;
	}

	public boolean isNetworkSelection()
	{
		return mNetworkSelection ;
	}

	public void addNetwork(NasNetworkModel pNasNetworkModel)
	{
		mNasNetworks.add(pNasNetworkModel) ;
	}

	public List<NasNetworkModel> getNasNetworks()
	{
		return mNasNetworks ;
	}

	public boolean hasNasNetworks()
	{
		return (mNasNetworks != null && mNasNetworks.size() > 0);
	}

	/**
	 * Matches ignoring case and takes the first hit; a null name or no match falls back to
	 * getDefaultNetworkModel. Example: networks Alpha and Other with a request for beta gives
	 * Other. Each stored network needs a non-null name.
	 */
	public NasNetworkModel getNasNetworkModel(String pNetworkName)
	{
		NasNetworkModel result = null ;

		if (pNetworkName != null)
		{
			for (NasNetworkModel nasNetworkModel : mNasNetworks)
			{
				if (nasNetworkModel.getNetworkName().equalsIgnoreCase(pNetworkName))
				{
					result = nasNetworkModel ;
					break ;
				}
			}
		}

		if (result == null)
		{
			result = getDefaultNetworkModel() ;
		}

		return result ;
	}

	/**
	 * Prefers the network named Other, in any case, then the first one added; null only when the
	 * list is empty.
	 */
	public NasNetworkModel getDefaultNetworkModel()
	{
		NasNetworkModel result = null ;

		for (NasNetworkModel nasNetworkModel : mNasNetworks)
		{
			if (nasNetworkModel.getNetworkName().equalsIgnoreCase("Other"))
			{
				result = nasNetworkModel ;
				break ;
			}
		}

		if (result == null)
		{
			if (mNasNetworks.size() > 0)
			{
				result = mNasNetworks.get(0) ;
			}
		}

		return result ;
	}

	@Override
	public String toString()
	{
		return mCountryCode;
	}
}
