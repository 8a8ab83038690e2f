/*
 * Tests PrintConditionHelpUtils against rows written directly into the condition and template
 * tables. validateCondition returns a Tuple whose item1 says whether it succeeded; item2 holds
 * either the parsed items or a map with status -1 and a message. checkCondition reports deleted
 * and disabled templates and returns the ids still usable, and checkTemplatePerm filters ids by
 * permission. Host.reset before each test gives an empty store.
 */
package kd.bos.print.business.scheme.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;

class PrintConditionHelpUtilsTest {

	@BeforeEach
	void setUp() {
		Host.reset();
	}

	/**
	 * Builds one condition item whose id is c_<tplId>; the remaining filter fields are false or
	 * empty.
	 */
	private static String item(String tplId, boolean enable) {
		return "{\"billProjectId\":\"p1\",\"enable\":" + enable + ",\"filtertemplateid\":\"" + tplId
				+ "\",\"id\":\"c_" + tplId + "\",\"temcpyfilterison\":false,\"tempprintfilterformula\":\"\",\"filterxdkey\":\"\"}";
	}

	/**
	 * Each call adds a row with a fresh id, so saving twice for one bill stores two rows.
	 */
	private static void saveCondition(String bill, String condition) {
		DB.execute(DBRoute.basedata, "insert into t_svc_printcondition (fid, fbillformid, fcondition, fprintsteptask, fistrueescape) values (?, ?, ?, '1', '0')",
				new Object[]{DB.genLongId("t_svc_printcondition"), bill, condition});
	}

	/**
	 * Creates a meta row whose fid and number are both tplId, an info row linking it to demo_bill,
	 * and a zh_CN name row. Disabled templates are reported by this name, and deleted ones by
	 * their id.
	 */
	private static void addTemplate(String tplId, String name, String enable) {
		long fid = DB.genLongId("t_bas_printtplinfo");
		DB.execute(DBRoute.basedata, "insert into t_svc_printmeta (fid, fnumber) values (?, ?)", new Object[]{tplId, tplId});
		DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fenable, fnumber) values (?, ?, 'demo_bill', ?, ?)",
				new Object[]{fid, tplId, enable, tplId});
		DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)",
				new Object[]{fid, name});
	}

	/**
	 * Asserts the failure shape (item1 false, status -1) and returns the message for comparison.
	 */
	private static String failure(String bill) {
		Tuple<Boolean, Object> result = PrintConditionHelpUtils.validateCondition(bill);
		assertFalse(result.item1);
		assertEquals(-1, ((Map) result.item2).get("status"));
		return (String) ((Map) result.item2).get("message");
	}

	@Test
	@SuppressWarnings("unchecked")
	void validateCondition() {
		// Covers the failure cases in order: no row at all, an empty list, then a list where every
		// item is disabled.
		assertEquals("未设置打印条件。", failure("demo_bill"));
		saveCondition("bill_empty", "[]");
		assertEquals("当前设置打印条件为空。", failure("bill_empty"));
		saveCondition("bill_off", "[" + item("t1", false) + "]");
		assertEquals("当前设置打印条件都未启用。", failure("bill_off"));

		// On success all items come back, disabled ones included, so the size is 2 and only the
		// second is enabled.
		saveCondition("demo_bill", "[" + item("t1", false) + "," + item("t2", true) + "]");
		Tuple<Boolean, Object> result = PrintConditionHelpUtils.validateCondition("demo_bill");
		assertTrue(result.item1);
		List<ComplexSettingItem> items = (List<ComplexSettingItem>) result.item2;
		assertEquals(2, items.size());
		assertTrue(items.get(1).isEnable());
		assertEquals("t2", items.get(1).getFiltertemplateid());
	}

	@Test
	void checkConditionNamesDeletedAndDisabledTemplates() {
		addTemplate("tpl_on", "启用模板", "1");
		addTemplate("tpl_off", "停用模板", "0");
		List<ComplexSettingItem> items = SerializationUtils.fromJsonStringToList(
				"[" + item("tpl_gone", true) + "," + item("tpl_off", true) + "," + item("tpl_on", true) + "]", ComplexSettingItem.class);

		// tpl_gone has no rows, tpl_off is disabled and tpl_on is usable. The message names
		// problems in input order, separated by "，", followed by one closing instruction, and only
		// tpl_on is returned.
		Tuple<StringBuilder, List<String>> result = PrintConditionHelpUtils.checkCondition(items);
		assertEquals("模板\"tpl_gone\"已被删除，模板\"停用模板\"已被禁用，请重新选择模板", result.item1.toString());
		assertEquals(List.of("tpl_on"), result.item2);

		// two conditions on the same existing template
		items = SerializationUtils.fromJsonStringToList("[" + item("tpl_on", true) + "," + item("tpl_on", true) + "]", ComplexSettingItem.class);
		// A template listed twice is not a problem, so the message is empty.
		assertEquals("", PrintConditionHelpUtils.checkCondition(items).item1.toString());
	}

	@Test
	void checkTemplatePermKeepsPermittedIdsInOrder() {
		addTemplate("t1", "模板1", "1");
		addTemplate("t2", "模板2", "1");
		addTemplate("t3", "模板3", "1");
		// Grants t1 and t3 on demo_bill, leaving t2 unpermitted.
		System.setProperty("kd.perm", "demo_bill/t1,demo_bill/t3");
		// 模板服务未部署（类加载不到）时无模板可用。须先于正常调用：加载到的类会被 TypesContainer 记住
		String service = "kd.bos.template.orgctrl.service.PrintTemplateServiceImpl";
		ClassLoader appLoader = Thread.currentThread().getContextClassLoader();
		// The child loader throws ClassNotFoundException for that one class name only and
		// delegates everything else. The finally block restores the original loader so the second
		// call finds the service.
		Thread.currentThread().setContextClassLoader(new ClassLoader(appLoader) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (service.equals(name)) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		});
		try {
			assertEquals(List.of(), PrintConditionHelpUtils.checkTemplatePerm("demo_bill", List.of("t3", "t1")));
		} finally {
			Thread.currentThread().setContextClassLoader(appLoader);
		}

		// The permitted ids keep the input order (t3 before t1), and t2 is dropped.
		assertEquals(List.of("t3", "t1"), PrintConditionHelpUtils.checkTemplatePerm("demo_bill", List.of("t3", "t2", "t1")));
	}
}
