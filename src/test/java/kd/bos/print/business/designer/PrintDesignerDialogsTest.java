/*
 * Drives the print designer form through HostView. Each test saves a fresh tpl_a template, opens
 * it, and clicks buttons or fires custom events. It then checks the last child form and its custom
 * params, the payloads sent back through call, the messages, and the JSON stored in
 * t_svc_printmeta. Child dialogs are answered with closeChild. Saving posts the designer content,
 * clicks save and requires a success message.
 */
package kd.bos.print.business.designer;

import static kd.bos.print.business.TplFixture.one;
import static kd.bos.print.business.designer.PrintDesignerTest.call;
import static kd.bos.print.business.designer.PrintDesignerTest.content;
import static kd.bos.print.business.designer.PrintDesignerTest.open;
import static kd.bos.print.business.designer.PrintDesignerTest.page;
import static kd.bos.print.business.designer.PrintDesignerTest.paper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.HostView;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.TplFixture;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplService;

/** The designer's dialogs, data sources, languages, help links and library templates. */
class PrintDesignerDialogsTest {
	/**
	 * Id of the tpl_a template saved before each test.
	 */
	private String id;

	@BeforeEach
	void setUp() {
		TplFixture.reset();
		id = TplFixture.saveTpl("tpl_a", "", "");
	}

	static FormShowParameter shown(HostView v) {
		// Dialogs are appended as they open, so the last entry is the dialog just triggered.
		return v.shownForms().get(v.shownForms().size() - 1);
	}

	static void save(HostView v, Map<String, Object> content) {
		v.postDesignerContent("printdesigner", content);
		v.click("save");
		// Each save must end with the success message; any other message fails the calling test
		// here.
		assertEquals("保存成功。", v.messages().get(v.messages().size() - 1));
	}

	static String data(String tplId) {
		return one("select fdata from t_svc_printmeta where fid=?", tplId);
	}

	static String library(String tplType) {
		LibraryDesignMetadata lib = new LibraryDesignMetadata();
		// Library templates take ids from, and are saved to, their own table. tplType "0" makes an
		// editable one and "1" a system preset that refuses changes.
		lib.setId(DB.genStringId(LibraryTplService.LIBRARY_TABLE));
		lib.setNumber("lib_1");
		lib.setTplType(tplType);
		lib.setlName(new LocaleString("库模板"));
		lib.setData("{\"id\":\"" + lib.getId() + "\",\"key\":\"lib_1\",\"oriLang\":\"zh_CN\",\"paper\":{\"id\":\"lp\",\"key\":\"lib_1\",\"name\":{\"zh_CN\":\"库模板\"},"
				+ "\"height\":297,\"marginTop\":10,\"marginBottom\":10},\"pages\":[[{\"type\":\"Text\",\"id\":\"lt1\",\"key\":\"lt1\","
				+ "\"parentId\":\"lp\",\"y\":30,\"height\":10,\"text\":{\"zh_CN\":\"库文本\"}}]]}");
		new LibraryTplService().save(lib);
		return lib.getId();
	}

	/**
	 * Plugin and workflow dialog results are kept by the view and reach fdata only with the next
	 * save. On reopening, they come back as the dialogs' initial values; with no plugins set, the
	 * dialog starts from an empty list.
	 */
	@Test
	void pluginsAndWorkflowSettingsAreKeptWithNextSave() {
		HostView v = open(id);
		v.click("plugin");
		assertEquals("ide_plugins", shown(v).getFormId());
		assertEquals(List.of(), shown(v).getCustomParam("value"));
		v.closeChild("ide_plugins", Map.of("value", List.of(Map.of("ClassName", "demo.PrintPlugin", "Enabled", true))));
		v.click("wfsetting");
		assertEquals("bos_wf_prtparam", shown(v).getFormId());
		v.closeChild("bos_wf_prtparam", Map.of("printOnApprove", "1"));
		save(v, content(v));
		assertTrue(data(id).contains("demo.PrintPlugin") && data(id).contains("printOnApprove"), data(id));

		HostView again = open(id);
		again.click("plugin");
		assertEquals("demo.PrintPlugin", ((List<Map<?, ?>>) shown(again).getCustomParam("value")).get(0).get("ClassName"));
		again.click("wfsetting");
		assertEquals("1", shown(again).getCustomParam("printOnApprove"));
	}

	/**
	 * The guide dialog receives the template's form, entity, id, number, name and biz type "0".
	 * Choosing libId puts the library's text on the page, while the paper keeps the number tpl_a
	 * and its name; the save then records libId in fstplid.
	 */
	@Test
	void libraryTemplateReplacesLayoutUnderCurrentNumberAndIsRecorded() {
		String libId = library("0");
		HostView v = open(id);
		v.click("template");
		FormShowParameter guide = shown(v);
		assertEquals("bos_newtpl_guide", guide.getFormId());
		assertEquals("demo_bill", guide.getCustomParam("formId"));
		assertEquals("md_demo_bill", guide.getCustomParam("entityId"));
		assertEquals(id, guide.getCustomParam("tplId"));
		assertEquals("tpl_a", guide.getCustomParam("tplKey"));
		assertEquals("tpl_a名", ((Map<?, ?>) guide.getCustomParam("tplName")).get("zh_CN"));
		assertEquals("0", guide.getCustomParam("bizType"));

		v.closeChild("bos_newtpl_guide", Map.of("stplId", libId));
		Map<String, Object> meta = (Map<String, Object>) call(v, "updateMeta")[2];
		assertEquals("tpl_a", paper(meta).get("key"));
		assertEquals("tpl_a名", paper(meta).get("name"));
		assertEquals("库文本", page(meta).get(0).get("text"));

		Map<String, Object> content = content(v);
		content.put("paper", meta.get("paper"));
		content.put("pages", meta.get("pages"));
		save(v, content);
		assertEquals(libId, one("select fstplid from t_svc_printmeta where fid=?", id));
		assertTrue(data(id).contains("库文本"));
	}

	/**
	 * demo_ref, chosen with an alias, appears under DsType.Ref by that alias and is saved with its
	 * entity. A template whose refDs names old_ref opens with a message citing its alias, and
	 * still lists the bill itself as the first data source.
	 */
	@Test
	void relatedDataSourceAddedUnderAliasAndMissingOneReported() {
		HostView v = open(id);
		v.customEvent("openRefDsModal", "");
		assertEquals("ide_refqueryentity", shown(v).getFormId());
		assertEquals("md_demo_bill", shown(v).getCustomParam("mainentityId"));
		v.closeChild("ide_refqueryentity", List.of(Map.of("value", "[{\"number\":\"demo_ref\",\"alias\":{\"zh_CN\":\"往来客户\"}}]")));
		Map<?, ?> ds = (Map<?, ?>) call(v, "updateDs")[2];
		assertEquals("往来客户", ((List<Map<?, ?>>) ds.get(DsType.Ref)).get(0).get("Name"));
		save(v, content(v));
		assertTrue(data(id).contains("往来客户") && data(id).contains("md_demo_ref"), data(id));

		DesignMetadata gone = new DesignMetadata();
		gone.setNumber("tpl_gone");
		gone.setFormId("demo_bill");
		gone.setEntityId("md_demo_bill");
		gone.setlName(new LocaleString("旧模板"));
		gone.setData("{\"key\":\"tpl_gone\",\"entityId\":\"md_demo_bill\",\"formId\":\"demo_bill\",\"refDs\":\"[{\\\"number\\\":\\\"old_ref\\\","
				+ "\\\"entityId\\\":\\\"md_old_ref\\\",\\\"alias\\\":{\\\"zh_CN\\\":\\\"旧客户\\\"}}]\",\"paper\":{\"id\":\"p1\"},\"pages\":[[]]}");
		new PrintTplService().save(gone);
		HostView opened = open(gone.getId());
		assertEquals(List.of("关联数据源“旧客户”不存在。"), opened.messages());
		List<Map<?, ?>> loaded = (List<Map<?, ?>>) ((Map<?, ?>) call(opened, "open")[2]).get("Datasource");
		assertEquals("demo_bill", loaded.get(0).get("Key"));
	}

	/**
	 * The dialog is offered the bill, a system entry and demo_ref. A returned definition becomes a
	 * custom source with its fields as Items, and is passed back as data on reopening. Returning
	 * an empty list clears it, so reopening passes no data.
	 */
	@Test
	void customDataSourcesBuiltAndCleared() {
		HostView v = open(id);
		v.customEvent("openCustomDsModal", "");
		assertEquals("bos_custom_ds", shown(v).getFormId());
		assertEquals(List.of("demo_bill", "$DsKey=[System]", "demo_ref"), shown(v).getCustomParam("dsList"));
		List<Map<String, Object>> defs = List.of(Map.of("key", "cds1", "name", "自定义",
				"fielditems", List.of(Map.of("fieldkey", "f1", "fieldname", "字段1", "fieldtype", "Text"))));
		v.closeChild("bos_custom_ds", defs);
		Map<?, ?> custom = ((List<Map<?, ?>>) ((Map<?, ?>) call(v, "updateDs")[2]).get(DsType.Custom)).get(0);
		assertEquals("cds1", custom.get("Key"));
		assertEquals("f1", ((List<Map<?, ?>>) custom.get("Items")).get(0).get("Key"));
		v.customEvent("openCustomDsModal", "");
		assertTrue(String.valueOf(shown(v).getCustomParam("data")).contains("cds1"));

		v.closeChild("bos_custom_ds", List.of());
		assertEquals(List.of(), ((Map<?, ?>) call(v, "updateDs")[2]).get(DsType.Custom));
		v.customEvent("openCustomDsModal", "");
		assertNull(shown(v).getCustomParam("data"));
	}

	@Test
	void sortAndFilterSettingsDialogs() {
		HostView v = open(id);
		String args = "{\"dataSource\":\"%s\",\"id\":\"grid1\",\"sortSettings\":[],\"dsList\":[{\"bindField\":\"subentryentity.batchno\"}]}";
		v.customEvent("prtGridSortFields", String.format(args, "demo_bill.entryentity"));
		FormShowParameter sort = shown(v);
		assertEquals("ide_sortfieldsetting", sort.getFormId());
		assertEquals("grid1", sort.getCustomParam("dataGridId"));
		List<Map<?, ?>> fields = (List<Map<?, ?>>) sort.getCustomParam("sortFields");
		assertEquals(List.of("remark", "qty", "price", "subentryentity.batchno"), fields.stream().map(f -> f.get("Key")).toList());
		v.customEvent("prtGridSortFields", String.format(args, "demo_ref"));
		assertEquals(3, ((List<?>) shown(v).getCustomParam("sortFields")).size());
		v.customEvent("prtGridSortFields", String.format(args, "demo_bill"));
		assertEquals(List.of(), shown(v).getCustomParam("sortFields"));
		v.closeChild("ide_sortfieldsetting", List.of(Map.of("Key", "qty")));
		assertEquals(List.of(Map.of("Key", "qty")), call(v, "updateSortFields")[2]);

		v.customEvent("prtGridFilterSetting", "{\"dataSource\":\"demo_bill.entryentity\",\"id\":\"grid1\","
				+ "\"filterSettingValue\":\"{\\\"name\\\":\\\"正数\\\",\\\"condition\\\":\\\"qty>0\\\"}\"}");
		FormShowParameter filter = shown(v);
		assertEquals("bos_printfilterediter", filter.getFormId());
		assertEquals(Map.of("formid", "demo_bill", "filterEntityNumber", "entryentity", "name", "正数", "condition", "qty>0",
				"dataGridId", "grid1"), filter.getCustomParams());
		v.closeChild("bos_printfilterediter", "qty>1");
		assertEquals("qty>1", call(v, "updateFilterSetting")[2]);
	}

	@Test
	void helpLinksAddEnglishForOtherLanguages() {
		HostView v = open(id);
		v.click("helper");
		v.customEvent("clickTipsLink", "tableTail");
		System.setProperty("kd.lang", "en_US");
		v.customEvent("clickTipsLink", "tableTail");
		v.customEvent("clickTipsLink", "mergePrint");
		v.customEvent("clickTipsLink", "unknownTopic");
		String base = "https://help.example.com/print/designer/";
		assertEquals(List.of(base + "index.html", base + "topic.html?id=tableTail", base + "topic.html?id=tableTail&lang=en-US",
				base + "merge-print.html?lang=en-US"), v.openedUrls());
	}

	@Test
	void languageSwitchSavesThenShowsTranslationOrStaysOnFailure() {
		HostView v = open(id);
		Map<String, Object> content = content(v);
		page(content).get(0).put("text", "单据号");
		// Wrapped in a HashMap because Map.of is immutable and postData is replaced below for the
		// failing case.
		Map<String, Object> post = new HashMap<>(Map.of("language", "en_US", "postData", List.of(Map.of("printdesigner", content))));
		v.customEvent("changePLang", SerializeUtils.toJsonString(post));
		assertEquals(List.of("保存成功。"), v.messages());
		assertEquals("No.", page((Map<String, Object>) call(v, "updateMeta")[2]).get(0).get("text"));
		assertEquals("tpl_a EN", ((Label) v.getControl("templatename")).getText());
		assertTrue(data(id).contains("单据号"));

		v.customEvent("changePLang", "{\"language\":\"ja_JP\"}");
		assertEquals("tpl_a名", ((Label) v.getControl("templatename")).getText());

		Map<String, Object> bad = content(v);
		paper(bad).put("name", "");
		post.put("postData", List.of(Map.of("printdesigner", bad)));
		v.customEvent("changePLang", SerializeUtils.toJsonString(post));
		assertEquals("模板名称不允许为空，请检查。", v.messages().get(v.messages().size() - 1));
		assertEquals("ja_JP", paper((Map<String, Object>) call(v, "updateMeta")[2]).get("language"));
	}

	@Test
	void bilingualViewLaysSecondLanguageOverFirst() {
		HostView v = open(id);
		Map<String, Object> post = Map.of("multiLangs", "zh_CN,en_US", "postData", List.of(Map.of("printdesigner", content(v))));
		v.customEvent("selectMultiLangs", SerializeUtils.toJsonString(post));
		int n = v.clientCalls().size();
		assertEquals("stashMeta", v.clientCalls().get(n - 2)[1]);
		Map<String, Object> meta = (Map<String, Object>) v.clientCalls().get(n - 1)[2];
		assertEquals("No.", page(meta).get(0).get("text"));
		assertEquals("zh_CN,en_US", paper(meta).get("multiLangs"));
	}

	@Test
	void finishedGuidesAreNotShownAgain() {
		HostView v = open(id);
		v.customEvent("prtUserGuide", "");
		v.customEvent("prtGridUserGride", "");
		Map<?, ?> open = (Map<?, ?>) call(open(id), "open")[2];
		assertEquals(false, open.get("IsFirstVisit"));
		assertEquals(false, open.get("IsFirstUseGrid"));
	}

	@Test
	void libraryTemplateDesignedInItsOwnTable() {
		String libId = library("0");
		HostView v = HostView.open("ide_printdesigner", new HashMap<>(Map.of("id", libId, "tplType", "PrintTplMetadata")));
		for (String key : List.of("plugin", "template", "wfsetting")) {
			assertEquals(Boolean.FALSE, v.isVisible(key));
		}
		assertEquals(List.of(), ((Map<?, ?>) call(v, "open")[2]).get("Datasource"));
		Map<String, Object> content = content(v);
		page(content).get(0).put("text", "新库文本");
		save(v, content);
		assertTrue(one("select fdata from t_svc_printlibrary where fid=?", libId).contains("新库文本"));
		assertTrue(one("select fdata from t_svc_printlibrary_l where fid=? and flocaleid='zh_CN'", libId).contains("新库文本"));
		assertEquals("tpl_a名", one("select fname from t_svc_printmeta where fid=?", id));

		String preset = library("1");
		HostView presetView = HostView.open("ide_printdesigner", new HashMap<>(Map.of("id", preset, "tplType", "PrintTplMetadata")));
		assertEquals(List.of("系统预置模板不支持修改。"), presetView.messages());
		presetView.postDesignerContent("printdesigner", content(presetView));
		presetView.click("save");
		assertEquals("系统预置模板不支持修改。", presetView.messages().get(1));
	}
}
