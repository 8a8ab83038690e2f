/*
 * Checks how PrintTplService.loadDataSource turns business metadata from
 * src/test/resources/metadata into the designer's data source tree for the bill md_demo_bill and
 * one reference entity. The result is a list with the main source, a system source and the
 * reference source, and the OpResult passed in reports whether a workflow exists.
 */
package kd.bos.print.business.designer.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.print.business.designer.OpResult;
import kd.bos.print.business.metedata.service.PrintTplService;

class DataSourceBuildTest {

	@BeforeEach
	void setUp() {
		Host.reset();
		// Set after the host reset so the metadata is read from the test resources.
		System.setProperty("kd.metadataDir", "src/test/resources/metadata");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(Map<String, Object> node, String key) {
		// Finds the child whose Key matches in the node's Items; get() throws
		// NoSuchElementException when it is absent, so a missing key fails the test.
		return ((List<Map<String, Object>>) node.get("Items")).stream().filter(i -> key.equals(i.get("Key"))).findFirst().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	void designerDataSourceFromBusinessMetadata() {
		List<Map<String, Object>> refs = List.of(Map.of("entityId", "md_demo_ref", "alias", Map.of("zh_CN", "客户资料")));
		OpResult result = new OpResult();
		// The third argument is null as given; result is filled as a side effect.
		List<Map<String, Object>> ds = new PrintTplService().loadDataSource("md_demo_bill", (List) refs, null, result);

		// 主数据源：基础资料带名称、编码及其余属性，单据体及子单据体是表格数据源，小数按表单设置忽略尾数0
		Map<String, Object> main = ds.get(0);
		assertEquals("demo_bill", main.get("Key"));
		assertEquals("Main", main.get("DsType"));
		Map<String, Object> customer = item(main, "customer");
		assertEquals(Boolean.TRUE, item(customer, "name").get("NameProp"));
		assertEquals("客户名称", item(customer, "name").get("Name"));
		assertEquals(Boolean.TRUE, item(customer, "number").get("NumberProp"));
		assertEquals("客户.信用额度", item(customer, "creditlimit").get("ViewName"));
		assertEquals(Boolean.TRUE, item(main, "amount").get("IgnoreTailZero"));
		Map<String, Object> entry = item(main, "entryentity");
		assertEquals("Entry", entry.get("DsType"));
		assertEquals(Boolean.TRUE, entry.get("IsDataGridDs"));
		assertEquals(Boolean.TRUE, item(entry, "price").get("IgnoreTailZero"));
		assertEquals(Boolean.FALSE, item(entry, "qty").get("IgnoreTailZero"));
		Map<String, Object> sub = item(entry, "subentryentity");
		assertEquals("Subentry", sub.get("DsType"));
		assertEquals(Boolean.TRUE, sub.get("IsDataGridDs"));
		// The second entry is the system data source, between the main source and the reference
		// source.
		assertEquals("$DsKey=[System]", ds.get(1).get("Key"));
		assertTrue(result.isContainWf());

		// 关联数据源是表格数据源
		Map<String, Object> ref = ds.get(2);
		assertEquals("Ref", ref.get("DsType"));
		assertEquals(Boolean.TRUE, ref.get("IsDataGridDs"));
		assertEquals(Boolean.TRUE, item(ref, "creditlimit").get("IgnoreTailZero"));
		// Exactly three entries: main, system and the one reference passed in refs.
		assertEquals(3, ds.size());
	}
}
