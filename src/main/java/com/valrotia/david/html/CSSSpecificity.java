package com.valrotia.david.html;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSSpecificity
{
	private static final String identifierRegex = "[\\w_-]+";
	private static final Pattern id = Pattern.compile("#" + identifierRegex);
	/**
	 * An attribute selector runs from '[' to the first ']'.
	 */
	private static final Pattern attr = Pattern.compile("\\[[^\\]]*\\]");//care just to avoid ']' embedded in attribute selection values, no verification made.
	private static final Pattern realClass = Pattern.compile("\\." + identifierRegex);
	/**
	 * Named pseudo-elements match with one or two colons, so ':before' counts as an element rather
	 * than a pseudo-class.
	 */
	private static final Pattern pseudoElement = Pattern.compile("\\:\\:?(first-line|first-letter|before|after)");
	private static final Pattern pseudoElementAny = Pattern.compile("\\:\\:" + identifierRegex);
	/**
	 * An element name, optionally written as ns|name; '*' doesn't match, so the universal selector
	 * adds nothing.
	 */
	private static final Pattern realElement = Pattern.compile("\\w+(\\|\\w+)?");
	/**
	 * The parenthesised argument is consumed with the name, so ':nth-child(2n+1)' counts once.
	 */
	private static final Pattern pseudoClass = Pattern.compile("\\:" + identifierRegex + "(\\([^)]*\\))?");
	private static final Pattern notPseudoClass = Pattern.compile(Pattern.quote(":not"));
	
	private final int[] specificity;
	
	private CSSSpecificity(int[] spec)
	{ specificity = spec; }
	/**
	 * Example: 'div#main .item:hover' loses '#main' (b=1), then '.item' (c=1), ':hover' (c=2), and
	 * finally 'div' (d=1), giving [1,2,1]. IDs and classes must be gone before realElement's \w+
	 * runs, or their names would count as elements.
	 */
	public CSSSpecificity(String selector)
	{
		//Bnum==num of IDs
		//Cnum==num of class and attributes
		//Dnum==num of elements
		int bspecificity = 0;
		int cspecificity = 0;
		int dspecificity = 0;
		StringBuffer sb = new StringBuffer();
		// Only the ':not' word is blanked, so its argument still counts: ':not(.a)' adds one
		// class.
		Matcher m = notPseudoClass.matcher(selector);
		while (m.find())
		{
			//drop ':not' itself so only its argument is counted
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove IDs
		sb = new StringBuffer();
		m = id.matcher(selector);
		while (m.find())
		{
			bspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove attributes
		sb = new StringBuffer();
		m = attr.matcher(selector);
		while (m.find())
		{
			cspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove classes
		sb = new StringBuffer();
		m = realClass.matcher(selector);
		while (m.find())
		{
			cspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove pseudo-elements
		sb = new StringBuffer();
		m = pseudoElement.matcher(selector);
		while (m.find())
		{
			dspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove pseudo-any-elements.
		sb = new StringBuffer();
		m = pseudoElementAny.matcher(selector);
		while (m.find())
		{
			dspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove pseudo-classes.
		sb = new StringBuffer();
		m = pseudoClass.matcher(selector);
		while (m.find())
		{
			cspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		//count and remove elements
		sb = new StringBuffer();
		m = realElement.matcher(selector);
		while (m.find())
		{
			dspecificity ++;
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		selector = sb.toString();
		sb = new StringBuffer();
		specificity = new int[] { bspecificity, cspecificity, dspecificity };
	}
	
	private static void debugOut(Object o)
	{ System.out.println(o); }
	
	/**
	 * Group 1 is the marker's text, such as '[0,1,0]' or 'inline'.
	 */
	private static final Pattern specificityRef = Pattern.compile(";/\\*([^\\*]+)\\*/;");
	public String concatenateProperties(String properties, String toAppend)
	{
		CSSSpecificity thisSpecificity = this;
		if (toAppend == null || toAppend.trim().length() == 0) return properties;
		toAppend = toAppend.trim();
		boolean again = true;
		while (again)
		{
			again = false;
			// Strips every trailing semicolon, so 'a;;' becomes 'a'.
			if (toAppend.endsWith(";"))
			{
				again = true;
				toAppend = toAppend.substring(0, toAppend.length() - 1);
			}
		}
		String toPrepend = ";/*"+thisSpecificity+"*/;" + toAppend;
		if (properties == null || properties.trim().length() == 0) return toPrepend+";/*inline*/;";
		properties = properties.trim();
		Matcher m = specificityRef.matcher(properties);
		StringBuffer sb = new StringBuffer();
		while(m.find())
		{
			// 'inline' and any text not shaped like [b,c,d] give null.
			CSSSpecificity spec = CSSSpecificity.fromString(m.group(1));
			if (toPrepend != null)
			{
				if (spec != null && spec.moreSpecificThan(thisSpecificity))
				{
					m.appendReplacement(sb, Matcher.quoteReplacement(toPrepend + m.group()));
					toPrepend = null;
					continue;
				}
				else if (m.group(1).equals("inline"))
				{
					m.appendReplacement(sb, Matcher.quoteReplacement(toPrepend + m.group()));
					toPrepend = null;
					continue;
				}
				else
				{
					m.appendReplacement(sb, m.group());
					continue;
				}
			}
			else
			{
				m.appendReplacement(sb, m.group());
			}
		}
		// With no markers in properties at all, such as 'x', the result is the new marked block,
		// the inline marker, then 'x'.
		if (toPrepend != null)
		{
			sb.append(toPrepend);
			toPrepend = null;
			sb.append(";/*inline*/;");
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	@Override
	public String toString()
	{ return "["+specificity[0]+","+specificity[1]+","+specificity[2]+"]"; }
	
	/**
	 * Parses '[1,0,2]'. Wrong brackets, a count other than three, or any non-integer part such as
	 * ' 0' with a space gives null.
	 */
	public static CSSSpecificity fromString(String str)
	{
		//[0,0,0]
		if (!str.startsWith("[") || !str.endsWith("]")) return null;
		String[] num = str.substring(1, str.length() - 1).split(",");
		if (num.length != 3) return null;
		try
		{
			return new CSSSpecificity(new int[] {Integer.parseInt(num[0]),Integer.parseInt(num[1]),Integer.parseInt(num[2])});
		}
		catch (Exception ex)
		{ return null; }
	}
	
	@Override
	public int hashCode()
	{ return Arrays.hashCode(specificity); }
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CSSSpecificity)
			return Arrays.equals(((CSSSpecificity)o).specificity, specificity);
		return false;
	}
	
	/**
	 * Compares the counts left to right and is strictly greater: [0,2,0] beats [0,1,5], and equal
	 * counts give false.
	 */
	public boolean moreSpecificThan(CSSSpecificity s)
	{
		if (s.specificity[0] < specificity[0])
			return true;
		else if (s.specificity[0] == specificity[0])
		{
			if (s.specificity[1] < specificity[1])
				return true;
			else if (s.specificity[1] == specificity[1])
			{
				if (s.specificity[2] < specificity[2])
					return true;
			}
		}
		return false;
	}
}
