import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the connector in the Bonita engine against the Alfresco stand-in of stubs/, over a temporary folder. */
public class RenamefileTest {

	private static File root;
	private static String port;
	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		root = Files.createTempDirectory("alfresco").toFile();
		final ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		// Launches the stub's source file with the java of the running JDK; the relative path
		// resolves only when the tests run from the project root.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AlfrescoStub.java", port, root.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	/**
	 * Each file holds its own original name as content, so after renaming a test can tell which
	 * file got which name.
	 */
	private static File folder(final String name, final String... files) throws Exception {
		final File folder = new File(root, name);
		new File(folder, "0 sub-folder").mkdirs();
		for (final String file : files) {
			Files.write(new File(folder, file).toPath(), file.getBytes("UTF-8"));
		}
		return folder;
	}

	private static Map<String, Object> run(final String folder, final String new_name, final String summary) throws Exception {
		final Map<String, String> inputs = new HashMap<String, String>();
		inputs.put("alfresco_host", "localhost");
		inputs.put("alfresco_port", port);
		inputs.put("alfresco_username", "admin");
		inputs.put("alfresco_password", "admin");
		inputs.put("root_folder_path", "/" + URLEncoder.encode(folder, "UTF-8"));
		inputs.put("alfresco_newfilename", new_name);
		inputs.put("alfresco_newsummary", summary);
		inputs.put("alfresco_newtitle", "Minutes");
		inputs.put("alfresco_newauthor", "Maria");
		return RunInBonita.execute(inputs);
	}

	private static String children(final String folder) throws Exception {
		final String atom = "http://localhost:" + port + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
		final Matcher id = Pattern.compile("<cmis:value>(\\d+)<").matcher(get(atom + "path?path=/" + URLEncoder.encode(folder, "UTF-8")));
		assertTrue(id.find());
		return get(atom + "children?id=" + id.group(1));
	}

	private static String get(final String url) throws Exception {
		final Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8");
		try {
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}

	private static String content(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void renamesEveryFileOfTheFolderAndSetsItsProperties() throws Exception {
		final File folder = folder("Συνημμένα", "a.pdf", "b.pdf");
		final Map<String, Object> outputs = run("Συνημμένα", "report", "<p>Board <b>minutes</b></p>");

		assertEquals("File Renamed!!!!\n", outputs.get("status"));
		final String[] names = folder.list();
		Arrays.sort(names);
		// Sorted, the sub-folder comes first, unchanged, and the two files carry the new name with
		// a numbered suffix.
		assertEquals(Arrays.asList("0 sub-folder", "report_2", "report_3"), Arrays.asList(names));
		assertEquals("a.pdf", content(new File(folder, "report_2")));
		assertEquals("b.pdf", content(new File(folder, "report_3")));
		final String feed = children("Συνημμένα");
		assertTrue(feed, feed.contains(">Σχετικό_2 στο Board minutes<") && feed.contains(">Σχετικό_3 στο Board minutes<"));
		assertTrue(feed, feed.contains("<cmis:value>Minutes<") && feed.contains("<cmis:value>Maria<"));
	}

	@Test
	public void emptyNewNameKeepsTheFileNames() throws Exception {
		final File folder = folder("kept", "a.pdf", "Πρακτικά.pdf");
		assertEquals("File Renamed!!!!\n", run("kept", "", "").get("status"));

		assertTrue(Arrays.toString(folder.list()), new File(folder, "a.pdf").isFile() && new File(folder, "Πρακτικά.pdf").isFile());
		final String feed = children("kept");
		assertTrue(feed, feed.contains("<cmis:value>Minutes<") && feed.contains("<cmis:value>Maria<"));
		assertFalse(feed, feed.contains("cm:description"));
	}

	@Test
	public void refusedNameFailsTheRunAndRenamesNothing() throws Exception {
		final File folder = folder("refused", "a.pdf", "b.pdf");
		try {
			run("refused", "a/b", "");
			fail("the run should fail");
		} catch (final Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Cannot rename") && e.getMessage().contains("with status 409"));
		}
		assertEquals(3, folder.list().length);
		assertTrue(new File(folder, "a.pdf").isFile() && new File(folder, "b.pdf").isFile());
	}
}
