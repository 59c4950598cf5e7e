/*
 * Thin facade over SafeMoveApi for typed configuration lookups, with each getter delegating to it.
 * The one-argument forms supply defaults of "", 0.0, 0 or false. itemJSON returns null for any
 * tag.
 */
package net.fenrirel.android.analytics;

import java.util.List;

import net.fenrirel.android.safemoveapi.SafeMoveApi;

import org.json.JSONObject;

public class RemoteConfigXmlParser 
{
	SafeMoveApi mSafeMoveApi;
	
	public String itemString(String tag)
	{		
		return itemString(tag, "");
	}
	
	public String itemString(String tag, String defaultValue)
	{
		return mSafeMoveApi.itemString(tag, defaultValue);
	}
	
	public JSONObject itemJSON(String tag)
	{
		return null;
	}
	
	public double itemDouble(String tag)
	{
		return itemDouble(tag, 0.0);		
	}
	
	public double itemDouble(String tag, double defaultValue)
	{
		return mSafeMoveApi.itemDouble(tag, defaultValue);
	}
	
	public int itemInt(String tag)
	{
		return itemInt(tag, 0);		
	}
	
	public int itemInt(String tag, int defaultValue)
	{
		return mSafeMoveApi.itemInt(tag, defaultValue);
	}
	
	public boolean itemBoolean(String tag)
	{
		return itemBoolean(tag, false);		
	}
	
	public boolean itemBoolean(String tag, boolean defaultValue)
	{
		return mSafeMoveApi.itemBoolean(tag, defaultValue);
	}
	
	/**
	 * No default is passed here, so what an absent tag yields is left to SafeMoveApi.
	 */
	public List<String> itemListString(String tag)
	{
		return mSafeMoveApi.itemListString(tag);
	}
	
	/**
	 * The given api is stored as is, and every getter except itemJSON dereferences it.
	 */
	public RemoteConfigXmlParser(SafeMoveApi safeMoveApi) 
	{
		mSafeMoveApi = safeMoveApi;
	}			

}
