/*
 * Default key normalizer: it sets no key-length limit, uses '/' as the level delimiter, and cleans
 * filter levels by turning each character that is not a letter or digit into an underscore.
 */
package com.prilavia.sma.impl;

public class DefaultMessageChannelKeyNormalizer implements
		MessageChannelKeyNormalizer {

	@Override
	public int getMaxKeyLength() {
		// Zero means no limit, because MessageChannelBase ignores non-positive lengths when it
		// computes the effective limit.
		return 0;
	}

	@Override
	public char getHierarchicalKeyDelimiter() {
		return '/';
	}
	
	@Override
	public String cleanFilterLevel(String filterLevel) {
	    StringBuilder sb = new StringBuilder();
	    for(int j=0;j < filterLevel.length();j++) {
	        char c = filterLevel.charAt(j);
	        // For example, "eu.orders-1" becomes "eu_orders_1".
	        sb.append(Character.isLetterOrDigit(c) ? Character.valueOf(c) : "_");
	    }
	    return sb.toString();
	}
}
