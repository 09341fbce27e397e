/*
 * One network entry: a name plus an ordered list of number entries, searchable by number code.
 */
package com.sellalin.nas.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class NasNetworkModel extends DocumentObject
{
	public static final String TAG = "NasNetworkModel" ;
	
	private static final long serialVersionUID = 7814482687546523819L;

	private String mNetworkName = null ;
	private List<NasNumberModel> mNasNumbers = null ;

	public NasNetworkModel()
	{
		super(TAG);

		mNasNumbers = new ArrayList<NasNumberModel>();
	}

	public void setNetworkName(String pNetworkName)
	{
		mNetworkName = pNetworkName;
	}

	public String getNetworkName()
	{
		return mNetworkName ;
	}

	public void addNumber(NasNumberModel pNasNumberModel)
	{
		mNasNumbers.add(pNasNumberModel) ;
	}

	public List<NasNumberModel> getNasNumbers()
	{
		return mNasNumbers ;
	}
	
	public boolean hasNasNumbers()
	{
		return (mNasNumbers != null && mNasNumbers.size() > 0);
	}

	/**
	 * Compares each number's code with the name ignoring case and returns the first match, or null
	 * when none matches, including for a null name, since equalsIgnoreCase(null) is false; there
	 * is no fallback entry. Every stored number needs a non-null code.
	 */
	public NasNumberModel getNumberByName(String pNumberName)
	{
		NasNumberModel result = null ;

		for (NasNumberModel nasNumberModel : mNasNumbers)
		{
			if (nasNumberModel.getNumberCode().equalsIgnoreCase(pNumberName))
			{
				result = nasNumberModel ;
				break ;
			}
		}

		return result ;
	}

	@Override
	public String toString()
	{
		return mNetworkName;
	}
}
