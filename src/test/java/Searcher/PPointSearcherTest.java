/*
 * Builds small pptx decks as zip archives in a JUnit temporary folder, runs PPointSearcher.main
 * with stdin, stdout and stderr swapped for in-memory streams, and checks the printed report.
 * Every zip entry, slides and notes alike, holds the same minimal slide XML, so a hit in notes or
 * a non-pptx file would show up as wrong output. Some tests call PPointSearcher.search and
 * PowerPointSlideStringMatcher directly to pin down the mode names and that only text-run content
 * is matched.
 */
package Searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs PPointSearcher as a user does, on small decks made by each test.
 */
public class PPointSearcherTest {
	/**
	 * A fresh folder is made before each test and deleted after, so one test's decks never reach
	 * another's directory search.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by run after main returns; if main throws, it keeps the previous run's text.
	 */
	private String err;

	/**
	 * Writes a pptx file with one slide a text, and a notes slide (not a
	 * slide) holding the given notes.
	 */
	private void deck(String name, String notes, String... slides) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), name)))) {
			// Entries are numbered from 1, so slides[0] becomes slide1.xml, matching the slide
			// names in the expected output.
			for (int i = 0; i < slides.length; i++) {
				entry(zip, "ppt/slides/slide" + (i + 1) + ".xml", slides[i]);
			}
			entry(zip, "ppt/notesSlides/notesSlide1.xml", notes);
		}
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		// Encoding as UTF-8 keeps characters such as é intact inside the entry.
		zip.write(slideXml(text).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String slideXml(String text) {
		// The text is inserted unescaped, so callers write entities themselves, as "R&amp;D"; the
		// markup also carries words like "lang", "sp" and "txBody" that the matcher test expects
		// never to match.
		return "<p:sld xmlns:a=\"a\" xmlns:p=\"p\"><p:cSld><p:spTree><p:sp><p:txBody><a:p><a:r><a:rPr lang=\"en-US\"/><a:t>"
				+ text + "</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>";
	}

	/**
	 * Runs the program with the given arguments and typed lines, and returns
	 * what it prints; what it reports on the error stream is kept in err.
	 */
	private String run(String typed, String... args) {
		// The original streams are kept so the finally block restores them even when main throws;
		// without that, later tests would print into a discarded buffer.
		InputStream in = System.in;
		PrintStream out = System.out, error = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream(), reported = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true));
			System.setErr(new PrintStream(reported, true));
			PPointSearcher.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(error);
		}
		err = reported.toString();
		return printed.toString();
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so "x;y;" split on ";" gives three pieces and a
		// count of two; quoting makes part literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private String path() {
		return folder.getRoot().getPath();
	}

	@Test
	public void noArgumentOrHelpFlagShowsHelp() {
		assertTrue(run("").contains("Welcome to PPointSearcher"));
		assertTrue(run("", "--help").contains("Welcome to PPointSearcher"));
	}

	@Test
	public void defaultSearchIsPartialAndIgnoresCase() throws IOException {
		deck("budget.pptx", "budget", "Budgeting 2026", "Revenue", "Caf\u00e9 R&amp;D");
		deck("other.pptx", "budget", "Revenue");
		Files.write(new File(folder.getRoot(), "budget.txt").toPath(), slideXml("budget").getBytes(StandardCharsets.UTF_8));

		// Four lines are typed, yet the test expects five "search: " prompts and only three
		// timings, so two prompts lead to no timed search.
		String out = run("\nBUDGET\nr&d\n'\n", "-p", path());

		// Each hit prints "-> name" then a line of tab-terminated slide names.
		assertTrue(out.contains("-> budget.pptx\n\tslide1\t\n"));
		assertTrue(out.contains("-> budget.pptx\n\tslide3\t\n"));
		assertFalse(out.contains("other.pptx\n\tslide"));
		assertFalse(out.contains("budget.txt"));
		assertEquals(3, count(out, "time taken ms"));
		assertEquals(5, count(out, "search: "));
		// search returns the zip entry names of matching slides; É matching é shows case folding
		// covers non-ASCII letters.
		assertEquals(Arrays.asList("ppt/slides/slide3.xml"),
				PPointSearcher.search(new File(folder.getRoot(), "budget.pptx"), "CAF\u00c9", "matchAnyIgnoreCase"));
		run("budget\n", "-p", new File(folder.getRoot(), "missing").getPath());
		assertTrue(err.contains("not a directory"));
	}

	@Test
	public void caseSensitiveSearchMatchesExactCaseOnly() throws IOException {
		deck("budget.pptx", "Budget", "budget", "Budget");

		// The upper-case "-P" is accepted as the path flag as well.
		String out = run("Budget\n", "-c", "-P", path());

		assertTrue(out.contains("-> budget.pptx\n\tslide2\t\n"));
	}

	@Test
	public void wholeWordSearchSkipsLongerWords() throws IOException {
		deck("plan.pptx", "start", "Revenue started to grow", "Start of the new plan", "Phase one: START", "restart",
				"We start.", "start_up");

		// Whole-word "start" must skip "started", "restart" and "start_up", since the underscore
		// counts as a word character.
		String out = run("start\nnew plan\n", "-w", "-p", path());

		assertTrue(out.contains("-> plan.pptx\n\tslide2\t\tslide3\t\tslide5\t\n"));
		assertTrue(out.contains("-> plan.pptx\n\tslide2\t\n"));
		// Adding -c leaves only the lower-case "We start." on slide5.
		assertTrue(run("start\n", "-w", "-c", "-p", path()).contains("-> plan.pptx\n\tslide5\t\n"));
	}

	@Test
	public void caseSensitiveSearchListsAtMostFiveSlides() throws IOException {
		deck("budget.pptx", "Budget", "Budget", "Budget", "Budget", "Budget", "Budget", "Budget", "Budget");

		String out = run("Budget\n", "-c", "-p", path());

		// Eight slides match, but only five names are expected.
		assertEquals(5, count(out, "\tslide"));
	}

	@Test
	public void regexSearchIgnoresCaseAndReportsInvalidExpressions() throws IOException {
		deck("revenue.pptx", "Revenue", "Budget", "Revenue 2026");

		// The bad pattern is reported on the error stream and the program still reads and searches
		// the next line.
		String out = run("(unclosed\nrev\\w+ 20\\d\\d\n", "-regex", "-p", path());

		assertTrue(err.contains("PatternSyntaxException"));
		assertTrue(out.contains("-> revenue.pptx\n\tslide2\t\n"));
	}

	@Test
	public void matcherLooksOnlyInsideTextRuns() {
		Matchable<String> matcher = new PowerPointSlideStringMatcher(slideXml("Hello world"));

		assertTrue(matcher.matchAny("Hello") && matcher.matchAnyIgnoreCase("HELLO"));
		assertTrue(matcher.matchWholeWord("world") && matcher.matchWholeWordIgnoreCase("WORLD"));
		assertTrue(matcher.matchWithRegex("h.llo", Pattern.CASE_INSENSITIVE));
		// "lang" and "a:r" occur only in markup, never inside a:t text.
		assertFalse(matcher.matchAny("lang") || matcher.matchAnyIgnoreCase("LANG") || matcher.matchAny("a:r"));
		assertFalse(matcher.matchWholeWord("lang") || matcher.matchWholeWordIgnoreCase("SP"));
		assertFalse(matcher.matchWithRegex("lang|txBody", Pattern.CASE_INSENSITIVE));
	}

	@Test(expected = IllegalArgumentException.class)
	public void undefinedSearchModeIsRefused() throws IOException {
		deck("budget.pptx", "Budget", "Budget");

		// A mode name the program does not define is refused with IllegalArgumentException.
		PPointSearcher.search(new File(folder.getRoot(), "budget.pptx"), "Budget", "matchSomething");
	}
}
