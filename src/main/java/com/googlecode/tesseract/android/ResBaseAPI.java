// The project's string-hiding helper: V leaves the code's hidden strings as they stand.
package com.googlecode.tesseract.android;

public final class ResBaseAPI
{
	public static String V(String s)
	{
		return s;
	}
}
