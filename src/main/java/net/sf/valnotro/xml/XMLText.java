package net.sf.valnotro.xml;

/**
 * Translate between text and XML text. 
 * 
 */
public final class XMLText {

	private XMLText(){
		//Should not be constructed, does not hold state and all methods are statics so no need to construct.
	}
	
	/**
	 * Checks whether the XML sequence starts at the given position of the text.
	 * The first character is assumed to match already.
	 * 
	 * @param text the text to search in.
	 * @param textPos the position in the text where the sequence may start.
	 * @param len the length of the text.
	 * @param xml the XML sequence to look for.
	 * @return true if the whole sequence matches.
	 */
	private static boolean lookingAt(char[] text, int textPos, int len,
			char[] xml) {
		boolean matching;
		int xmlLength = xml.length;
		// The bounds check comes first, so the loop never reads past len. With "&am" and len 3,
		// "&amp;" fails at once.
		matching = textPos + xmlLength <= len;
		// Starts at index 1 because the caller has already matched the '&'.
		textPos++;
		int xmlPos = 1;
		while (matching && xmlPos < xmlLength) {
			matching = text[textPos] == xml[xmlPos];
			xmlPos++;
			textPos++;
		}
		return matching;
	}
	
    /**
	 * Take a piece of XSLT or XML and un-quote any quoted XML string.
	 * For instance if the selection contains:
	 * 
	 * <pre>
	 * 	&amp;lt;find&amp;gt;
	 * </pre>	
	 * 
	 * The returned String would be:	 
	 * <pre>	
	 * 	&lt;find&gt;
	 * </pre>	
	 * This method is used to get the filter information into the system so that
	 * when linked up to a text filter it can operate on information that has 
	 * previously been escaped by an XML tool.
	 * 
     * @param quotedXML  the quoted XML for processing
     * @return an unquoted String of quotedXML
     * @exception NullPointerException the string is <code>null</code> 
     */
    public static String unquoteXML(String quotedXML) {
    	int len = quotedXML.length();
    	char[] text = quotedXML.toCharArray();
        StringBuffer result = new StringBuffer(len); // this could be optimized for a large buffer but as designed is way smaller
        // skip steps over a whole entity. It is reset to 1 for each character.
        int skip = 1;
        for (int i = 0; i < len; i += skip){
        	char ch = text[i];
        	skip = 1;
        	// Only these four entities are decoded. Any other '&', lone or as in "&apos;", is
        	// copied unchanged.
        	if(ch == Constants.XML_AMP_CH) {
        		// A single pass, so "&amp;lt;" becomes "&lt;" and not "<", as in the example
        		// above.
        		if(lookingAt(text, i, len,Constants.XML_AMP_CHARS)) {
        			skip = Constants.XML_AMP_LEN;
        			ch = Constants.XML_AMP_CH;
        		} else if(lookingAt(text, i, len,Constants.XML_LT_CHARS)) {
        			skip = Constants.XML_LT_LEN;
        			ch = Constants.XML_LT_CH;
        		} else if (lookingAt(text, i, len,Constants.XML_GT_CHARS)) {
        			skip = Constants.XML_GT_LEN;
        			ch = Constants.XML_GT_CH;
        		} else if(lookingAt(text, i, len,Constants.XML_QUOT_CHARS)) {
        			skip = Constants.XML_QUOT_LEN;
        			ch = Constants.XML_QUOT_CH;
        		}
        	}
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Converts simple text into XML text by replacing  characters that have special meaning in
     * XML with special character sequences that end up showing as these simple characters. 
     * <ul>
     * <li>{@link Constants#XML_AMP_CH &amp;} is converted to {@link Constants#XML_AMP &amp;amp;}</li>
     * <li>{@link Constants#XML_GT_CH &gt;} is converted to {@link Constants#XML_GT &amp;gt;}</li>
     * <li>{@link Constants#XML_LT_CH &lt;} is converted to {@link Constants#XML_LT &amp;lt;}</li>
     * <li>{@link Constants#XML_QUOT_CH &quot;} is converted to {@link Constants#XML_QUOT &amp;quot;}</li>
     * 
     * </ul>
     * 
     * @param xmlText normal text
     * @return the quoted XML text
     */
    public static String quoteXML(String xmlText) {
    	int len = xmlText.length();
    	char[] text = xmlText.toCharArray();
    	// Sizes the buffer exactly. For "a<b" that is 1 + 4 + 1 = 6.
    	int resultLen = resultLength(text, 0, len);
    	StringBuffer buffer = new StringBuffer(resultLen);
    	for (int i = 0; i < len; i++){
        	char ch = text[i];
        	switch (ch) {
        	case Constants.XML_AMP_CH:
        		buffer.append(Constants.XML_AMP);
        		break;
        	case Constants.XML_GT_CH:
        		buffer.append(Constants.XML_GT);
        		break;
        	case Constants.XML_LT_CH:
        		buffer.append(Constants.XML_LT);
        		break;
        	case Constants.XML_QUOT_CH:
        		buffer.append(Constants.XML_QUOT);
        		break;
        	default:
        		buffer.append(ch);
        		break;
        	}
    			
    	}
    	return buffer.toString();
    }
    
    /**
     * Adds up the output length per character. Its cases must stay in step with quoteXML, or the
     * buffer size no longer matches.
     */
    private static int resultLength(char[] text, int start, int lastIndex) {
    	int resultLen = 0;
    	// Counts from index 0 up to lastIndex.
    	for (int i = 0; i < lastIndex; i++){
        	char ch = text[i];
        	switch (ch) {
        	case Constants.XML_AMP_CH:
        		resultLen += Constants.XML_AMP.length();
        		break;
        	case Constants.XML_GT_CH:
        		resultLen += Constants.XML_GT.length();
        		break;
        	case Constants.XML_LT_CH:
        		resultLen += Constants.XML_LT.length();
        		break;
        	case Constants.XML_QUOT_CH:
        		resultLen += Constants.XML_QUOT.length();
        		break;
        	default:
        		resultLen++;
        		break;
        	}
    	}
		return resultLen;
	}
}
