/*
 * Converts a longitude and latitude to Baidu map coordinates through the Baidu coordinate
 * conversion web service. getBaiduLngLat fills in the URL, fetches the reply as text through
 * getPost, extracts two Base64 tokens and decodes them into numbers. Any failure yields {0,0}.
 */
package com.mimetra.common;

import it.sauronsoftware.base64.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaiduGps {
	private final static String bmapBase64Encode = "http://api.map.baidu.com/ag/coord/convert?from=0&to=4&x=%1$s&y=%2$s";
	
	/**
	 * Set to 1 while a conversion runs, so an overlapping call returns {0,0} at once; it is
	 * cleared after the catch, so an exception caught there does not leave it stuck.
	 */
	private static int isrun=0;
	
	public static double[] getBaiduLngLat(double Lng, double Lat) {
		
		double[] baiduxy={0,0};
		
		if(isrun==1)return baiduxy;
		
		isrun=1;
		
		try {
		
			String retString="";
			
			String CreateXY=String.format(bmapBase64Encode, String.valueOf(Lng),String.valueOf(Lat));
			retString=getPost(CreateXY, null);
			
			// Runs of at least ten letters or digits are taken as the two encoded values, the
			// first as x and the second as y. A null reply or a third match throws, the exception
			// is caught, and zeros are returned.
			Pattern pattern = Pattern.compile("[0-9A-Za-z]{10,}");
			Matcher matcher = pattern.matcher(retString);
			
			String[] baidu={"",""};
			int m_groupCount = 0;
			
			while (matcher.find()) {
				baidu[m_groupCount] = matcher.group(); // 全字符串
				m_groupCount++;
			}
			
			String x= new String(Base64.decode(baidu[0].getBytes()));
			String y=new String(Base64.decode(baidu[1].getBytes()));
			
			// Only the first nine characters of each decoded string are parsed, and a shorter
			// string throws. If x parses but y fails, x keeps its value and y stays 0.
			baiduxy[0]=Double.parseDouble(x.substring(0, 9));
			baiduxy[1]=Double.parseDouble(y.substring(0, 9));
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
		
		isrun=0;
		
		return baiduxy;
	}
	
	/**
	 * Reads the whole reply line by line, joined with \n, and returns null on any failure. A
	 * charset other than UTF-8 or GB2312, including null, becomes GB2312.
	 */
	private static String getPost(String webUrl, String charsetName) {
		String s = "", s1 = "";
		URL url = null;
		BufferedReader bin = null;
		InputStream in = null;
		if (!"UTF-8".equals(charsetName) && !"GB2312".equals(charsetName)) {
			charsetName = "GB2312";
		}

		try {
			url = new URL(webUrl);
			in = url.openStream();
			bin = new BufferedReader(new InputStreamReader(in, charsetName));
			while (true) {
				if ((s = bin.readLine()) == null) {
					break;
				}
				if ("".equals(s1)) {
					s1 = s;
				} else {
					s1 = s1 + "\n" + s;
				}
			}
			bin.close();
		} catch (Exception e) {
			e.printStackTrace();
			s1 = null;
			// The stream is closed on failure too.
			try {
				if (in != null)
					in.close();
			} catch (Exception e1) {
			}
		}
		return s1;
	}
}
