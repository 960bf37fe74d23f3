/*
 * Keeps settings in an in-memory map keyed by string. Every put updates the map first and then
 * forwards the change to GalveraNativeBridge as a key-changed event. Each typed getter returns the
 * stored value only when the key is present and the value has exactly the requested type.
 * Otherwise the cast or unboxing exception is swallowed and the caller's default is returned.
 */
package com.galvera.Galvera.util;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class SettingsStore
{	
	/**
	 * Raw, public map that holds values of any type; the getters depend on the runtime type of
	 * whatever was put.
	 */
	public Map values = null;

	public SettingsStore() 
	{
		values = new HashMap();
	}

	public final void put(String key, Object value)
	{
		// Replaces any earlier value for the key, and the bridge is told on every put, even when
		// the value is unchanged.
		values.put(key, value);
		GalveraNativeBridge.storeKeyChangedEvent(key, value);
	}

	public final boolean getBoolean(String key, boolean defaultValue) 
	{
		boolean returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				// There is no widening between types: after put("n", Integer.valueOf(3)),
				// getLong("n", 7) returns 7 because the Integer-to-Long cast fails. A stored null
				// makes unboxing throw, so the default is returned then too.
				returnValue = ((Boolean)values.get(key)).booleanValue();
			}
		} 
		catch (Exception e) 
		{

		}
		
		return returnValue;
	}

	public final boolean[] getBooleanArray(String key, boolean[] defaultValue) 
	{
		boolean[] returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				// For array, String and object getters a stored null passes the cast, so null is
				// returned instead of the default.
				returnValue = (boolean[])values.get(key);
			}
		} 
		catch (Exception e)
		{

		}
		
		return returnValue;
	}

	public final int getInt(String key, int defaultValue)
	{
		int returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key))
			{
				returnValue = ((Integer)values.get(key)).intValue();
			}
		}
		catch (Exception e)
		{

		}
		
		return returnValue;
	}
	
	public final int[] getIntArray(String key, int[] defaultValue)
	{
		int[] returnValue = defaultValue;
		
		try
		{
			if (values.containsKey(key)) 
			{
				returnValue = (int[])values.get(key);	
			}
		}
		catch (Exception e)
		{

		}
		
		return returnValue;
	}
	
	public final long getLong(String key, long defaultValue) 
	{
		long returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = ((Long)values.get(key)).longValue();				
			}
		} 
		catch (Exception e)
		{

		}
		
		return returnValue;
	}

	public final long[] getLongArray(String key, long[] defaultValue) 
	{
		long[] returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = (long[])values.get(key);
			}
		} 
		catch (Exception e) 
		{
			;
		}
		
		return returnValue;
	}
	
	public final float getFloat(String key, float defaultValue) 
	{
		float returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = ((Float)values.get(key)).floatValue();
			}
		} 
		catch (Exception e)
		{

		}
		
		return returnValue;
	}

	public final float[] getFloatArray(String key, float[] defaultValue) 
	{
		float[] returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = (float[])values.get(key);	
			}
		} 
		catch (Exception e)
		{

		}
		
		return returnValue;
	}

	public final String getString(String key, String defaultValue) 
	{
		String returnValue = defaultValue;
		
		try
		{
			if (values.containsKey(key)) 
			{
				returnValue = (String)values.get(key);
			}
		} 
		catch (Exception e)
		{

		}
		
		return returnValue;
	}

	public final String[] getStringArray(String key, String[] defaultValue) 
	{
		String[] returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = (String[])values.get(key);	
			}
		} 
		catch (Exception e) 
		{

		}
		
		return returnValue;
	}
	
	public final Object getObject(String key, Object defaultValue) 
	{	
		Object returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				// Returns whatever was stored, null included, whenever the key exists.
				returnValue = values.get(key);
			}
		} 
		catch (Exception e) 
		{

		}
		
		return returnValue;
	}

	public final Object[] getObjectArray(String key, Object[] defaultValue) 
	{	
		Object[] returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = (Object[])values.get(key);	
			}
		} 
		catch (Exception e) 
		{
			;
		}
		
		return returnValue;
	}
	
	public final ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) 
	{
		ByteBuffer returnValue = defaultValue;
		
		try 
		{
			if (values.containsKey(key)) 
			{
				returnValue = (ByteBuffer)values.get(key);
			}
		}
		catch (Exception e) 
		{
			;
		}
		
		return returnValue;
	}

	@Override
	public final String toString() 
	{
		// Delegates to the map, so entries appear in HashMap iteration order, not insertion order.
		return values.toString();
	}
}
