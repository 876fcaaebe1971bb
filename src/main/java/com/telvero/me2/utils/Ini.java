/*
 * Reads an INI-style text file into a map from section name to a Section of trimmed key-value
 * strings, then serves typed lookups with defaults. load scans the file line by line. A [name]
 * line sets the current section, lines containing '=' are stored under it, key lines before any
 * section are ignored, and lines matching neither pattern are skipped. Each getter finds the
 * section and then delegates to Section, which parses the stored string.
 */
package com.telvero.me2.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ini
{
	//region Constructor

	public Ini(String path) throws IOException
	{
		// Field initializers run before this body, so the patterns and the map already exist when
		// load uses them.
		load(path);
	}

	//endregion

	//region Loader

	public void load(String path) throws IOException
	{
    	Matcher m;
        BufferedReader br = new BufferedReader(new FileReader(path));
 
        String line;
        
        String section = null;
 
        // The file is closed on a read error too.
        try
        {
        while ((line = br.readLine()) != null)
        {
        	m = _section.matcher(line);
        	if (m.matches())
        	{
        		// A repeated section name reuses the same Section, so its keys merge, and a later
        		// equal key replaces the earlier value.
        		section = m.group(1).trim();
        		continue;
        	}

        	if (section == null)
        		continue;
        		
	        	
	       	m = _keyValue.matcher(line);
	    	if (m.matches())
	    	{
				// The key ends at the first '=' and the value keeps any later ones: " a = b=c "
				// gives key "a" and value "b=c".
				String key = m.group(1).trim();
	        	String value = m.group(2).trim();
	        			        			
	        	Section kv = _entries.get(section);
    			if (kv == null)
        		{
        			// Sections are created on their first key, so a header with no key lines
        			// leaves no entry and get returns null for it.
        			_entries.put(section, kv = new Section());
        		}
    			kv.put(key, value);
	        }
    	}
        }
        finally
        {
            br.close();
        }
	}
	
	//endregion
	
	//region Properties
	
	public Section get(String section)
	{
		// Returns null for an unknown section; the typed getters then fall back to their default.
		return _entries.get(section);
	}
	
	public String getString(String section, String key, String defaultvalue)
	{
		Section kv = get(section);
		return kv != null ? kv.getString(key, defaultvalue) : defaultvalue;
	}
	
	public String getString(String section, String key)
	{
		return getString(section, key, null);
	}
	
	public int getInt(String section, String key, int defaultvalue)
	{
		Section kv = get(section);
		return kv != null ? kv.getInt(key, defaultvalue) : defaultvalue;
	}
	
	public int getInt(String section, String key)
	{
		// The two-argument getters use null, 0, 0.0f or 0.0 as their default.
		return getInt(section, key, 0);
	}
	
	public float getFloat(String section, String key, float defaultvalue)
	{
		Section kv = get(section);
		return kv != null ? kv.getFloat(key, defaultvalue) : defaultvalue;
	}
	
	public float getFloat(String section, String key)
	{
		return getFloat(section, key, 0.0f);
	}
	
	public double getDouble(String section, String key, double defaultvalue)
	{
		Section kv = get(section);
		return kv != null ? kv.getDouble(key, defaultvalue) : defaultvalue;
	}
	
	public double getDouble(String section, String key)
	{
		return getDouble(section, key, 0.0);
	}
	
	//endregion

	//region Fields
	
	private Pattern _section = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
    private Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
    private Map<String, Section> _entries = new HashMap<String, Section>();
    
    //endregion

    //region Section
    
    public class Section extends HashMap<String, String>
    {
		private static final long serialVersionUID = 6514180368229331788L;
		
		public String getString(String key, String defaultvalue)
		{
			String kv = get(key);
			return kv != null ? kv : defaultvalue;
		}
		
		public String getString(String key)
		{
			return getString(key, null);
		}
		
		public int getInt(String key, int defaultvalue)
		{
			String kv = get(key);
			// The default applies only to a missing key; an empty or non-numeric value makes
			// parseInt throw NumberFormatException, and the float and double getters behave the
			// same way.
			return kv != null ? Integer.parseInt(kv) : defaultvalue;
		}
		
		public int getInt(String key)
		{
			return getInt(key, 0);
		}
		
		public float getFloat(String key, float defaultvalue)
		{
			String kv = get(key);
			return kv != null ? Float.parseFloat(kv) : defaultvalue;
		}
		
		public float getFloat(String key)
		{
			return getFloat(key, 0.0f);
		}
		
		public double getDouble(String key, double defaultvalue)
		{
			String kv = get(key);
			return kv != null ? Double.parseDouble(kv) : defaultvalue;
		}
		
		public double getDouble(String key)
		{
			return getDouble(key, 0.0);
		}
    }
  
    //endregion

}
