/*
 * Converts a Java string of mixed Arabic and other text into printer bytes. arabicAutomata
 * reverses the text into right-to-left visual order and asks arabicEncode for each Arabic letter's
 * joined form. Lam followed by an alef becomes one ligature. encodePFB then maps each shaped char
 * to one byte, and encodeTTF splits each into two bytes. The static flags fLamCombination and
 * f2set carry state from one arabicEncode call to the next, so one conversion must finish before
 * another starts.
 */
package com.zenrato.printer;

import java.util.Arrays;

@SuppressWarnings("unused")
public class ZenratoArabic {
    // Debugging
    private static final String TAG = "ZenratoArabic";
    private static final boolean D = false;

    /**
     * Position codes passed to arabicEncode. ARABIC_SINGLE has no case in its final switch, so it
     * yields the table's base (isolated) form unchanged.
     */
    private static final int ARABIC_SINGLE = 0x00;
    private static final int ARABIC_LAST = 0x01;
    private static final int ARABIC_FIRST = 0x02;
    private static final int ARABIC_MIDDLE = 0x03;
    /**
     * Set by arabicEncode when a lam fused with the next alef. arabicAutomata then skips the
     * alef's index and raises nOffset.
     */
    private static boolean fLamCombination = false;
    /**
     * True when the letter just encoded does not join to the following one, or had no table entry.
     * The next arabicEncode call reads it to choose between connected and unconnected forms.
     */
    private static boolean f2set = false;
    
    /**
     * Output is mirrored: input index i lands at nStrInLen - i - 1 + nOffset, while a non-Arabic
     * run keeps its inner order. For "ab cd" (length 5), "cd" fills slots 0-1, the space slot 2
     * and "ab" slots 3-4, giving "cd ab".
     */
    private static char[] arabicAutomata(String str) {
		int nStrInLen = str.length();
		char[] strInArabic = str.toCharArray();
		char[] strInGlyph = new char[nStrInLen + 1];
		// Grows by one per lam-alef ligature. The final copy starts at nOffset, so the result is
		// one char shorter per ligature.
		int nOffset = 0;
		int i = 0;
		int nTemp;
		
		while (i < nStrInLen) {
	    	// Every code from 0x060C upward belongs to the run, even codes arabicEncode has no
	    	// entry for; those come back unchanged.
	    	if (strInArabic[i] >= 0x060C) {			// start of arabic
	    		// count arabic length
	    		for (nTemp = i; nTemp < nStrInLen; nTemp++) {
		    		if (strInArabic[nTemp] < 0x060C)
		    			break;
	    		}
	    		
	    		// A one-letter word stays at its nominal code, which convertUnicode2ArabicPFB maps
	    		// to the same byte as the isolated form.
	    		if ( (nTemp - i) == 1 )		// single alone arabic
	    			strInGlyph[nStrInLen- i + nOffset - 1] = strInArabic[i];
	    		else {
	    			strInGlyph[nStrInLen - i + nOffset - 1] = arabicEncode(strInArabic, i, ARABIC_FIRST);
	    			// The first letter fused with the alef after it, so the alef's index is
	    			// consumed and later glyphs shift up into the freed slot.
	    			if (fLamCombination) {
	    				i++;	// skip 'la'
	    				nOffset++;
	    			}
	    			
	    			// Middle letters run up to but not including nTemp - 1, which is handled below
	    			// as the last letter; j passes nTemp - 1 when a lam-alef took the last letter.
	    			int j;
	    			for (j = i + 1; j < nTemp - 1; j++) {
	    				// After a ligature the next letter starts a new join as ARABIC_FIRST,
	    				// because the ligature ends in an alef that never joins forward.
	    				if (fLamCombination) {
	    					fLamCombination = false;
	    					strInGlyph[nStrInLen - j + nOffset - 1] = arabicEncode(strInArabic, j, ARABIC_FIRST);
	    				}
	    				else
	    					strInGlyph[nStrInLen - j + nOffset - 1] = arabicEncode(strInArabic, j, ARABIC_MIDDLE);
	    				
		    			if (fLamCombination) {
		    				j++;	// skip 'alef'
		    				nOffset++;
		    			}
	    			}
	    			
	    			if ( (nTemp - i) != 1 && j < nTemp ) {
		    			if (fLamCombination) {	    				
		    				fLamCombination = false;
		    				// A ligature just before the last letter makes that letter
		    				// isolated instead of final.
		    				strInGlyph[nStrInLen - (nTemp - 1) + nOffset - 1] = arabicEncode(strInArabic, nTemp - 1, ARABIC_SINGLE);
		    			}
		    			else
		    				strInGlyph[nStrInLen - (nTemp - 1) + nOffset - 1] = arabicEncode(strInArabic, nTemp - 1, ARABIC_LAST);
	    				
		    			if (fLamCombination)
		    				fLamCombination = false;		    			
	    			}
	    			else
	    				fLamCombination = false;	// word was only, or ended in, 'la' + 'alef'
	    		}
	    	} else if (strInArabic[i] == ' ') {
	    		nTemp = i + 1;
	    		// A space keeps its mirrored slot, nStrInLen - i - 1 + nOffset, and ends only
	    		// itself, unlike the multi-char runs.
	    		strInGlyph[nStrInLen - nTemp + nOffset] = strInArabic[nTemp - 1];	// single space
	    	} else {	// English NUMBER
	    		// count others length
	    		for (nTemp = i; nTemp < nStrInLen; nTemp++) {
		    		// A run stops at a space or control code and at any code 0xFF and up. Digits
		    		// and Latin text are copied in their own order, so "12" still reads 12 after
		    		// the mirroring.
		    		if ((strInArabic[nTemp] <= 0x20) || (strInArabic[nTemp] >=0xFF))
		    			break;
	    		}
	    		
	    		if (nTemp == i)		// lone character outside the counted range
	    			nTemp = i + 1;
	    		
	    		for (int j = 0; j < (nTemp - i); j++)
		    		strInGlyph[nStrInLen - nTemp + j + nOffset] = strInArabic[i + j];	// copy other code as is
	    	}
	    	
	    	i = nTemp;
		}

		char[] ret = Arrays.copyOfRange(strInGlyph, nOffset, nStrInLen); // remove a null character 
		return ret;
    }
    
    /**
     * Returns the positional glyph for the letter at pos and updates fLamCombination and f2set.
     * The result depends on the previous call through f2set.
     */
    private static char arabicEncode(char[] strInUnicode, int pos, int nOption) {
		int nGlyph = 0;
		boolean fNowNoJoin = false;
	    
		// Each entry is the letter's isolated form; final is +1, initial +2, medial +3. For beh,
		// 0x0628 gives 0xFE8F, and as a medial after a joining letter it becomes 0xFE92.
		// fNowNoJoin marks letters that never connect to the letter after them.
		switch (strInUnicode[pos]) {
	    	case 0x0622: nGlyph = 0xFE81; fNowNoJoin = true; break; 
	    	case 0x0623: nGlyph = 0xFE83; fNowNoJoin = true; break;
	    	case 0x0624: nGlyph = 0xFE85; fNowNoJoin = true; break;
	    	case 0x0625: nGlyph = 0xFE87; fNowNoJoin = true; break;
	    	case 0x0626: nGlyph = 0xFE89; break;
	    	case 0x0627: nGlyph = 0xFE8D; fNowNoJoin = true; break;
	    	case 0x0628: nGlyph = 0xFE8F; break;
	    	case 0x0629: nGlyph = 0xFE93; fNowNoJoin = true; break;
	    	case 0x062A: nGlyph = 0xFE95; break;
	    	case 0x062B: nGlyph = 0xFE99; break;
	    	case 0x062C: nGlyph = 0xFE9D; break;
	    	case 0x062D: nGlyph = 0xFEA1; break;
	    	case 0x062E: nGlyph = 0xFEA5; break;
	    	case 0x062F: nGlyph = 0xFEA9; fNowNoJoin = true; break;
	    	case 0x0630: nGlyph = 0xFEAB; fNowNoJoin = true; break;
	    	case 0x0631: nGlyph = 0xFEAD; fNowNoJoin = true; break;
	    	case 0x0632: nGlyph = 0xFEAF; fNowNoJoin = true; break;
	    	case 0x0633: nGlyph = 0xFEB1; break;
	    	case 0x0634: nGlyph = 0xFEB5; break;
	    	case 0x0635: nGlyph = 0xFEB9; break;
	    	case 0x0636: nGlyph = 0xFEBD; break;
	    	case 0x0637: nGlyph = 0xFEC1; break;
	    	case 0x0638: nGlyph = 0xFEC5; break;
	    	case 0x0639: nGlyph = 0xFEC9; break;
	    	case 0x063A: nGlyph = 0xFECD; break;
	    	case 0x0641: nGlyph = 0xFED1; break;
	    	case 0x0642: nGlyph = 0xFED5; break;
	    	case 0x0643: nGlyph = 0xFED9; break;
	    	case 0x0644: nGlyph = 0xFEDD; break;
	    	case 0x0645: nGlyph = 0xFEE1; break;
	    	case 0x0646: nGlyph = 0xFEE5; break;
	    	case 0x0647: nGlyph = 0xFEE9; break;
	    	case 0x0648: nGlyph = 0xFEED; fNowNoJoin = true; break;
	    	case 0x0649: nGlyph = 0xFEEF; fNowNoJoin = true; break;
	    	case 0x064A: nGlyph = 0xFEF1; break;
		}
		// Hamza, vowel marks, tatweel, digits and the like have no shaping entry: they keep their
		// code and break the join.
		if (nGlyph == 0) {
			f2set = true;
			return strInUnicode[pos];
		}
		
	    // la+alef
	    if ((strInUnicode[pos] == 0x0644) && (nOption != ARABIC_SINGLE) && (nOption != ARABIC_LAST)
	    		&& (pos + 1 < strInUnicode.length)) {		// if 'la' is not isolated
		    // Only a lam in first or middle position with a following char can fuse; the four alef
		    // variants each have their own ligature.
		    switch (strInUnicode[pos + 1]) {					// check next letter
		    	case 0x0622:nGlyph = 0xFEF5; fLamCombination = true; break;			// la + mad
		    	case 0x0623:nGlyph = 0xFEF7; fLamCombination = true; break;			// la + hamza ontop
		    	case 0x0625:nGlyph = 0xFEF9; fLamCombination = true; break;			// la + hamza onbot
		    	case 0x0627:nGlyph = 0xFEFB; fLamCombination = true; break;			// la + alef
		    	default: break;
		    }
		    
		    if (fLamCombination) {
			    // At the start of a word the ligature keeps its isolated form: nothing joins it
			    // from before, and alef never joins what follows.
			    if (nOption == ARABIC_MIDDLE) {
			    	// A ligature in the middle after a joining letter takes its final form, e.g.
			    	// 0xFEFB becomes 0xFEFC.
			    	if (f2set == false)
			    		nGlyph++;
			    }
			    
				// f2set takes the lam's join flag here. The caller follows a ligature with
				// ARABIC_FIRST or ARABIC_SINGLE, and neither of those reads f2set.
				f2set = fNowNoJoin;
				return (char) nGlyph;
		    }
	    }
		
	    // pick the positional form; f2set tells whether the previous letter does not join to the next
	    switch (nOption) {
	    	// For an alef in the middle after a joining letter, 0xFE8D + 1 gives the final 0xFE8E.
	    	// After a non-joining letter it falls back to the nominal 0x0627.
	    	case ARABIC_LAST: if (f2set) nGlyph = strInUnicode[pos]; else nGlyph++; break;
	    	case ARABIC_FIRST: if (fNowNoJoin) nGlyph = strInUnicode[pos]; else nGlyph += 2; break;
	    	case ARABIC_MIDDLE: if (fNowNoJoin) { if (f2set) nGlyph = strInUnicode[pos]; else nGlyph++; } else { if (f2set) nGlyph += 2; else nGlyph += 3; } break;
	    }
	    
		f2set = fNowNoJoin;
		return (char) nGlyph;
    }	
    
	/**
	 * For a nominal Arabic letter the output byte equals the low byte of its isolated form, e.g.
	 * 0x0627 gives 0x8D from 0xFE8D. Presentation forms 0xFE80 to 0xFEFC keep their low byte and
	 * codes below 0x80 pass as they are. Anything else becomes 0x3F, as do gaps in the 0x60C to
	 * 0x64A range.
	 */
	private static byte[] convertUnicode2ArabicPFB(char[] str) {
		byte[] strOut = new byte[str.length];
		for (int i = 0; i < str.length; i++) {
			if ((str[i] >= 0x60C) && (str[i] <= 0x64A))
				switch (str[i]) {
					case 0x60C: strOut[i] = (0x2C); break;
					case 0x61B: strOut[i] = ((byte)0x3B); break;
					case 0x61F: strOut[i] = ((byte)0x3F); break;
					case 0x621: strOut[i] = ((byte)0x80); break;
					case 0x622: strOut[i] = ((byte)0x81); break;
					case 0x623: strOut[i] = ((byte)0x83); break;
					case 0x624: strOut[i] = ((byte)0x85); break;
					case 0x625: strOut[i] = ((byte)0x87); break;
					case 0x626: strOut[i] = ((byte)0x89); break;
					case 0x627: strOut[i] = ((byte)0x8D); break;
					case 0x628: strOut[i] = ((byte)0x8F); break;
					case 0x629: strOut[i] = ((byte)0x93); break;
					case 0x62A: strOut[i] = ((byte)0x95); break;
					case 0x62B: strOut[i] = ((byte)0x99); break;
					case 0x62C: strOut[i] = ((byte)0x9D); break;
					case 0x62D: strOut[i] = ((byte)0xA1); break;
					case 0x62E: strOut[i] = ((byte)0xA5); break;
					case 0x62F: strOut[i] = ((byte)0xA9); break;
					case 0x630: strOut[i] = ((byte)0xAB); break;
					case 0x631: strOut[i] = ((byte)0xAD); break;
					case 0x632: strOut[i] = ((byte)0xAF); break;
					case 0x633: strOut[i] = ((byte)0xB1); break;
					case 0x634: strOut[i] = ((byte)0xB5); break;
					case 0x635: strOut[i] = ((byte)0xB9); break;
					case 0x636: strOut[i] = ((byte)0xBD); break;
					case 0x637: strOut[i] = ((byte)0xC1); break;
					case 0x638: strOut[i] = ((byte)0xC5); break;
					case 0x639: strOut[i] = ((byte)0xC9); break;
					case 0x63A: strOut[i] = ((byte)0xCD); break;
					case 0x641: strOut[i] = ((byte)0xD1); break;
					case 0x642: strOut[i] = ((byte)0xD5); break;
					case 0x643: strOut[i] = ((byte)0xD9); break;
					case 0x644: strOut[i] = ((byte)0xDD); break;
					case 0x645: strOut[i] = ((byte)0xE1); break;
					case 0x646: strOut[i] = ((byte)0xE5); break;
					case 0x647: strOut[i] = ((byte)0xE9); break;
					case 0x648: strOut[i] = ((byte)0xED); break;
					case 0x649: strOut[i] = ((byte)0xEF); break;
					case 0x64A: strOut[i] = ((byte)0xF1); break;
					default: strOut[i] = 0x3F;
				}
			else if ((str[i] >= 0xFE80) && (str[i] <= 0xFEFC))
				strOut[i] = (byte)(str[i] & 0xff);
			else if (str[i] < 0x80)
				strOut[i] = (byte) (str[i] & 0xff);
			else
				strOut[i] = 0x3F;
		}
		return strOut;
    }
    
	static public byte[] encodePFB(String str) {
		// The result has one byte per shaped char, so it is shorter than the input by one per
		// ligature.
		return convertUnicode2ArabicPFB(arabicAutomata(str));
	}
	
	static public byte[] encodeTTF(String str) {
		// The result has two bytes per shaped char, high byte first, so 0xFEFB becomes 0xFE, 0xFB.
		char[] strOut = arabicAutomata(str);
		byte[] strOUT = new byte[strOut.length * 2];

		for (int i = 0, j = 0; i < strOut.length; i++, j +=2) {
			strOUT[j] = (byte)((strOut[i] & 0xFF00) >> 8);
			strOUT[j + 1] = (byte)(strOut[i] & 0xFF);
		}
		
		return strOUT;
	}
	
}
