package com.melrinia.util;

/**
 * The <i>:contains</i> matcher: matches an element whose text contains the given string,
 * ignoring case.
 */
public final class ContainsFilter extends ItemComparator
{
	/**
	 * The needle is lower-cased once, and each haystack text per call, so matching ignores case.
	 */
	public ContainsFilter(String string)
	{
		// kept in lower case
		this.needle = string.toLowerCase();
	}

	/**
	 * Only the second argument's text is examined.
	 */
	public boolean compare(Element2 element2, Element2 haystack)
    {
		return (haystack.getText().toLowerCase().contains(needle));
	}

	@Override
	public String toString()
	{
		return String.format(":contains(%s", needle);
	}

	private String needle;
}
