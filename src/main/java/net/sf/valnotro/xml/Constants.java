package net.sf.valnotro.xml;

/**
 * A placeholder for various constants.
 * 
 */
public final class Constants {


    /** Amp */
    public static final String XML_AMP = "&amp;";
    
    
    /** "Greater" */
    public static final String XML_GT = "&gt;";
    
    /** "Less" */
    public static final String XML_LT = "&lt;";
    
    /** Quote */
    public static final String XML_QUOT = "&quot;";
    
    /** amp as a character */
    public static final char XML_AMP_CH = '&';
    
    /** gt as a character */
    public static final char XML_GT_CH = '>';
    
    /** lt as a character*/
    public static final char XML_LT_CH = '<';
    
    /** quot as a character */
    public static final char XML_QUOT_CH = '"';
    
	/**
	 * Only static members exist, so no instance is ever made.
	 */
	private Constants() {
		// Not allowed to create an instance of a placeholder
	}
    
    /**
     * Number of input characters unquoteXML skips for each entity, e.g. 5 for "&amp;" and 4 for
     * "&lt;".
     */
    public static final int XML_AMP_LEN = XML_AMP.length();
    
    public static final int XML_LT_LEN = XML_LT.length();

    public static final int XML_GT_LEN = XML_GT.length();

    public static final int XML_QUOT_LEN = XML_QUOT.length();
    
    /**
     * Shared arrays read by XMLText.lookingAt. Code in this package must not write to them.
     */
    final static char[] XML_AMP_CHARS = XML_AMP.toCharArray();

    final static char[] XML_LT_CHARS = XML_LT.toCharArray();
    
    final static char[] XML_GT_CHARS = XML_GT.toCharArray();

    final static char[] XML_QUOT_CHARS = XML_QUOT.toCharArray();
   
}
