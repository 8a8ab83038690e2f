/*
 * Tests the copy template form, opened with the oriTplId parameter. On open it fills the source
 * template, business entity, a proposed number and the fixed language from the stored template. OK
 * checks the number, organisation and permission, stores the copy with its locale, management and
 * log rows, and closes returning the new id. Cancel closes with no data. setUp stores the source
 * template "src", whose second fixture argument reappears as its fixed language en_US.
 */
package kd.bos.print.business.designer.plugin;

import static kd.bos.print.business.TplFixture.count;
import static kd.bos.print.business.TplFixture.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.HostView;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.TplFixture;
import kd.bos.svc.util.TreeNodeFilter;
import kd.bos.servicehelper.log.LogServiceHelper;

public class CopyPrintTplPluginTest {
	private String srcId;

	@BeforeEach
	void setUp() {
		TplFixture.reset();
		srcId = TplFixture.saveTpl("src", "en_US", "");
	}

	private static HostView openCopy(String oriTplId) {
		return HostView.open("bos_copyprinttpl", Map.of("oriTplId", oriTplId));
	}

	private static Object value(HostView v, String key) {
		return v.getModel().getValue(key);
	}

	@Test
	void openFillsTheCopyFromTheSource() {
		HostView v = openCopy(srcId);
		assertEquals("src", ((DynamicObject) value(v, "oritpl")).getString("number"));
		assertEquals("demo_bill", ((DynamicObject) value(v, "bizentity")).getString("id"));
		assertEquals("src_copy", value(v, "number"));
		assertEquals("en_US", value(v, "fixedlang"));
		List<ComboItem> items = ((ComboEdit) v.getControl("fixedlang")).getComboItems();
		// The language list starts with an empty choice, followed by zh_CN and en_US in that
		// order.
		assertEquals(List.of("", "zh_CN", "en_US"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));

		// the maker's own environment keeps the prefix, elsewhere it is removed
		TplFixture.saveTpl("kdprint_k", "", "");
		// Without kd.print.makerIsv the proposed number drops the "kdprint_" prefix, so
		// "kdprint_k" becomes "k_copy".
		String kId = one("select fid from t_svc_printmeta where fnumber=?", "kdprint_k");
		assertEquals("k_copy", value(openCopy(kId), "number"));
		// With the maker's isv set, the prefix is kept or added: "src" becomes "kdprint_src_copy",
		// and a typed "abc" becomes "kdprint_abc".
		System.setProperty("kd.print.makerIsv", "isv_dev");
		assertEquals("kdprint_src_copy", value(openCopy(srcId), "number"));
		v = openCopy(kId);
		assertEquals("kdprint_k_copy", value(v, "number"));
		v.setValue("number", "abc");
		assertEquals("kdprint_abc", value(v, "number"));

		// For an id with no stored template, only oritpl is set and holds that id; the other
		// fields stay null or empty.
		v = openCopy("nope");
		assertEquals("nope", ((DynamicObject) value(v, "oritpl")).getString("id"));
		assertNull(value(v, "bizentity"));
		assertTrue(value(v, "number") == null || "".equals(value(v, "number")));
		assertTrue(value(v, "fixedlang") == null || "".equals(value(v, "fixedlang")));
	}

	@Test
	void okStoresTheCopyReturnsItAndItOpensInTheDesigner() {
		HostView designer = HostView.open("ide_printdesigner", Map.of("id", srcId));
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_copyprinttpl");
		p.setCustomParam("oriTplId", srcId);
		// The designer is the parent view, and the copy is still logged under the designer's form
		// id.
		HostView v = HostView.open(p, designer);
		v.setValue("name", new LocaleString("zh_CN", "副本"));
		v.setValue("fixedlang", "zh_CN");
		v.click("btnok");

		// The messages are passed as the failure text so a refusal shows why the form stayed open.
		assertTrue(v.isClosed(), v.messages().toString());
		String id = (String) ((Map<?, ?>) v.returnedData()).get("id");
		assertNotEquals(srcId, id);
		assertEquals("src_copy", one("select fnumber from t_svc_printmeta where fid=?", id));
		assertEquals("副本", one("select fname from t_svc_printmeta_l where fid=? and flocaleid='zh_CN'", id));
		assertEquals(2, count("t_svc_printmeta_l where fid=?", id));
		// The regex pulls the value of "t1.text" out of the en_US locale data, showing that the
		// copy keeps the source's English text.
		assertEquals("No.", one("select fdata from t_svc_printmeta_l where fid=? and flocaleid='en_US'", id).replaceAll(".*\"t1.text\":\"([^\"]*)\".*", "$1"));
		assertEquals(1, count("t_bas_printtplinfo where fprinttplid=? and fnumber='src_copy'", id));
		assertEquals(1, LogServiceHelper.entries().stream().filter(e -> "ide_printdesigner".equals(e.get("formId")) && "copy".equals(e.get("opKey")) && String.valueOf(e.get("desc")).contains("src_copy")).count());

		PrintMetadata copy = MetadataUtil.getMetadata(id);
		PrintMetadata src = MetadataUtil.getMetadata(srcId);
		assertEquals("zh_CN", copy.getFixedLang());
		assertEquals(src.getRefDs(), copy.getRefDs());
		assertEquals(src.getPages().get(0).size(), copy.getPages().get(0).size());
		assertEquals("副本", copy.getName().get("zh_CN"));
		// Only the zh_CN name was entered, so the copy's name has no en_US value.
		assertNull(copy.getName().get("en_US"));

		HostView opened = HostView.open("ide_printdesigner", Map.of("id", id));
		assertEquals(List.of(), opened.messages());
		assertEquals("副本", ((Label) opened.getControl("templatename")).getText());
	}

	@Test
	void anotherBusinessFormGivesTheCopyItsEntity() {
		HostView v = openCopy(srcId);
		// Choosing demo_ref as business form gives the copy that form's entity id and form id.
		v.setValue("bizentity", "demo_ref");
		v.setValue("number", "other");
		v.click("btnok");
		Map<?, ?> data = (Map<?, ?>) v.returnedData();
		assertEquals("md_demo_ref", data.get("entityId"));
		assertEquals("demo_ref", one("select fformid from t_svc_printmeta where fid=?", data.get("id")));
	}

	@Test
	void refusalsKeepTheFormOpen() {
		HostView v = openCopy(srcId);
		String[][] cases = {{"a-b", "模板编码只能由字母、数字和下划线组成。"}, {"kdprint_a", "模板编码不能以“kdprint_”开头。"},
				{"src", "模板编码已存在，请重新输入。"}};
		// Each bad number is tried on the same open form, and the newest message is checked each
		// time.
		for (String[] c : cases) {
			v.setValue("number", c[0]);
			v.click("btnok");
			assertEquals(c[1], v.messages().get(v.messages().size() - 1));
		}
		v.setValue("number", "fresh");
		// With org 100 and no grant, OK is refused with a message starting "无“" and the form stays
		// open.
		v.setValue("createOrg", 100L);
		v.click("btnok");
		assertTrue(v.messages().get(v.messages().size() - 1).startsWith("无“"));
		assertFalse(v.isClosed());
		// Only the source template row exists, so none of the refused clicks stored anything.
		assertEquals(1, count("t_svc_printmeta"));

		// The grant value is passed as given; after it the same click stores the copy and closes
		// the form.
		System.setProperty("kd.perm", "bos_manageprinttpl/47156aff000000ac@100");
		v.click("btnok");
		assertTrue(v.isClosed());
	}

	@Test
	void cancelClosesAndPickersGetTheAdminFilter() {
		HostView v = openCopy(srcId);
		// Both pickers receive the ADMIN_FILTER parameter set to TRUE.
		assertEquals(Boolean.TRUE, v.f7Select("oritpl").getCustomParam(TreeNodeFilter.ADMIN_FILTER));
		assertEquals(Boolean.TRUE, v.f7Select("bizentity").getCustomParam(TreeNodeFilter.ADMIN_FILTER));
		v.click("btncancel");
		assertTrue(v.isClosed());
		assertNull(v.returnedData());
	}
}
