/*
 * Stores the lowercase CRC32 checksum and length of each word of a sentence, so Search can report
 * whether any whitespace-separated search word matches one of them. Init must run before Search,
 * and it also records the value of the last word if it is all digits.
 */
package ca.syviro.surftv.surftv;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Sentence {

	long[] checksums; //Checksums of each word in sentence
	int[] lens;	//Length of each word in sentence
	int number; // Number recognized, zero if not a number
	int numberWords;

	/**
	 * Returns the digit value of a one-character string, or -1 otherwise: "7" gives 7, "ab" gives
	 * -1.
	 */
	public int FindMatchingInt(String a) {

		String searchList[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

		for (int i = 0; i < searchList.length; i++) {
			if (a.equals(searchList[i])) {
				return i;
			}
		}
		return -1;
	}

	void Init(String words[]) {
		numberWords = words.length;
		checksums = new long[words.length];
		lens = new int[words.length];
		String wordLower;
		for (int i = 0; i < words.length; i++) {
			int p10 = 1;
			// Reset for each word, so after the loop number holds only the last word's value.
			number = 0;
			wordLower = words[i];
			wordLower = wordLower.toLowerCase();

			//Channel numbr recognizer
			int c, d;
			// Reads digits right to left, so "42" gives 2, then 2+4*10=42; any non-digit zeroes
			// it, and an empty word leaves 0.
			for (c = wordLower.length(); c > 0; c--) {
				d = FindMatchingInt(wordLower.substring(c - 1, c));
				if (d < 0) { //Not a number?
					number = 0; //Clear number
					break;
				} else {
					number += (d * p10);  //Add number to running total
					p10 *= 10;
				}
			}


			lens[i] = wordLower.length();
			Checksum checksum = new CRC32();
			checksum.update(wordLower.getBytes(), 0, wordLower.getBytes().length);
			checksums[i] = checksum.getValue();
		}
	}

	/**
	 * The arrays are kept, but with zero words Search checks nothing and returns false.
	 */
	void Clear() {
		numberWords = 0;
	}

	boolean searchIsOn() {
		return (numberWords != 0);
	}

	int IsChannelNumber() {
		return number;
	}


	boolean Search(String search) {
		String[] searchwords = search.split("\\s+");
		String word;
		for (int j = 0; j < searchwords.length; j++) {
			word = searchwords[j];
			for (int i = 0; i < numberWords; i++) {
				long searchcs = -1L;
				// The checksum is computed only for stored words of equal length.
				if (word.length() == lens[i]) {
					if (searchcs == -1L) {
						word = word.toLowerCase();
						Checksum c = new CRC32();
						c.update(word.getBytes(), 0, word.getBytes().length);
						searchcs = c.getValue();
						if (searchcs == checksums[i]) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
