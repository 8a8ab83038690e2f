/*
 * Checks MetaTransformer, which converts an old-format PrintMetadata parsed from JSON fixtures
 * into the api PrintMetadata passed in. It returns a MetaUpdateResult holding a compatibility
 * value, a conversion rate and fix tips grouped under "error" and "manual". Before each test,
 * setUp resets the host and points kd.metadataDir at the test metadata. The first argument of
 * transform is a new template id; the rich test shows that resource rows bound to the old id move
 * to it, while the converted template keeps the old id.
 */
package kd.bos.print.business.metedata.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.bean.MetaUpdateResult;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;

class MetaTransformerTest {

	@BeforeEach
	void setUp() {
		Host.reset();
		System.setProperty("kd.metadataDir", "src/test/resources/metadata");
	}

	/**
	 * Reads src/test/resources/oldtpl/<name>.json and parses it as old-format metadata.
	 */
	static PrintMetadata old(String name) throws Exception {
		return PrintMetadata.fromJson(Files.readString(Path.of("src/test/resources/oldtpl/" + name + ".json")));
	}

	/**
	 * Reduces tips to their names, so assertions compare names only.
	 */
	static List<String> names(List<ConversionException> list) {
		return list.stream().map(ConversionException::getName).collect(Collectors.toList());
	}

	@Test
	void upgradesRichTemplate() throws Exception {
		// Resource 1001 belongs to old1, the id in the rich fixture. After transform its
		// fprinttplid must be new1.
		DB.execute(DBRoute.basedata, "insert into t_svc_printresource(fid, filename, fprinttplid) values(?, ?, ?)",
				new Object[]{1001L, "logo.png", "old1"});
		kd.bos.print.api.metedata.PrintMetadata tpl = new kd.bos.print.api.metedata.PrintMetadata();
		MetaUpdateResult result = new MetaTransformer().transform("new1", old("rich"), tpl);

		assertEquals("old1", tpl.getId());
		assertEquals("oldtpl", tpl.getKey());
		assertEquals("md_demo_bill", tpl.getEntityId());
		assertEquals("demo_bill", tpl.getFormId());
		assertEquals("oldtpl", tpl.getPaper().getKey());
		assertEquals(1, tpl.getPages().size());
		Map<String, Control> byId = new HashMap<>();
		// Indexes the single page's controls by id; a later control with the same id would
		// overwrite an earlier one.
		tpl.getPages().get(0).forEach(c -> byId.put(c.getId(), c));
		assertEquals("col@0", byId.get("c2").getKey());
		assertEquals("Entry", byId.get("d21").get("dsType"));
		assertFalse(byId.containsKey("t2"));
		assertTrue(byId.values().stream().anyMatch(c -> "datacell_1".equals(c.getKey()) && "r2".equals(c.getParentId())));
		assertEquals("合计行", byId.get("r3").getName().getLocaleValue());
		Control inner = byId.get("lg2");
		assertEquals("ap", inner.getParentId());
		// get returns Object, so these comparisons only pass when the stored values are boxed
		// Floats; a Double or Integer 152 would fail.
		assertEquals(152f, inner.get("x"));
		assertEquals(61f, inner.get("y"));
		assertEquals(List.of("sg1"), byId.get("g1").get("subGridId"));
		assertEquals("[]", tpl.getRefDs());
		assertTrue(tpl.getCustomDs().contains("\"key\":\"cust\""));
		assertEquals("new1", DB.query(DBRoute.basedata, "select fprinttplid from t_svc_printresource where fid = ?",
				new Object[]{1001L}, rs -> rs.next() ? rs.getString(1) : null));

		assertEquals("old1", result.getTplId());
		assertEquals("oldtpl", result.getTplCode());
		assertEquals("旧模板", result.getTplName().getLocaleValue());
		// Compatibility is shown with two decimals. The rate 29/30 is 0.9667, which rounds to
		// 0.97.
		assertEquals("0.84", result.getCompatibility().toPlainString());
		MetaUpdatReport report = result.getMetaUpdatReport();
		assertTrue(report.getConversionRate().endsWith("29/30=0.97"));
		assertTrue(names(report.getFixTips().get("error")).containsAll(
				List.of("存在插件", "子数据表单转换异常", "网格嵌套", "关联数据源不支持与主数据源相同")));
		// The plugin tip must appear exactly once in the error list.
		assertEquals(1, names(report.getFixTips().get("error")).stream().filter("存在插件"::equals).count());
		assertEquals(List.of("金额控件"), names(report.getFixTips().get("manual")));
	}

	@Test
	void plainTemplateIsFullyCompatible() throws Exception {
		MetaUpdateResult result = new MetaTransformer().transform("new2", old("plain"),
				new kd.bos.print.api.metedata.PrintMetadata());
		// One control converted out of one gives 1/1=1.00, and compatibility is 1.00.
		assertEquals("1.00", result.getCompatibility().toPlainString());
		assertTrue(result.getMetaUpdatReport().getConversionRate().endsWith("1/1=1.00"));
	}

	@Test
	void keepsCustomSourceWithoutQueryFields() throws Exception {
		String custom = ",\"customDataSource\":{\"dsentry\":[{\"dsdata\":{\"name\":\"无字段\",\"number\":\"nofields\"}},"
				+ "{\"dsdata\":{\"name\":\"自定义\",\"number\":\"cust\",\"queryfieldentry\":[{\"datatype\":\"date\",\"fieldname\":\"d1\"}]}}]}}";
		// The replace only takes effect if plain.json contains exactly "name":"简单模板"}. Otherwise
		// the string is unchanged and no custom source is added.
		PrintMetadata source = PrintMetadata.fromJson(Files.readString(Path.of("src/test/resources/oldtpl/plain.json"))
				.replace("\"name\":\"简单模板\"}", "\"name\":\"简单模板\"" + custom));
		kd.bos.print.api.metedata.PrintMetadata tpl = new kd.bos.print.api.metedata.PrintMetadata();
		new MetaTransformer().transform("new4", source, tpl);
		// The source without queryfieldentry is kept with an empty fielditems list, and the date
		// field d1 becomes a fieldkey.
		assertTrue(tpl.getCustomDs().contains("\"key\":\"nofields\",\"fielditems\":[]"));
		assertTrue(tpl.getCustomDs().contains("\"fieldkey\":\"d1\""));
	}

	@Test
	void keepsOtherRelatedSourceAndReportsImageInDataCell() throws Exception {
		kd.bos.print.api.metedata.PrintMetadata tpl = new kd.bos.print.api.metedata.PrintMetadata();
		// Four of five controls convert (4/5=0.80). The image control i is dropped and reported as
		// a manual tip, and the table's dsType becomes Ref.
		MetaUpdateResult result = new MetaTransformer().transform("new3", old("ref"), tpl);
		assertTrue(tpl.getRefDs().contains("demo_ref"));
		Map<String, Control> byId = new HashMap<>();
		tpl.getPages().get(0).forEach(c -> byId.put(c.getId(), c));
		assertEquals("Ref", byId.get("t").get("dsType"));
		assertFalse(byId.containsKey("i"));
		assertEquals(List.of("单元格内控件"), names(result.getMetaUpdatReport().getFixTips().get("manual")));
		assertTrue(result.getMetaUpdatReport().getConversionRate().endsWith("4/5=0.80"));
	}

	@Test
	void convertedTemplateSavesAndOpensInDesigner() throws Exception {
		PrintMetadata old = old("rich");
		kd.bos.print.api.metedata.PrintMetadata tpl = new kd.bos.print.api.metedata.PrintMetadata();
		// Passing the old id as the new id keeps the template and its resources under old1, which
		// is the id the designer opens.
		new MetaTransformer().transform(old.getId(), old, tpl);
		DesignMetadata meta = new DesignMetadata();
		meta.setId(tpl.getId());
		meta.setNumber(tpl.getKey());
		meta.setlName(new LocaleString(tpl.getName().getLocaleValue()));
		meta.setData(tpl.toString());
		meta.setFormId(tpl.getFormId());
		meta.setEntityId(tpl.getEntityId());
		new PrintTplService().save(meta);

		HostView view = HostView.open("ide_printdesigner", Map.of("id", "old1"));
		// Takes the first client call whose second element is "open". Its third element is a map
		// holding the Metadata and Datasource the designer receives.
		Object[] open = view.clientCalls().stream().filter(c -> "open".equals(c[1])).findFirst().get();
		Map<?, ?> data = (Map<?, ?>) open[2];
		List<?> pages = (List<?>) ((Map<?, ?>) data.get("Metadata")).get("pages");
		assertEquals(30, ((List<?>) pages.get(0)).size());
		assertTrue(data.get("Datasource").toString().contains("cust"));
		assertEquals(List.of(), view.messages());
	}
}
