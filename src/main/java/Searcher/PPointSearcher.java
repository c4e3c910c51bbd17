package Searcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * Find a String in the slides of the PowerPoint files in a directory.
 * 
 */

public class PPointSearcher {
	/**
	 * This limit also stops the scan of each pptx once this many matching slides are found, so
	 * later matches are never seen.
	 */
	private static final int LIMIT_SLIDES_SEARCHED = 5; // how many slide file
														// names to return

	/**
	 * Function to display help interface.
	 */
	private static void showHelp() {
		System.out.println("\n** Welcome to PPointSearcher");
		System.out.println("* This to is for search a string or text in the all PowerPoint Slides in a directory");
		System.out.println("* Search flag options are: ");
		System.out.println("* -w \t match whole word");
		System.out.println("* -c \t case sensitive ");
		System.out.println("* -regex \t with regular expression (this option ignore other flags and is case insensitive))");
		System.out.println("*");
		System.out.println("* Default is match any partial word, case insensitive.");
		System.out.println("*");
		System.out.println("* Other flag options are:");
		System.out.println("* -p \t \"[files path]\" the file path, i.e. directory to search");
		System.out.println("* --help \t show info");
		System.out.println("*");
		System.out.println("* Default directory to search is current working directory; that is %CD% a.k.a pwd or /. \n");
	}

	/**
	 * Function to format the list of slide filenames into a string.
	 * 
	 * @param slides
	 *            a list of filenames found in a pptx file (corresponding to
	 *            slides).
	 * @return the formatted string containing the slide filenames.
	 */
	private static String formatSlideFileName(List<String> slides) {
		// The lookahead keeps ".xml" out of the match, so "ppt/slides/slide12.xml" prints as
		// "slide12"; names without a trailing ".xml" are left out.
		Pattern p = Pattern.compile("slide[0-9]+(?=(\\.xml$))");
		int len = slides.size();
		// Nine characters per name is only a starting capacity; the builder grows if names are
		// longer.
		StringBuilder slidesName = new StringBuilder(9 * len);

		for (int i = 0; i < len && i < LIMIT_SLIDES_SEARCHED; i++) {
			String fileName = slides.get(i);
			Matcher m = p.matcher(fileName);
			if (m.find()) {
				slidesName.append("\t").append(fileName.substring(m.start(), m.end())).append("\t");
			}
		}

		return slidesName.toString();
	}

	/**
	 * Function to parse the flags and parameters passed to the application.
	 * 
	 * @param args
	 *            the arguments passed to the application by user.
	 * @return the map of arguments: key=flag, value=args. The parameters are
	 *         mapped to special key "-p".
	 */
	private static Map<String, String> mapArgs(String[] args) {
		Map<String, String> argsMap = new HashMap<>();
		// The default is set first, so a trailing "-p" with no value keeps the working directory,
		// since putIfAbsent below leaves it as is.
		argsMap.put("-p", System.getProperty("user.dir"));

		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// The value after -p is taken verbatim, not lowercased, and a later -p replaces an
				// earlier one.
				if ("-p".equalsIgnoreCase(args[i]) && i + 1 < args.length) { // use
																				// special
																				// key
																				// for
																				// path
					argsMap.put("-p", args[++i]);
				} else { // flags are case in-sensitive
					// Any other word, flag or not, becomes a key with an empty value; "-W" and
					// "-w" are the same flag, and unknown keys are ignored.
					argsMap.putIfAbsent(args[i].toLowerCase(), "");
				}
			}
		}

		return argsMap;
	}

	/**
	 * Function to determine search behaviour depending on flags passed.
	 * 
	 * @param argsMap
	 *            the mapping of flags and parameters collected from the user.
	 * @return the search mode to be executed.
	 */
	private static String getSearchMode(Map<String, String> argsMap) {
		// -regex wins over -w and -c, which are then ignored.
		if (argsMap.containsKey("-regex")) {
			return "matchWithRegex";
		}
		// The built name must equal a case label in search(); for example -w without -c gives
		// "matchWholeWordIgnoreCase".
		StringBuilder mode = new StringBuilder();
		if (argsMap.containsKey("-w")) {
			mode.append("matchWholeWord");
		} else {
			mode.append("matchAny");
		}
		if (!argsMap.containsKey("-c")) {
			mode.append("IgnoreCase");
		}

		return mode.toString();
	}

	/**
	 * Function to ignore quotes around a string if exists.
	 * 
	 * @param string
	 *            the string to be unquoted, i.e. have the quotes removed from
	 *            around the content.
	 * @return the unquoted string.
	 */
	private static String unquoteString(String string) {
		// Null becomes empty, which the input loop treats as nothing to search.
		if (string == null) {
			return "";
		} else if (string.length() > 1 && string.startsWith("'") && string.endsWith("'")) {
			return string.substring(1, string.length() - 1);
		} else if (string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}

	/**
	 * The entry point of the application: parse args and process the input from
	 * user.
	 * 
	 * @param args
	 *            the arguments received by the program.
	 */
	public static void main(String[] args) {
		Map<String, String> argsMap = mapArgs(args);
		System.out.println(new StringBuilder("args: ").append(Arrays.toString(argsMap.entrySet().toArray())).toString());

		// With no arguments at all, help is shown and nothing is searched, even though a default
		// path exists.
		if (args.length == 0 || argsMap.containsKey("--help")) {
			showHelp();
		} else {
			String filePath = unquoteString(argsMap.get("-p"));
			System.out.println(new StringBuilder("file path:\n").append(filePath).toString());

			// The suffix test is case-sensitive, so ".PPTX" files are skipped; subdirectories are
			// not searched.
			File[] allFiles = (new File(filePath)).listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".pptx");
				}
			});
			// listFiles returns null when the path is not a directory or cannot be read.
			if (allFiles == null) {
				System.err.println(new StringBuilder("not a directory: ").append(filePath).toString());
				return;
			}
			System.out.println(new StringBuilder("Located files: \n").append(Arrays.toString(allFiles)).toString());
			System.out.println("-------------------------------------------");
			Scanner sc = new Scanner(System.in);
			String searchMode = getSearchMode(argsMap);
			System.out.println("search: ");
			// Reads one query per line until standard input ends; the prompt is printed again
			// after every line.
			for (String input; sc.hasNextLine();) {
				// Surrounding quotes are stripped from the query; a line that is empty after that
				// is skipped.
				if (!(input = unquoteString(sc.nextLine())).isEmpty()) {
					doSearch(input, searchMode, allFiles);
				}
				System.out.println("search: ");
			}
			// Closing the Scanner also closes System.in.
			sc.close();
		}
	}

	/**
	 * Function that performs search on files using provided arguments.
	 * 
	 * @param searchInput
	 *            the search text.
	 * @param searchMode
	 *            the search mode, determines how the text is matched on pptx
	 *            files.
	 * @param allFiles
	 *            the array of pptx files to be searched.
	 */
	private static void doSearch(String searchInput, String searchMode, File[] allFiles) {
		// An error on one file ends this query for the remaining files, but the input loop goes
		// on. FileNotFoundException must be caught before IOException, its superclass.
		try {
			long startTime = System.currentTimeMillis();
			for (File file : allFiles) {
				List<String> slides = search(file, searchInput, searchMode);
				if (!slides.isEmpty()) {
					// Sorting is by string, so "slide10.xml" comes before "slide2.xml", and only
					// the first slides found in archive order are sorted.
					Collections.sort(slides);
					System.out.println(new StringBuilder("-> ").append(file.getName()).toString());
					System.out.println(formatSlideFileName(slides));
				}
			}
			System.out.println(new StringBuilder("time taken ms: ").append(System.currentTimeMillis() - startTime).toString());
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Function to search a pptx file for a specific word or group of words at a
	 * time.
	 * 
	 * @param pptxFile
	 *            the file object to be searched.
	 * @param text
	 *            the text (word(s)) to find in the pptx file.
	 * @param searchMode
	 *            the mode of search, determines the behaviour of the search.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         text be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file.
	 * @throws FileNotFoundException
	 *             if the file does not exist.
	 */
	public static List<String> search(File pptxFile, String text, String searchMode) throws FileNotFoundException, IOException {
		List<String> list = new ArrayList<>(0);
		// Anchored at the archive root, so only entries directly under ppt/slides match;
		// "ppt/slides/_rels/slide1.xml.rels" does not.
		Pattern p = Pattern.compile("^ppt/slides/slide[0-9]+\\.xml"); // paths
																		// to
																		// slides

		try (ZipInputStream zipFile = new ZipInputStream(new BufferedInputStream(new FileInputStream(pptxFile), 32768))) {

			// The labels must match the names built by getSearchMode; the stream is closed by the
			// try block whichever case runs or throws.
			switch (searchMode) {
			case "matchAny":
				list = findAny(zipFile, p, text);
				break;

			case "matchWholeWord":
				list = findWholeWord(zipFile, p, text);
				break;

			case "matchAnyIgnoreCase":
				list = findAnyIgnoreCase(zipFile, p, text);
				break;

			case "matchWholeWordIgnoreCase":
				list = findWholeWordIgnoreCase(zipFile, p, text);
				break;

			case "matchWithRegex":
				list = findWithRegex(zipFile, p, text);
				break;

			default:
				// getSearchMode never returns another name, so this is reached only by other
				// callers of search.
				throw new IllegalArgumentException(new StringBuilder("undefined mode: ").append(searchMode).toString());
			}
		}

		return list;
	}

	/**
	 * Function to search a pptx file for any occurrence of the text. This
	 * method is case sensitive.
	 * 
	 * @param zipFile
	 *            the file to be searched.
	 * @param p
	 *            the pattern to match slide filenames.
	 * @param text
	 *            the text (word(s)) to search.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         text be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file contents or
	 *             files.
	 */
	private static List<String> findAny(ZipInputStream zipFile, Pattern p, String text) throws IOException {
		List<String> list = new ArrayList<>();
		Matchable<String> pSlideMatcher = new PowerPointSlideStringMatcher();
		ZipEntry ze;

		// Entries are read once, in archive order, since ZipInputStream cannot seek back.
		while ((ze = zipFile.getNextEntry()) != null) {
			String zeName = ze.getName();
			Matcher m = p.matcher(zeName);
			if (m.find()) {
				// readAllBytes reads only up to the end of the current entry; the slide xml is
				// decoded as UTF-8.
				pSlideMatcher.setData(new String(zipFile.readAllBytes(), StandardCharsets.UTF_8));
				if (pSlideMatcher.matchAny(text)) {
					list.add(zeName);
					if (list.size() >= LIMIT_SLIDES_SEARCHED) {
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Function to search a pptx file for any occurrence of the text and ignore
	 * case.
	 * 
	 * @param zipFile
	 *            the file to be searched.
	 * @param p
	 *            the pattern to match slide filenames.
	 * @param text
	 *            the text (word(s)) to search.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         text be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file contents or
	 *             files.
	 */
	private static List<String> findAnyIgnoreCase(ZipInputStream zipFile, Pattern p, String text) throws IOException {
		List<String> list = new ArrayList<>();
		Matchable<String> pSlideMatcher = new PowerPointSlideStringMatcher();
		ZipEntry ze;

		// Same scan and limit as findAny; only the match call differs.
		while ((ze = zipFile.getNextEntry()) != null) {
			String zeName = ze.getName();
			Matcher m = p.matcher(zeName);
			if (m.find()) {
				pSlideMatcher.setData(new String(zipFile.readAllBytes(), StandardCharsets.UTF_8));
				if (pSlideMatcher.matchAnyIgnoreCase(text)) {
					list.add(zeName);
					if (list.size() >= LIMIT_SLIDES_SEARCHED) {
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Function to search a pptx file for whole word(s). This method is case
	 * sensitive.
	 * 
	 * @param zipFile
	 *            the pptx file to be searched.
	 * @param p
	 *            the pattern to match slide filenames.
	 * @param text
	 *            the text (word(s)) to search.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         text be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file contents or
	 *             files.
	 */
	private static List<String> findWholeWord(ZipInputStream zipFile, Pattern p, String text) throws IOException {
		List<String> list = new ArrayList<>();
		Matchable<String> pSlideMatcher = new PowerPointSlideStringMatcher();
		ZipEntry ze;

		// Same scan and limit as findAny; only the match call differs.
		while ((ze = zipFile.getNextEntry()) != null) {
			String zeName = ze.getName();
			Matcher m = p.matcher(zeName);
			if (m.find()) {
				pSlideMatcher.setData(new String(zipFile.readAllBytes(), StandardCharsets.UTF_8));
				if (pSlideMatcher.matchWholeWord(text)) {
					list.add(zeName);
					if (list.size() >= LIMIT_SLIDES_SEARCHED) {
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Function to search a pptx file for whole word(s) and ignore case.
	 * 
	 * @param zipFile
	 *            the pptx file to be searched.
	 * @param p
	 *            the pattern to match slide filenames.
	 * @param text
	 *            the text (word(s)) to search.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         text be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file contents or
	 *             files.
	 */
	private static List<String> findWholeWordIgnoreCase(ZipInputStream zipFile, Pattern p, String text) throws IOException {
		List<String> list = new ArrayList<>();
		Matchable<String> pSlideMatcher = new PowerPointSlideStringMatcher();
		ZipEntry ze;

		// Same scan and limit as findAny; only the match call differs.
		while ((ze = zipFile.getNextEntry()) != null) {
			String zeName = ze.getName();
			Matcher m = p.matcher(zeName);
			if (m.find()) {
				pSlideMatcher.setData(new String(zipFile.readAllBytes(), StandardCharsets.UTF_8));
				if (pSlideMatcher.matchWholeWordIgnoreCase(text)) {
					list.add(zeName);
					if (list.size() >= LIMIT_SLIDES_SEARCHED) {
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Function to search a pptx file using regular expressions. This method is
	 * case insensitive.
	 * 
	 * @param zipFile
	 *            the pptx file to be searched.
	 * @param p
	 *            the pattern to match slide filenames.
	 * @param patternText
	 *            the regular expression.
	 * @return a list of file names of slides (from the pptx file) where the
	 *         regular expression be found.
	 * @throws IOException
	 *             if error occurs while attempting to open zip file contents or
	 *             files.
	 */
	private static List<String> findWithRegex(ZipInputStream zipFile, Pattern p, String patternText) throws IOException {
		List<String> list = new ArrayList<>();
		Matchable<String> pSlideMatcher = new PowerPointSlideStringMatcher();
		ZipEntry ze;

		// Same scan and limit as findAny; only the match call differs.
		while ((ze = zipFile.getNextEntry()) != null) {
			String zeName = ze.getName();
			Matcher m = p.matcher(zeName);
			if (m.find()) {
				pSlideMatcher.setData(new String(zipFile.readAllBytes(), StandardCharsets.UTF_8));
				// Case is always ignored here; -c has no effect with -regex.
				if (pSlideMatcher.matchWithRegex(patternText, Pattern.CASE_INSENSITIVE)) {
					list.add(zeName);
					if (list.size() >= LIMIT_SLIDES_SEARCHED) {
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Function that attempts to read a file line-by-line and print the output
	 * to standard stream.
	 * 
	 * @param file
	 *            the filename to be read.
	 * @throws FileNotFoundException
	 *             if the file object cannot be found.
	 * @throws IOException
	 *             if error occurs while opening files.
	 */
	static void readString(String file) throws FileNotFoundException, IOException {

		try (BufferedReader in = new BufferedReader(new FileReader(new File(file)))) // open
																						// the
																						// file
		{

			for (String line; (line = in.readLine()) != null;) {
				System.out.println(line);
			}
		}
	}
}
