/*
 * Tests the print result view for task "t1". open writes three small files into a temporary
 * folder, registers them as the task's result with a disk type, and opens the form with the task
 * id plus optional parameter pairs. Each file becomes a read-only row whose attach id is "t1_"
 * followed by its 1-based position; preview and download build URLs from URL plus that position.
 * Batch actions need selected rows, and batch download returns a zip through the temporary file
 * cache.
 */
package kd.bos.print.business.designer.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.cache.CacheFactory;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

class PrintResultViewPluginTest {
	/**
	 * Prefix of every preview and download URL; the row number is appended.
	 */
	static final String URL = "api/print/download.do?taskId=t1&attachId=t1_";
	@TempDir
	Path dir;

	@BeforeEach
	void reset() {
		Host.reset();
		// Points the host's file folder into the JUnit temporary folder for each test.
		System.setProperty("kd.fileDir", dir.resolve("host").toString());
	}

	HostView open(String diskType, String... params) throws Exception {
		List<File> files = new java.util.ArrayList<>();
		for (String n : new String[] { "a.pdf", "b.pdf", "c.pdf" }) {
			files.add(Files.writeString(dir.resolve(n), "content of " + n).toFile());
		}
		PrtTaskResultServiceHelper.register("t1", PrtTaskResult.ofFiles("t1", diskType, files));
		Map<String, Object> p = new HashMap<>(Map.of("taskId", "t1"));
		// Parameters are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return HostView.open("bos_print_resultview", p);
	}

	@Test
	void showsOneReadOnlyRowPerFile() throws Exception {
		HostView v = open("2");
		assertEquals("t1", v.getModel().getValue("taskid"));
		assertEquals(3, v.getModel().getEntryRowCount("attachdetail"));
		for (int i = 0; i < 3; i++) {
			assertEquals("t1_" + (i + 1), v.getModel().getEntryRowEntity("attachdetail", i).get("attachid"));
			assertEquals("abc".charAt(i) + ".pdf", v.getModel().getEntryRowEntity("attachdetail", i).get("filename"));
			assertEquals(Boolean.FALSE, v.isEnabled("filename", i));
		}
	}

	@Test
	void previewAndDownloadTheClickedRow() throws Exception {
		HostView v = open("2");
		// Row index 1 is the second file, so its URLs end with "t1_2".
		v.rowClick("attachdetail", 1);
		v.operate("preview");
		v.operate("download");
		assertEquals(List.of(URL + "2"), v.openedUrls());
		assertEquals(List.of(URL + "2&downloadAttach=true"), v.downloads());
	}

	@Test
	void dingTalkPreviewIsAClientActionWithASecureUrl() throws Exception {
		HostView v = open("2", "openSource", "DingTalk");
		v.rowClick("attachdetail", 2);
		v.operate("preview");
		assertTrue(v.openedUrls().isEmpty());
		Object[] call = v.clientCalls().get(0);
		assertEquals("openUrl", call[1]);
		Map<?, ?> param = (Map<?, ?>) call[2];
		assertEquals("1", param.get("openStyle"));
		String url = (String) param.get("url");
		assertTrue(url.startsWith(URL + "3&printUid="), url);
		// Splitting on "printUid=" gives one more piece than there are occurrences, so this checks
		// exactly one.
		assertEquals(1, url.split("printUid=").length - 1, url);
	}

	@Test
	void batchPreviewOpensEachSelectedRow() throws Exception {
		HostView v = open("2");
		v.click("batchpreview");
		assertEquals(List.of("请选择需要预览的数据。"), v.messages());
		v.selectRows("attachdetail", 0, 2);
		v.itemClick("batchpreview");
		assertEquals(List.of(URL + "1", URL + "3"), v.openedUrls());
	}

	@ParameterizedTest
	@ValueSource(strings = { "2", "1" })
	void batchDownloadZipsTheSelectedFiles(String diskType) throws Exception {
		HostView v = open(diskType);
		v.itemClick("batchdownload");
		assertEquals(List.of("请选择需要下载的数据。"), v.messages());
		// Records the APPDOWNLOAD folder under the user's home before and after the download, so
		// the test fails if entries there are added or removed.
		File work = new File(System.getProperty("user.home"), "APPDOWNLOAD");
		Set<String> before = names(work);
		v.selectRows("attachdetail", 0, 2);
		v.itemClick("batchdownload");
		String url = v.downloads().get(0);
		assertTrue(url.endsWith("/a.zip"), url);
		Map<String, String> zipped = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				// Entries are keyed by the name after the last '/', so folders inside the zip do
				// not matter.
				zipped.put(e.getName().substring(e.getName().lastIndexOf('/') + 1), new String(zip.readAllBytes()));
			}
		}
		assertEquals(Map.of("a.pdf", "content of a.pdf", "c.pdf", "content of c.pdf"), zipped);
		assertEquals(before, names(work));
	}

	static Set<String> names(File d) {
		// list() returns null when the folder does not exist, which counts as empty; the TreeSet
		// makes the comparison independent of listing order.
		return d.list() == null ? Set.of() : new TreeSet<>(List.of(d.list()));
	}

	@Test
	void xlsExportHidesEveryPreview() throws Exception {
		HostView v = open("2", "expType", "xls");
		assertEquals(Boolean.FALSE, v.isVisible("batchpreview"));
		for (Map<String, Object> row : v.gridData("attachdetail")) {
			for (Object o : (List<?>) row.get("operationcolumnap")) {
				OperationColItem item = (OperationColItem) o;
				// Every operation item is visible except preview, which is hidden for xls exports.
				assertEquals(!"preview".equals(item.getOperationKey()), item.isVisible());
			}
		}
	}
}
