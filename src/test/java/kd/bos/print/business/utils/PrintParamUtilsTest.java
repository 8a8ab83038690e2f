/*
 * Tests how PrintParamUtils reads its settings. param sets or clears custom parameters, stored as
 * system properties kd.param.<key>; a null value clears the key. Tenant properties use the key
 * <tenantId>_printtpl.org.enable, with tenant t9 set in setUp. tearDown clears that tenant
 * property so a value set in one test does not leak into the next.
 */
package kd.bos.print.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;

/**
 * 打印参数：自定义参数、租户系统属性与 printurl.properties 的读取规则
 */
class PrintParamUtilsTest {
	/**
	 * The tenant id t9 set in setUp is the prefix of this key.
	 */
	private static final String TENANT_KEY = "t9_printtpl.org.enable";

	@BeforeEach
	void setUp() {
		Host.reset();
		System.setProperty("kd.tenantId", "t9");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(TENANT_KEY);
	}

	private static void param(String key, String value) {
		if (value == null) {
			System.clearProperty("kd.param." + key);
		} else {
			System.setProperty("kd.param." + key, value);
		}
	}

	@Test
	void templateOrgIsolationPrefersCustomParameterOverTenantProperty() {
		// Each step depends on the state the previous one left, so the order of the assertions
		// matters.
		assertFalse(PrintParamUtils.isTemplateOrgIsolated());
		// 租户属性忽略大小写
		System.setProperty(TENANT_KEY, "TRUE");
		assertTrue(PrintParamUtils.isTemplateOrgIsolated());
		// 自定义参数优先，只有精确的 "true" 才开启
		param("printtpl_org_enable", "TRUE");
		assertFalse(PrintParamUtils.isTemplateOrgIsolated());
		// 空白的自定义参数视为未设置
		param("printtpl_org_enable", "  ");
		assertTrue(PrintParamUtils.isTemplateOrgIsolated());
		// 其他租户的属性不起作用
		System.setProperty("kd.tenantId", "t8");
		assertFalse(PrintParamUtils.isTemplateOrgIsolated());
	}

	@Test
	void maxBillNoCreateFileNumFallsBackTo100() {
		// Falls back to 100 with no value, for -5, and for a numeric string too large for an int;
		// 250 is accepted as given.
		assertEquals(100, PrintParamUtils.getMaxBillNoCreateFileNum());
		param("MAX_BILLNO_CREATE_FILE_NUM", "250");
		assertEquals(250, PrintParamUtils.getMaxBillNoCreateFileNum());
		param("MAX_BILLNO_CREATE_FILE_NUM", "-5");
		assertEquals(100, PrintParamUtils.getMaxBillNoCreateFileNum());
		// 纯数字但超出 int 范围
		param("MAX_BILLNO_CREATE_FILE_NUM", "99999999999");
		assertEquals(100, PrintParamUtils.getMaxBillNoCreateFileNum());
	}

	@Test
	void resultPageThresholdIsClampedTo1Through5() {
		String key = "bos_PRINT_RESULT_PAGE_THRESHOLD";
		// Out-of-range integers are clamped: 0 becomes 1 and 9 becomes 5. Non-integer text such as
		// "4.5", or a value too large for an int, falls back to the default 3 instead.
		assertEquals(3, PrintParamUtils.getResultPageThreshold());
		param(key, "0");
		assertEquals(1, PrintParamUtils.getResultPageThreshold());
		param(key, "9");
		assertEquals(5, PrintParamUtils.getResultPageThreshold());
		param(key, "4");
		assertEquals(4, PrintParamUtils.getResultPageThreshold());
		param(key, "4.5");
		assertEquals(3, PrintParamUtils.getResultPageThreshold());
		param(key, "99999999999");
		assertEquals(3, PrintParamUtils.getResultPageThreshold());
	}

	@Test
	void bizTypeExtDropsCachedTemplateEntityOnlyWhenValueChanges() {
		// 先与当前（未设置）的值同步
		assertFalse(PrintParamUtils.isOpenBizTypeExt());
		// The removed-cache list keeps growing across calls, so the test counts relative to this
		// baseline.
		int removed = EntityMetadataCache.removedLocalCaches().size();

		// Changing the value to true removes the cached bos_manageprinttpl once. Asking again with
		// the same value removes nothing, and "yes" reads as false, which is a change, so it
		// removes once more.
		param("BOS_PRINT_BIZTYPE_EXT", "true");
		assertTrue(PrintParamUtils.isOpenBizTypeExt());
		List<String> after = EntityMetadataCache.removedLocalCaches();
		assertEquals(removed + 1, after.size());
		assertEquals("bos_manageprinttpl", after.get(after.size() - 1));

		assertTrue(PrintParamUtils.isOpenBizTypeExt());
		assertEquals(removed + 1, EntityMetadataCache.removedLocalCaches().size());

		param("BOS_PRINT_BIZTYPE_EXT", "yes");
		assertFalse(PrintParamUtils.isOpenBizTypeExt());
		assertEquals(removed + 2, EntityMetadataCache.removedLocalCaches().size());
	}

	@Test
	void flexPropMaxCountDefaultsTo50UnlessAnInteger() {
		// Negative integers are returned unchanged; only text that is not an integer falls back to
		// 50.
		assertEquals(50, PrintParamUtils.getFlexPropMaxCount());
		param("PrintFlexPropMaxCount", "-3");
		assertEquals(-3, PrintParamUtils.getFlexPropMaxCount());
		param("PrintFlexPropMaxCount", "many");
		assertEquals(50, PrintParamUtils.getFlexPropMaxCount());
	}

	@Test
	void printUrlPropertyReadsPrinturlProperties() {
		// These values come from printurl.properties. A missing key gives the four-character
		// string "null", not a null reference.
		assertTrue(PrintParamUtils.getPrintUrlProperty("HELP_URL").startsWith("http"));
		assertTrue(PrintParamUtils.getPrintUrlProperty("lineWrapRule").contains("?"));
		assertEquals("null", PrintParamUtils.getPrintUrlProperty("noSuchKey"));
	}
}
