/*
 * Tests the font bill form and its list. Uploading a font file fills the names from the font
 * itself. Save writes a font row plus a print resource row holding either a file URL or, for
 * preset fonts, the bytes. Submit clears font caches and changes the control model. Delete and
 * replacement remove stored files. The list shows only the current tenant's custom fonts and
 * handles setting and unsetting the single default. Helpers seed fonts directly with
 * SaveServiceHelper and read rows with plain SQL through row.
 */
package kd.bos.print.business.designer.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PrtFontTest {
	/**
	 * The tests need these system font files at these paths; the sizes and bytes checked are read
	 * from them.
	 */
	static final File SANS = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
	static final File SERIF = new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");

	@BeforeEach
	void reset() {
		Host.reset();
		// Removes the cached control model so model comparisons in a test are not affected by an
		// earlier test.
		PrintControlUtils.removeCache();
	}

	static LocalMemoryCache cache(String region) {
		// Each cache is the local memory cache of account "acct1" for the given region.
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("acct1", region, new CacheConfigInfo());
	}

	static HostView newFont(File file, HostView parent) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_prt_font");
		HostView v = HostView.open(p, parent);
		v.upload("attachmentpanel", file);
		return v;
	}

	static Map<String, Object> row(String sql, Object... params) {
		// Returns only the first row, keyed by lower-case column label, and an empty map when
		// nothing matches.
		return DB.query(DBRoute.basedata, sql, params, rs -> {
			Map<String, Object> m = new HashMap<>();
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
			}
			return m;
		});
	}

	/**
	 * Saves a custom font (source "2") for tenant1 with the given status and default flag, and
	 * returns its generated id.
	 */
	static long font(String name, String status, boolean isDefault) {
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bos_prt_font");
		f.set("name", name);
		f.set("number", name);
		f.set("source", "2");
		f.set("tenantid", "tenant1");
		f.set("billstatus", status);
		f.set("isdefault", isDefault);
		SaveServiceHelper.save(new DynamicObject[]{f});
		return f.getLong("id");
	}

	static String last(HostView v) {
		List<String> m = v.messages();
		return m.isEmpty() ? null : m.get(m.size() - 1);
	}

	@Test
	void uploadTakesNamesFromFontAndRefusesUploadedName() {
		HostView v = newFont(SANS, null);
		assertEquals("DejaVu Sans", String.valueOf(v.getModel().getValue("name")));
		assertEquals("DejaVu Sans", v.getModel().getValue("alias"));
		assertEquals("DejaVu Sans", v.getModel().getValue("number"));
		v.operate("submit");
		HostView again = newFont(SANS, null);
		assertEquals("当前字体已经上传，请勿重复上传。", last(again));
		// A repeated upload is refused and leaves number empty, so the later save adds no second
		// resource row.
		assertNull(again.getModel().getValue("number"));
		again.operate("save");
		assertEquals(1L, row("select count(*) c from t_svc_printresource").get("c"));
	}

	@Test
	void saveWithoutAttachmentAsksForOne() {
		HostView v = HostView.open("bos_prt_font", null);
		// operate returns null when the operation is refused before running.
		assertNull(v.operate("save"));
		assertEquals("请先上传“附件”。", last(v));
		assertTrue(row("select fid from t_svc_prtfont").isEmpty());
	}

	@Test
	void saveAndSubmitStoreFontAndResource() throws Exception {
		HostView v = newFont(SANS, null);
		assertTrue(v.operate("save").isSuccess());
		long id = (Long) v.getModel().getValue("id");
		Map<String, Object> font = row("select * from t_svc_prtfont where fid=?", id);
		assertEquals(String.valueOf(id), font.get("fbillno"));
		Map<String, Object> res = row("select * from t_svc_printresource where fprinttplid=?", String.valueOf(id));
		assertEquals(String.valueOf(res.get("fid")), font.get("frcid"));
		// Joins file name, type, ftype, power scope and size into one string so a single assertion
		// checks all five.
		assertEquals("DejaVuSans.ttf/ttf/3/1/" + SANS.length(), res.get("filename") + "/" + res.get("filetype") + "/" + res.get("ftype") + "/" + res.get("fpowerscope") + "/" + res.get("filesize"));
		// A custom font keeps no bytes in fdata; its file is found by furl, which matches the
		// attachment's relative URL.
		assertNull(res.get("fdata"));
		assertEquals(((List<Map<String, Object>>) ((kd.bos.form.control.AttachmentPanel) v.getControl("attachmentpanel")).getAttachmentData()).get(0).get("relativeUrl"), res.get("furl"));

		// Seeds both caches so the submit can be shown to evict the tenant's font group and the
		// font's own entry.
		cache("FontCacheGroup").put("tenant1", "fonts");
		cache("KDFontCache").put("DejaVu Sans", "font");
		String model = PrintControlUtils.getControlModel(null);
		assertTrue(v.operate("submit").isSuccess());
		assertEquals("B", row("select fbillstatus from t_svc_prtfont where fid=?", id).get("fbillstatus"));
		assertNull(cache("FontCacheGroup").get("tenant1"));
		assertNull(cache("KDFontCache").get("DejaVu Sans"));
		assertNotEquals(model, PrintControlUtils.getControlModel(null));
		assertEquals("submit/DejaVu Sans", LogServiceHelper.entries().stream().filter(e -> "bos_prt_font".equals(e.get("formId"))).map(e -> e.get("opKey") + "/" + e.get("desc")).findFirst().orElse(null));

		HostView preset = HostView.open("bos_prt_font", null);
		// A preset font (source "1") has its bytes returned by getFileListInfo, and its furl ends
		// with the file name.
		preset.setValue("source", "1");
		preset.upload("attachmentpanel", SERIF);
		preset.operate("save");
		res = row("select * from t_svc_printresource where fprinttplid=?", String.valueOf(preset.getModel().getValue("id")));
		assertArrayEquals(Files.readAllBytes(SERIF.toPath()), BosPrintBusinessServiceImpl.getFileListInfo(List.of((Long) res.get("fid"))).get(0).getData());
		assertTrue(String.valueOf(res.get("furl")).endsWith("DejaVuSerif.ttf"));
	}

	@Test
	void unsubmitOfDefaultFontIsRefused() {
		HostView v = HostView.open("bos_prt_font", Map.of("pkId", font("DejaVu Sans", "B", true)));
		assertNull(v.operate("unsubmit"));
		assertEquals("默认字体不可以被撤销。", last(v));
	}

	@Test
	void deleteAndRemovalDropStoredFile() {
		HostView v = newFont(SANS, null);
		v.operate("save");
		Object id = v.getModel().getValue("id");
		File stored = FileServiceFactory.getAttachmentFileService().file((String) row("select furl from t_svc_printresource where fprinttplid=?", String.valueOf(id)).get("furl"));
		assertTrue(stored.exists());
		assertTrue(v.operate("delete").isSuccess());
		assertTrue(row("select fid from t_svc_printresource where fprinttplid=?", String.valueOf(id)).isEmpty());
		assertFalse(stored.exists());

		v = newFont(SANS, null);
		v.operate("save");
		Object rcid = v.getModel().getValue("rcid");
		v.removeUpload("attachmentpanel");
		// After removing the upload, name, billno and rcid are empty strings, not null, which
		// would print as "null".
		assertEquals("//", v.getModel().getValue("name") + "/" + v.getModel().getValue("billno") + "/" + v.getModel().getValue("rcid"));
		// the saved bill keeps its file until it is saved with another one
		assertFalse(row("select fid from t_svc_printresource where fid=?", Long.valueOf((String) rcid)).isEmpty());
		v.upload("attachmentpanel", SERIF);
		assertTrue(v.operate("save").isSuccess());
		// Saving with a new file deletes the old resource row, and the new row holds the new file
		// name.
		assertTrue(row("select fid from t_svc_printresource where fid=?", Long.valueOf((String) rcid)).isEmpty());
		assertEquals("DejaVuSerif.ttf", row("select filename from t_svc_printresource where fid=?", Long.valueOf((String) v.getModel().getValue("rcid"))).get("filename"));
	}

	@Test
	void closingRefreshesTheOpeningList() {
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		HostView v = newFont(SANS, list);
		v.operate("save");
		// The opening list is not refreshed by the save; it shows the new row only after the font
		// form is closed.
		assertEquals(0, list.getBillList().getRows().size());
		v.userClose();
		assertEquals(1, list.getBillList().getRows().size());
	}

	@Test
	void listShowsOnlyTenantsCustomFontsAndNewShowsDisclaimer() {
		font("A", "B", false);
		long other = font("B", "B", false);
		// Moves font B to another tenant and then font C to the preset source, leaving only A for
		// the list.
		SaveServiceHelper.save(new DynamicObject[]{load(other, "tenantid", "t2")});
		long preset = font("C", "B", false);
		SaveServiceHelper.save(new DynamicObject[]{load(preset, "source", "1")});
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		assertEquals(1, list.getBillList().getRows().size());
		// New is intercepted: it returns null and shows a disclaimer form with type "new".
		assertNull(list.operate("new"));
		FormShowParameter p = list.shownForms().get(list.shownForms().size() - 1);
		assertEquals("bos_dutystate/免责声明/new", p.getFormId() + "/" + p.getCaption() + "/" + p.getCustomParam("type"));
	}

	static DynamicObject load(long id, String field, Object value) {
		DynamicObject d = BusinessDataServiceHelper.loadSingle(id, "bos_prt_font");
		d.set(field, value);
		return d;
	}

	static boolean isDefault(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bos_prt_font").getBoolean("isdefault");
	}

	@Test
	void setAndUnsetDefaultFont() {
		long a = font("A", "B", true);
		long b = font("B", "B", false);
		// defaults outside the list: another tenant's font and a system font
		long otherTenant = font("O", "B", true);
		// Defaults of another tenant and of a system font must survive the switch below.
		SaveServiceHelper.save(new DynamicObject[]{load(otherTenant, "tenantid", "t2")});
		long system = font("S", "B", true);
		SaveServiceHelper.save(new DynamicObject[]{load(system, "source", "1")});
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		String model = PrintControlUtils.getControlModel(null);
		// Row 1 is font b, as the list shows only a and b here.
		list.selectRows("billlistap", 1);
		list.itemClick("tblsetdefault");
		assertEquals("设为默认字体成功。", last(list));
		assertTrue(isDefault(b) && !isDefault(a));
		assertTrue(isDefault(otherTenant) && isDefault(system));
		// The new default's name is cached under "font" and is removed again when the default is
		// unset.
		assertEquals("B", cache("DefaultChineseFont").get("font"));
		assertNotEquals(model, PrintControlUtils.getControlModel(null));
		list.itemClick("tblsetundefault");
		assertEquals("撤销默认字体成功。", last(list));
		assertFalse(isDefault(b));
		assertNull(cache("DefaultChineseFont").get("font"));
	}

	@Test
	void defaultStateRefusals() {
		font("A", "B", true);
		font("B", "A", false);
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		// Two selected rows are refused because the action takes exactly one.
		list.selectRows("billlistap", 0, 1);
		list.itemClick("tblsetdefault");
		assertEquals("请选中一行。", last(list));
		list.selectRows("billlistap", 0);
		list.itemClick("tblsetdefault");
		assertEquals("已经为默认字体状态。", last(list));
		list.selectRows("billlistap", 1);
		list.itemClick("tblsetundefault");
		assertEquals("已经为非默认字体状态。", last(list));
		list.itemClick("tblsetdefault");
		// B has status "A" and cannot become the default.
		assertEquals("暂存状态的字体不可以被指定为默认字体。", last(list));
		list.selectRows("billlistap", 0, 1);
		// Unsubmit over both rows is refused because one of them is the default.
		assertNull(list.operate("unsubmit"));
		assertEquals("默认字体不可以被撤销。", last(list));
	}

	@Test
	void operationErrorsShowResultFormOrTip() {
		font("A", "B", false);
		font("B", "B", false);
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		list.selectRows("billlistap", 0, 1);
		list.operate("submit");
		FormShowParameter p = list.shownForms().get(list.shownForms().size() - 1);
		// Both fonts are already submitted, so submitting again fails twice and shows the
		// operation result form with one message per font.
		assertEquals("bos_operationresult/共2张单据，其中成功0张，失败2张。", p.getFormId() + "/" + p.getCustomParam("title"));
		assertEquals(2, ((List<?>) p.getCustomParam("errorMsg")).size());
		list.selectRows("billlistap", 0);
		list.operate("delete");
		// A single failure is shown as a tip prefixed with the font's name.
		assertEquals("A:已提交的单据不能删除。", last(list));

		// A is deleted elsewhere while the list still shows it: each error keeps its own font
		DeleteServiceHelper.delete("bos_prt_font", new Object[]{list.getBillList().getRows().get(0).getPkValue()});
		list.selectRows("billlistap", 0, 1);
		list.operate("delete");
		p = list.shownForms().get(list.shownForms().size() - 1);
		// The font deleted by another caller reports that the data does not exist, while B keeps
		// its own message.
		assertEquals(List.of("数据不存在。", "B:已提交的单据不能删除。"), p.getCustomParam("errorMsg"));
	}

	@Test
	void listDeleteRemovesFontsResources() {
		HostView v = newFont(SANS, null);
		v.operate("save");
		Object id = v.getModel().getValue("id");
		ListView list = (ListView) HostView.open("bos_prt_font_list", null);
		list.selectRows("billlistap", 0);
		assertTrue(list.operate("delete").isSuccess());
		// Deleting from the list removes the font's print resource row as well as the font row.
		assertTrue(row("select fid from t_svc_printresource where fprinttplid=?", String.valueOf(id)).isEmpty());
		assertTrue(row("select fid from t_svc_prtfont").isEmpty());
	}
}
