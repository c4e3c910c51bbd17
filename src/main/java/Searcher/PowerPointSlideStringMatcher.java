package Searcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * CLass to do regex or strings match on xml data parsed from slide files, it
 * searches <a:t></a:t> and matches the values in the tag only.
 * 
 */
public class PowerPointSlideStringMatcher implements Matchable<String> {
	/**
	 * Null until setData is called; every match method then fails with NullPointerException.
	 */
	private String data;

	public PowerPointSlideStringMatcher() {
		this.data = null;
	}

	public PowerPointSlideStringMatcher(String s) {
		setData(s);
	}

	/**
	 * Method to store slide file data in member variable for processing.
	 * 
	 * @param s
	 *            the slide xml data contents to be matched.
	 */
	@Override
	public void setData(String s) {
		this.data = s;
	}

	/**
	 * Method to perform match on all occurrences of specified string. The match
	 * is case-sensitive. Suitable when you want to be flexible on your search
	 * string e.g. match for 'start' or 'starts' or 'started' so long as it
	 * contains the specified String.
	 * 
	 * @param s
	 *            the text to match.
	 * @return match result, true if the method is able to find the string in
	 *         the slide xml data, otherwise false.
	 */
	@Override
	public final boolean matchAny(String s) {
		// The nth "<a:t>" is paired with the nth "</a:t>"; an opening tag with attributes is not
		// counted.
		Matcher mOpenTag = Pattern.compile("<a:t>").matcher(data), mCloseTag = Pattern.compile("</a:t>").matcher(data);

		try {
			while (mOpenTag.find() && mCloseTag.find()) {
				// If a closing tag comes before its pair, substring throws and the catch ends the
				// search with false.
				String foundValue = unescapeXml(data.substring(mOpenTag.end(), mCloseTag.start()));
				// Each run is searched on its own, so text split across two runs is not found.
				if (foundValue.indexOf(s) != -1) {
					return true;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Method to perform match on all values enclosed by <a:t></a:t> occurrences
	 * for specified string. The match is case-sensitive.
	 * 
	 * @param s
	 *            the text to match.
	 * @return match result, true if the method is able to find the string in
	 *         the slide xml data, otherwise false.
	 */
	@Override
	public final boolean matchWholeWord(String s) {
		Pattern wholeWord = wholeWordPattern(s);
		Matcher mOpenTag = Pattern.compile("<a:t>").matcher(data), mCloseTag = Pattern.compile("</a:t>").matcher(data);

		try {
			while (mOpenTag.find() && mCloseTag.find()) {
				String foundValue = unescapeXml(data.substring(mOpenTag.end(), mCloseTag.start()));
				if (wholeWord.matcher(foundValue).find()) {
					return true;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Method to perform match on all occurrences of specified string. The match
	 * is case-insensitive. Suitable when you want to be flexible on your search
	 * string e.g. match for 'start' or 'starts' or 'started' so long as it
	 * contains the specified String.
	 * 
	 * @param s
	 *            the text to match.
	 * @return match result, true if the method is able to find the string in
	 *         the slide xml data, otherwise false.
	 */
	@Override
	public final boolean matchAnyIgnoreCase(String s) {
		// Both sides are lowercased with the default locale before comparing.
		s = s.toLowerCase();
		Matcher mOpenTag = Pattern.compile("<a:t>").matcher(data), mCloseTag = Pattern.compile("</a:t>").matcher(data);

		try {
			while (mOpenTag.find() && mCloseTag.find()) {
				String foundValue = unescapeXml(data.substring(mOpenTag.end(), mCloseTag.start())).toLowerCase();
				if (foundValue.indexOf(s) != -1) {
					return true;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Method to perform match on all values enclosed by <a:t></a:t> occurrences
	 * for specified string. The match is case-insensitive.
	 * 
	 * @param s
	 *            the text to match.
	 * @return match result, true if the method is able to find the string in
	 *         the slide xml data, otherwise false.
	 */
	@Override
	public final boolean matchWholeWordIgnoreCase(String s) {
		s = s.toLowerCase();
		// Built after lowercasing so it is compared with lowercased runs.
		Pattern wholeWord = wholeWordPattern(s);
		Matcher mOpenTag = Pattern.compile("<a:t>").matcher(data), mCloseTag = Pattern.compile("</a:t>").matcher(data);

		try {
			while (mOpenTag.find() && mCloseTag.find()) {
				String foundValue = unescapeXml(data.substring(mOpenTag.end(), mCloseTag.start())).toLowerCase();
				if (wholeWord.matcher(foundValue).find()) {
					return true;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Method to build the pattern of a text that stands as whole word(s), i.e.
	 * not directly preceded or followed by a letter, digit or underscore.
	 * 
	 * @param s
	 *            the text to match.
	 * @return the pattern matching the text as whole word(s).
	 */
	private static Pattern wholeWordPattern(String s) {
		// Quoting makes regex characters in s literal; the lookarounds count any Unicode letter or
		// digit as a word character, so "cat" matches in "cat," but not in "cats" or "écat".
		return Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(s) + "(?![\\p{L}\\p{N}_])");
	}

	/**
	 * Method to turn the escaped characters of xml text (&amp;amp; &amp;lt;
	 * &amp;gt; &amp;quot; &amp;apos;) back into the characters they stand for.
	 * 
	 * @param s
	 *            the xml text.
	 * @return the text as shown on the slide.
	 */
	private static String unescapeXml(String s) {
		// "&amp;" goes last so "&amp;lt;" yields "&lt;" rather than "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Method that performs matching of a regular expression. Matching starts
	 * at text content that is followed by an xml tag. The regex must be a
	 * valid expression.
	 * 
	 * @param regEx
	 *            the regular expression.
	 * @param flags
	 *            the flags for pattern matching, see {@link Pattern#compile}
	 *            for acceptable values.
	 * @return match result, true if the method is able to find the string in
	 *         the slide xml data, otherwise false.
	 */
	@Override
	public boolean matchWithRegex(String regEx, int flags) {
		// Runs on the raw xml without unescaping; a match must start at text that reaches a "<"
		// with no tag mark in between. The group keeps an alternation like "a|b" under the
		// lookahead. An invalid regex throws PatternSyntaxException.
		Pattern p = Pattern.compile("(?=[^<>]+(?=<))(?:" + regEx + ")", flags);
		Matcher m = p.matcher(this.data);
		return m.find();
	}
}
