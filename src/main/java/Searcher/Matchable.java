package Searcher;

/**
 * Generic class for data matcher.
 * 
 * @param <T>
 *            the class object type to be searched
 */
public interface Matchable<T> {
	public void setData(T s);

	public boolean matchAny(T s);

	public boolean matchWholeWord(T s);

	public boolean matchAnyIgnoreCase(T s);

	public boolean matchWholeWordIgnoreCase(T s);

	/**
	 * The pattern is always a String, whatever T is; flags are those of Pattern.compile.
	 */
	public boolean matchWithRegex(String regEx, int flags);
}
