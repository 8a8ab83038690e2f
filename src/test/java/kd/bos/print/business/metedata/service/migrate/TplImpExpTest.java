/*
 * Tests template export and import end to end against a fixture database. Before each test, setUp
 * seeds two templates (only the first has an image) and stores one resource under the first. The
 * export helper runs doExport and reads the result back from the temp file cache, and entries
 * unpacks those zip bytes into a name-to-text map. importZip drives the import form by uploading a
 * zip and clicking confirm. The tests then check zip entry names, database row counts and the
 * messages the form shows, and JUnit gives each test a fresh tmp directory for the zips it writes.
 */
package kd.bos.print.business.metedata.service.migrate;

import static kd.bos.print.business.TplFixture.count;
import static kd.bos.print.business.TplFixture.one;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Label;
import kd.bos.host.HostView;
import kd.bos.print.business.TplFixture;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class TplImpExpTest {
	/**
	 * Expected message when both seeded templates import successfully. The failure cases below
	 * append to this text or change its counts.
	 */
	private static final String DONE = "导入完成，共2个模板，导入成功2个。";
	/**
	 * Four bytes stored as the resource data, then compared byte for byte after a full export and
	 * import round trip.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

	@TempDir
	Path tmp;
	private String a;
	private String b;

	@BeforeEach
	void setUp() {
		// reset empties the fixture, so each test starts from a clean database. saveTpl returns
		// the new template id, which later queries use as fid.
		TplFixture.reset();
		a = TplFixture.saveTpl("tpl_a", "", TplFixture.IMAGE);
		b = TplFixture.saveTpl("tpl_b", "", "");
		TplResource res = new TplResource();
		// The export test looks for resource id 777 as <rcId>777</rcId>, and the import test reads
		// it back from t_svc_printresource.
		res.setRcId(777);
		res.setFilename("logo.png");
		res.setFiletype("png");
		res.setType("1");
		res.setFilesize(PNG.length);
		res.setData(PNG);
		new BosPrintBusinessServiceImpl().saveTplResources(a, List.of(res));
	}

	/**
	 * doExport returns a key into the temp file cache, not the zip itself, so the bytes are read
	 * back through that cache.
	 */
	private static byte[] export(AbstractImpExp<?, ?> impExp, String... ids) throws Exception {
		String url = impExp.doExport(Arrays.asList(ids), 0);
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> entries(byte[] zip) throws IOException {
		// A TreeMap keeps entry names sorted, which lets the export test compare them with one
		// fixed ordered list. Each entry body is read fully as UTF-8 text.
		Map<String, String> m = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				m.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
			}
		}
		return m;
	}

	/**
	 * Builds a zip with one entry whose content is the single byte "x", so only the entry name
	 * decides how the importer treats it.
	 */
	private File zipOf(String name, String entry) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(entry));
			z.write("x".getBytes());
		}
		return write(name, out.toByteArray());
	}

	private File write(String name, byte[] bytes) throws IOException {
		return Files.write(tmp.resolve(name), bytes).toFile();
	}

	/**
	 * The TplType parameter picks the importer. The returned view exposes the messages shown and
	 * whether the form closed.
	 */
	private static HostView importZip(String tplType, File zip) {
		HostView v = HostView.open("bos_importprinttpl", Map.of("TplType", tplType));
		v.upload("attachmentpanelap", zip);
		v.click("confirm");
		return v;
	}

	@Test
	void exportZipsTemplatesLanguagesAndResourcesAndLeavesNoWorkFolder() throws Exception {
		// Lists the work folder under the user's home before exporting, so the test can check that
		// export leaves no new files behind.
		File work = new File(System.getProperty("user.home"), "KINGDEEDOWNLOAD");
		List<String> before = work.exists() ? Arrays.asList(work.list()) : List.of();
		// The unknown id sits between the two real ones and produces no entries. Each template
		// yields one .prt plus one .prtx per language (en_US and zh_CN), so 2 templates × 3 files
		// = 6 entries.
		Map<String, String> zip = entries(export(new PrintTplImpExp(), a, "missing", b));
		assertEquals(List.of("printtpl/tpl_a.prt", "printtpl/tpl_a_en_US.prtx", "printtpl/tpl_a_zh_CN.prtx", "printtpl/tpl_b.prt",
				"printtpl/tpl_b_en_US.prtx", "printtpl/tpl_b_zh_CN.prtx"), List.copyOf(zip.keySet()));
		assertTrue(zip.get("printtpl/tpl_a.prt").contains("<rcId>777</rcId>"));
		assertTrue(zip.get("printtpl/tpl_a_en_US.prtx").contains("<name>tpl_a EN</name>"));
		assertEquals(before, Arrays.asList(work.list()));
	}

	@Test
	void importIntoAnEmptyDatabaseThenByNumberThenOverProtectedTemplates() throws Exception {
		// The export happens first, then reset, so the first import runs against an empty
		// database. All three import rounds reuse the same zip.
		File zip = write("tpl.zip", export(new PrintTplImpExp(), a, b));
		TplFixture.reset();
		HostView v = importZip("PrintTpl", zip);
		assertEquals(List.of(DONE), v.messages());
		assertTrue(v.isClosed());
		assertEquals(2, count("t_svc_printmeta"));
		// Two templates with two languages each gives 4 rows in the language table.
		assertEquals(4, count("t_svc_printmeta_l"));
		assertEquals(2, count("t_bas_printtplinfo"));
		// The resource comes back under id 777 and the same template id a, so import keeps the
		// exported ids.
		assertArrayEquals(PNG, DB.query(DBRoute.basedata, "select fdata from t_svc_printresource where fid=777 and fprinttplid=?",
				new Object[]{a}, rs -> rs.next() ? rs.getBytes(1) : null));
		HostView designer = HostView.open("ide_printdesigner", Map.of("id", b));
		assertEquals("tpl_b名", ((Label) designer.getControl("templatename")).getText());

		// With user 1's import type setting at "1", re-importing regenerates numbers. The two new
		// templates get prt_ numbers, and the language rows double from 4 to 8.
		UserConfigServiceHelper.setSetting(1L, "print_tpl_import_type_key", "1");
		v = importZip("PrintTpl", zip);
		assertEquals(List.of(DONE + "由于存在编码重复的模板，导入后模板编码已重新生成。"), v.messages());
		assertEquals(2, count("t_svc_printmeta where fnumber like 'prt_%'"));
		assertEquals(8, count("t_svc_printmeta_l"));

		// With the setting back at "0", a is marked with ftpltype '1' and b with another fisv.
		// Both imports are then rejected with the same reason, one line per template, and a keeps
		// its number tpl_a.
		UserConfigServiceHelper.setSetting(1L, "print_tpl_import_type_key", "0");
		DB.execute(DBRoute.basedata, "update t_svc_printmeta set ftpltype='1' where fid=?", new Object[]{a});
		DB.execute(DBRoute.basedata, "update t_svc_printmeta set fisv='other' where fid=?", new Object[]{b});
		v = importZip("PrintTpl", zip);
		String reason = "系统预置模板不支持修改，可通过复制模板后修改。";
		assertEquals(List.of("导入完成，共2个模板，导入成功0个。失败原因：\n" + reason + "\n" + reason), v.messages());
		assertEquals("tpl_a", one("select fnumber from t_svc_printmeta where fid=?", a));
	}

	@Test
	void oldEmptyAndMissingUploads() throws Exception {
		// A .dym entry counts as one template that fails, while a readme.txt entry counts as no
		// template but still produces a failure line.
		assertEquals(List.of("导入完成，共1个模板，导入成功0个。失败原因：\n\u65e7\u6a21\u7248\u4e0d\u652f\u6301\u5bfc\u5165\u3002"), importZip("PrintTpl", zipOf("old.zip", "a.dym")).messages());
		assertEquals(List.of("导入完成，共0个模板，导入成功0个。失败原因：\n\u975e\u6253\u5370\u6a21\u677f\u6587\u4ef6\uff0c\u5bfc\u5165\u5931\u8d25\u3002"),
				importZip("PrintTpl", zipOf("none.zip", "readme.txt")).messages());

		// template files whose DTD declares an entity are not read
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both the .prt and .xml entries use the declared entity as the template number. Both
		// count as templates, and none is saved, so no dtd% numbers exist afterwards.
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (String ext : List.of("prt", "xml")) {
				z.putNextEntry(new ZipEntry("dtd." + ext));
				z.write(("<?xml version=\"1.0\"?><!DOCTYPE printTpl [<!ENTITY n \"dtd_" + ext + "\">]><printTpl><id>d_" + ext
						+ "</id><number>&n;</number><data>{\"key\":\"dtd\",\"oriLang\":\"zh_CN\",\"paper\":{\"id\":\"p1\",\"key\":\"dtd\"},\"pages\":[[]]}</data>"
						+ "<formId>demo_bill</formId><entityId>md_demo_bill</entityId></printTpl>").getBytes("UTF-8"));
			}
		}
		String message = importZip("PrintTpl", write("dtd.zip", out.toByteArray())).messages().get(0);
		assertTrue(message.startsWith("导入完成，共2个模板，导入成功0个。失败原因："), message);
		assertEquals(0, count("t_svc_printmeta where fnumber like 'dtd%'"));

		// The form is confirmed once with no upload, and once after an upload that was removed.
		// Each confirm shows the same prompt, and the form stays open.
		HostView v = HostView.open("bos_importprinttpl", Map.of("TplType", "PrintTpl"));
		v.click("confirm");
		v.upload("attachmentpanelap", zipOf("x.zip", "a.dym"));
		v.removeUpload("attachmentpanelap");
		v.click("confirm");
		assertEquals(List.of("请上传文件。", "请上传文件。"), v.messages());
		assertEquals(false, v.isClosed());
	}

	@Test
	void libraryZipImportsThroughTheLibraryImporter() throws Exception {
		// A library template goes through LibraryTplImpExp and the LibraryTpl import type. It
		// lands in t_svc_printlibrary with its id and number, and t_svc_printmeta stays empty.
		LibraryDesignMetadata lib = new LibraryDesignMetadata();
		lib.setNumber("lib_a");
		lib.setlName(new LocaleString("zh_CN", "库模板"));
		lib.setData("{\"key\":\"lib_a\",\"oriLang\":\"zh_CN\",\"paper\":{\"id\":\"p1\",\"key\":\"lib_a\"},\"pages\":[[]]}");
		new LibraryTplService().save(lib);
		File zip = write("lib.zip", export(new LibraryTplImpExp(), lib.getId()));
		TplFixture.reset();
		assertEquals(List.of("导入完成，共1个模板，导入成功1个。"), importZip("LibraryTpl", zip).messages());
		assertEquals("lib_a", one("select fnumber from t_svc_printlibrary where fid=?", lib.getId()));
		assertEquals(0, count("t_svc_printmeta"));
	}
}
