package com.welletro.pocketcloudfull.helper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This provides functionality for loading the
 * content from a url.
 */
public class UrlHelper 
{
    /**
     * Loads the content from a given URL.
     * @param urlstring     - A url that that might point to a string which we are expecting to be a connection string.
     * @param Encoding      - NULL denotes the default string encoding. Otherwise you can supply your own string for 
     *                        the Encoding type (such as "US-ASCII")
     * @return              - This returns the content from the url supplied. The assumption is that this will be a .rdp
     *                        file.
     */
	public static String read(String urlstring, String Encoding)
	{
			// Returned as is when the stream has no usable lines, so "" means nothing readable and
			// null means failure.
			String content = "";
			
		    InputStream is = null;
	        
	        try 
	        {
	            URL url = new URL(urlstring);
	            is = url.openStream();  // throws an IOException

	            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

	            InputStreamReader in;
	            
	            // A null Encoding uses the platform default charset. An unsupported name throws
	            // UnsupportedEncodingException, an IOException, so the result is null.
	            if(Encoding == null)
	            {
	                in = new InputStreamReader(dis); 
	            }
	            else
	            {
	                in = new InputStreamReader(dis, Encoding);  
	            }

	            BufferedReader br = new BufferedReader(in);

	            String s;
	            while ((s = br.readLine()) != null) 
	            {
	            	// Lines are expected as "name:type:value"; the value may hold colons of its own.
	            	String[] sections = s.split(":", 3);
	            	try
	            	{
	            		// The name is lower-cased and the value kept whole. "Full
	            		// Address:s:host:3389" becomes "full address:s:host:3389".
	            		s = sections[0].toLowerCase() + ":" + sections[1] + ":" + sections[2];
	            		content += s + "\n";
	            	}
	            	catch(Exception e)
	            	{
	            		// A line with fewer than three fields throws
	            		// ArrayIndexOutOfBoundsException and is skipped. Reading goes on with the
	            		// next line.
	            		LogWrapper.e("Rdp File Error on line: " + s);
	            	}
	            	
	            }

	            return content;
	            
	        } 
	        catch (MalformedURLException mue) 
	        {
	        	LogWrapper.e("Malformed exception error occured: " + mue.getMessage());
	        	mue.printStackTrace();
	        } 
	        catch (IOException ioe) 
	        {
	        	LogWrapper.e("IOException error occured: " + ioe.getMessage());
	        	ioe.printStackTrace();
	        }
	        catch(Exception e)
	        {
	        	LogWrapper.e("Unhandled exception occured: " + e.getMessage());
	        	e.printStackTrace();
	        }
	        finally 
	        {
	            try 
	            {
	            	if (is != null)
	            	{
	            		is.close();
	            	}
	            } 
	            catch ( Exception ioe ) 
	            {
	            	LogWrapper.e("Oops- an IOException happened ioe.");
	            }
	        }
	        
	        LogWrapper.e("UrlHelper returns null.");	        
	        // Reached only after an exception, with the stream already closed in finally.
	        return null;
	}	
}
