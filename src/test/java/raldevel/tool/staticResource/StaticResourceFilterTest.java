/*
 * Tests StaticResourceFilter against a temporary webapp. setUp writes the app's files, runs main
 * to record their checksums in the map file, then calls init with mocked servlet objects. Each
 * test then drives doFilter with mocked requests. Files are rewritten after the map is taken, so a
 * refused request shows the filter compared current content with the recorded checksum. The map
 * file sits at a fixed path outside the temporary folder, so its earlier content is saved before
 * main and put back afterwards.
 */
package raldevel.tool.staticResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticResourceFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Path mapFile = Paths.get(StaticResourceFilter.getMapFileName());
	private final StaticResourceFilter filter = new StaticResourceFilter();
	private byte[] savedMap;
	private File app;
	private ServletContext context;

	@Before
	public void setUp() throws Exception {
		// Read before main overwrites the file; null marks that no map existed, so tearDown
		// deletes it instead of restoring it.
		savedMap = Files.exists(mapFile) ? Files.readAllBytes(mapFile) : null;
		app = tmp.newFolder("webapps", "app");
		write("index.html", "index");
		write("login.jsp", "login");
		write("WEB-INF/pages/custom.jsp", "custom");
		// The parent (webapps) is scanned, so the map holds every file under app, and it must be
		// written before init reads it.
		StaticResourceFilter.main(new String[]{app.getParent()});
		context = mock(ServletContext.class);
		//和Tomcat一样，getRealPath("/")以/结尾
		when(context.getRealPath(anyString())).thenAnswer(i -> app.getPath() + i.getArgument(0));
		FilterConfig config = mock(FilterConfig.class);
		when(config.getServletContext()).thenReturn(context);
		// Both home pages are listed so that a request for "/" checks index.html as well as
		// login.jsp.
		when(config.getInitParameter("homepage")).thenReturn("login.jsp,index.html");
		filter.init(config);
	}

	@After
	public void tearDown() throws Exception {
		// The filter is closed before the map file is restored.
		filter.destroy();
		if (savedMap == null) {
			Files.deleteIfExists(mapFile);
		} else {
			Files.write(mapFile, savedMap);
		}
	}

	private void write(String name, String content) throws Exception {
		File file = new File(app, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	//像容器一样调用doFilter，返回请求是否继续执行
	private boolean request(String uri, String url) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(req.getContextPath()).thenReturn("/app");
		when(req.getRequestURI()).thenReturn("/app" + uri);
		when(req.getParameter("url")).thenReturn(url);
		when(req.getSession()).thenReturn(session);
		when(session.getServletContext()).thenReturn(context);
		boolean[] passed = {false};
		// The chain only sets a flag, and the response is null, so a pass means doFilter handed
		// the request on.
		filter.doFilter(req, null, (request, response) -> passed[0] = true);
		return passed[0];
	}

	@Test
	public void mainWritesMapThatFilterReads() throws Exception {
		File dir = tmp.newFolder("scan");
		File hello = new File(dir, "sub/hello.txt");
		hello.getParentFile().mkdirs();
		Files.write(hello.toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
		File empty = new File(dir, "empty.txt");
		empty.createNewFile();
		StaticResourceFilter.main(new String[]{dir.getPath()});
		// Compared as sets because scan order is not fixed; each line is digest, two spaces,
		// absolute path, as md5sum prints it, and the empty file is listed too.
		assertEquals(new HashSet<String>(Arrays.asList(
				"b1946ac92492d2347c6235b4d2611184  " + hello.getAbsolutePath(),
				"d41d8cd98f00b204e9800998ecf8427e  " + empty.getAbsolutePath())),
				new HashSet<String>(Files.readAllLines(mapFile)));
	}

	@Test
	public void guardPassesUnchangedFileOnly() throws Exception {
		assertTrue(request("/index.html", null));
		write("index.html", "changed");
		assertFalse(request("/index.html", null));
	}

	@Test
	public void wsFile16ReloadsMap() throws Exception {
		write("index.html", "changed");
		StaticResourceFilter.main(new String[]{app.getParent()});
		// The map was rewritten but not yet reloaded, so the changed file is still refused.
		assertFalse(request("/index.html", null));
		// Requesting wsFile16.html is itself refused but makes the filter read the map again, so
		// the next request passes.
		assertFalse(request("/wsFile16.html", null));
		assertTrue(request("/index.html", null));
	}

	@Test
	public void appRootChecksEachHomePage() throws Exception {
		assertTrue(request("/", null));
		write("index.html", "changed");
		assertFalse(request("/", null));
	}

	@Test
	public void redirectCustomPageChecksPageUnderWebInfOnly() throws Exception {
		assertTrue(request("/redirectCustomPage.action", "pages/custom.jsp"));
		// A url that climbs out of WEB-INF is refused.
		assertFalse(request("/redirectCustomPage.action", "../../x"));
		write("WEB-INF/pages/custom.jsp", "changed");
		assertFalse(request("/redirectCustomPage.action", "pages/custom.jsp"));
	}

	@Test
	public void unlistedFileIsRefusedButOtherActionsAndBarcodePass() throws Exception {
		write("new.html", "new");
		write("save.action", "new");
		write("img/barcode", "new");
		// A file missing from the map is refused, while .action paths and img/barcode pass without
		// a map entry.
		assertFalse(request("/new.html", null));
		assertTrue(request("/save.action", null));
		assertTrue(request("/img/barcode", null));
	}
}
