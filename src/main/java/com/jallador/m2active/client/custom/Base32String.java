/*
 * Decodes base32 text into bytes with the alphabet A–Z then 2–7, through a shared default instance
 * that the static decode method uses. The constructor derives the mask and bits per symbol from
 * the alphabet length and builds a character-to-value map; decodeBytes normalises the input and
 * packs those bits into bytes.
 */
package com.jallador.m2active.client.custom;

import java.util.HashMap;
import java.util.Locale;

public class Base32String {
	private static final Base32String DEFAULT = new Base32String("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
    private String alphabet;
    private char[] theAlphabet;
    private int theMask;
    private int theBitsPerSymbol;
    private HashMap theLookup;

    protected Base32String(String alphabet) {
        this.alphabet = alphabet;
        theAlphabet = this.alphabet.toCharArray();
        theMask = theAlphabet.length - 1;
        // For a power-of-two alphabet length this is its log2: 32 symbols give 5 bits per symbol
        // and mask 31.
        theBitsPerSymbol = Integer.numberOfTrailingZeros(theAlphabet.length);
        theLookup = new HashMap();
        for (int i = 0; i < theAlphabet.length; i++) {
            theLookup.put(theAlphabet[i], i);
        }
    }

    static Base32String getInstance() {
        return DEFAULT;
    }

	public static byte[] decode(String encoded) throws DecodingException {
		return getInstance().decodeBytes(encoded);
	}
	
    protected byte[] decodeBytes(String encoded) throws DecodingException {
        // Outer whitespace, every hyphen and space, and a trailing run of '=' are removed;
        // upper-casing in the US locale gives the same letters on every device.
        encoded = encoded.trim().replaceAll("-","").replaceAll(" ", "").replaceFirst("[=]*$","").toUpperCase(Locale.US);
        byte[] l;
        if (encoded.length() == 0) {
            l = new byte[0];
        } else {
            // Leftover bits short of a full byte are dropped: 2 symbols are 10 bits, so 1 byte.
            l = new byte[(encoded.length()*theBitsPerSymbol)/8];
            char[] chars = encoded.toCharArray();
            int byteTarget = 0;
            int word = 0;
            int bitsConsumed = 0;
            for (char c : chars) {
            	if(!theLookup.containsKey(c)){
            		throw new DecodingException("Illegal character: "+c);
            	}
                word <<= theBitsPerSymbol;
                word |= (Integer)theLookup.get(c) & theMask;
                bitsConsumed += theBitsPerSymbol;
                if (bitsConsumed >= 8) {
                    // Example "MY": M=12 and Y=24 build word 12<<5|24 = 408 with 10 bits consumed,
                    // so the byte is 408>>2 = 102 and 2 bits remain. word is never masked because
                    // the byte cast keeps only the wanted 8 bits.
                    l[byteTarget++] = (byte)(word >> (bitsConsumed - 8));
                    bitsConsumed -= 8;
                }
            }
        }
        return l;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static class DecodingException extends Exception{
		public DecodingException(String message) {
    		super(message);
    	}
    }
}
