/*
 * Builds an XML result string from a state code and a message.
 */
package com.fenrivo.bean;

public class XMLData {
	public static int RESULT_SUCCESS = 100;
	public static int RESULT_FAILURE = 0;
	private static String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static String result = "<result><state>{state}</state><message>{message}</message></result>";
	
	public static String getResultData(int state,String message){
		String ret_xml = head + result;
		ret_xml = ret_xml.replace("{state}", String.valueOf(state));
		// & is escaped before < so the new &lt; is not turned into &amp;lt;. For example, "a<b"
		// becomes a&lt;b, and a null message throws.
		ret_xml = ret_xml.replace("{message}", message.replace("&", "&amp;").replace("<", "&lt;"));
		return ret_xml;
	}
}
