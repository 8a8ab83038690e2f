/*
 * Checks PrintControlUtils.getControlModel, which returns the designer's control model as JSON.
 * The model holds font lists and a font mapping drawn from bos_prt_font records, format, language
 * and alignment editors, receipt-type variants, and a cache. Each test starts from a reset host
 * and an empty cache, and steers results through system properties. The helpers save font records
 * and locate properties by their Id under Controls, Categories and Properties.
 */
package kd.bos.print.business.control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PrintControlUtilsTest {

	@BeforeEach
	void reset() {
		Host.reset();
		// The model is cached across calls, so without this one test's fonts or settings would
		// show in the next.
		PrintControlUtils.removeCache();
	}

	static void font(long id, String name, String number, String alias, String source, String tenant, String status, int order, String rcid) {
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bos_prt_font");
		f.set("id", id);
		f.set("name", name);
		f.set("number", number);
		f.set("alias", alias);
		f.set("source", source);
		f.set("tenantid", tenant);
		f.set("billstatus", status);
		f.set("ordernum", order);
		f.set("rcid", rcid);
		SaveServiceHelper.save(new DynamicObject[]{f});
	}

	static JSONObject find(List<?> list, String id) {
		// Matches on the capitalized "Id" key and returns null when nothing matches.
		return list.stream().map(o -> (JSONObject) o).filter(o -> id.equals(o.getString("Id"))).findFirst().orElse(null);
	}

	/** The property of a control's category, null when absent. */
	static JSONObject prop(String model, String control, String category, String property) {
		JSONObject ctrl = find(JSON.parseObject(model).getJSONArray("Controls"), control);
		// A missing control or category throws NullPointerException here; only a missing property
		// gives null.
		return find(find(ctrl.getJSONArray("Categories"), category).getJSONArray("Properties"), property);
	}

	static JSONArray fontEnum(String model) {
		return prop(model, "Text", "Font", "FontName").getJSONObject("Editor").getJSONArray("Enum");
	}

	/**
	 * Seven fonts are saved, but the enum must hold only two: 宋体 as a built-in font, and DejaVu
	 * Sans shown under its alias 我的字体. Only that custom font appears in FontMapping, as name,
	 * number and resource id.
	 */
	@Test
	void normalModelListsSelectedFontsAndEditors() {
		// With three print languages configured, PrintLang lists all three with zh_CN as default,
		// and MultiLang allows two selections.
		System.setProperty("kd.printLangs", "zh_CN=简体中文;en_US=English;ja_JP=日本語");
		font(0, "宋体", "SimSun", "", "1", "other", "B", 2, null);
		font(0, "宋体", "SimSun2", "", "1", "other", "B", 3, null); // 重名只保留第一个
		font(0, "微软雅黑", "Microsoft YaHei", "", "1", "other", "B", 1, null);
		font(1186818181369438208L, "黑体", "SimHei", "", "1", "other", "B", 1, null);
		font(0, "DejaVu Sans", "DejaVuSans", "我的字体", "2", "tenant1", "B", 4, "777");
		font(0, "Other Sans", "OtherSans", "", "2", "t2", "B", 5, "778");
		font(0, "Draft Sans", "DraftSans", "", "2", "tenant1", "A", 6, "779");

		String model = PrintControlUtils.getControlModel(null);
		JSONArray fonts = fontEnum(model);
		assertEquals(2, fonts.size(), fonts.toString());
		assertEquals("宋体", fonts.getJSONObject(0).getString("Name"));
		assertEquals(false, fonts.getJSONObject(0).get("IsCustom"));
		assertEquals("我的字体", fonts.getJSONObject(1).getString("Name"));
		assertEquals("DejaVu Sans", fonts.getJSONObject(1).getString("Value"));
		JSONArray mapping = JSON.parseObject(model).getJSONArray("FontMapping");
		assertEquals(1, mapping.size());
		assertEquals("DejaVu Sans/DejaVuSans/777", mapping.getJSONObject(0).getString("Name") + "/" + mapping.getJSONObject(0).getString("Code") + "/" + mapping.getJSONObject(0).getString("RcId"));

		assertTrue(prop(model, "Text", "Format", "DateFormat").getJSONObject("Editor").getJSONArray("Enum").toString().contains("\"Value\":\"yyyy-MM-dd\""));
		assertTrue(prop(model, "Text", "Format", "TimeFormat").getJSONObject("Editor").getJSONArray("Enum").toString().contains("\"Value\":\"HH:mm:ss\""));
		JSONObject printLang = prop(model, "Page", "PageSetting", "PrintLang").getJSONObject("Editor");
		assertEquals("zh_CN", printLang.getString("Default"));
		assertEquals(3, printLang.getJSONArray("Enum").size());
		assertEquals("日本語", printLang.getJSONArray("Enum").getJSONObject(2).getString("Name"));
		assertEquals(2, prop(model, "Page", "PageSetting", "MultiLang").getJSONObject("Editor").getIntValue("MaxSelected"));
		assertEquals("left", prop(model, "Text", "Base", "HorAlignment").getJSONObject("Editor").getString("Default"));
		assertNotNull(find(JSON.parseObject(model).getJSONArray("Controls"), "RichText"));
	}

	/**
	 * Types "1", "2" and "3" give the identical model string. It has one fixed font, no mapping,
	 * no RichText or Rotate, a Select FontSize and a DoubleWidth property. Encoding stays out even
	 * with SENIOR_ENCODING set, while the default model then has Encoding, Rotate and the custom
	 * font's mapping.
	 */
	@Test
	void receiptTypesUseEscExtensionAndFixedFont() {
		font(0, "DejaVu Sans", "DejaVuSans", "", "2", "tenant1", "B", 1, "777");
		System.setProperty("kd.param.SENIOR_ENCODING", "true");
		String esc = PrintControlUtils.getControlModel("1");
		assertEquals(esc, PrintControlUtils.getControlModel("2"));
		assertEquals(esc, PrintControlUtils.getControlModel("3"));
		JSONArray escFonts = fontEnum(esc);
		assertEquals(1, escFonts.size());
		assertEquals("思源宋体 CN/思源宋体 CN/false", escFonts.getJSONObject(0).getString("Name") + "/" + escFonts.getJSONObject(0).getString("Value") + "/" + escFonts.getJSONObject(0).getString("IsCustom"));
		assertTrue(JSON.parseObject(esc).getJSONArray("FontMapping").isEmpty());
		assertNull(find(JSON.parseObject(esc).getJSONArray("Controls"), "RichText"));   // Delete（模型）
		assertNull(prop(esc, "Text", "Base", "Rotate"));                                 // Delete
		assertEquals("Select", prop(esc, "Text", "Font", "FontSize").getJSONObject("Editor").getString("Type")); // Modify
		assertEquals(false, prop(esc, "Text", "Font", "DoubleWidth").get("Default"));   // Add
		assertNull(prop(esc, "Text", "Font", "Encoding"));

		String up = PrintControlUtils.getControlModel(null);
		assertNotNull(prop(up, "Text", "Font", "Encoding"));
		assertNotNull(prop(up, "Text", "Base", "Rotate"));
		assertEquals(1, JSON.parseObject(up).getJSONArray("FontMapping").size());
	}

	@Test
	void rightToLeftLanguageAlignsRight() {
		System.setProperty("kd.lang", "ar_SA");
		System.setProperty("kd.rtlLangs", "ar_SA,he_IL");
		assertEquals("right", prop(PrintControlUtils.getControlModel(null), "Text", "Base", "HorAlignment").getJSONObject("Editor").getString("Default"));
	}

	/**
	 * A font saved after the first build does not change the cached model. A new kd.lang or
	 * SENIOR_ENCODING value gives a model built fresh with one font. Going back to the first
	 * settings returns the old zero-font model until removeCache forces a rebuild.
	 */
	@Test
	void modelIsCachedPerExtAndLanguage() {
		String first = PrintControlUtils.getControlModel(null);
		font(0, "DejaVu Sans", "DejaVuSans", "", "2", "tenant1", "B", 1, "777");
		assertEquals(first, PrintControlUtils.getControlModel(null));
		System.setProperty("kd.lang", "en_US");
		assertEquals(1, fontEnum(PrintControlUtils.getControlModel(null)).size());
		System.clearProperty("kd.lang");
		System.setProperty("kd.param.SENIOR_ENCODING", "true");
		assertEquals(1, fontEnum(PrintControlUtils.getControlModel(null)).size());
		System.clearProperty("kd.param.SENIOR_ENCODING");
		assertEquals(0, fontEnum(PrintControlUtils.getControlModel(null)).size());
		PrintControlUtils.removeCache();
		assertEquals(1, fontEnum(PrintControlUtils.getControlModel(null)).size());
	}

	/**
	 * The first call builds a model with two print languages. After kd.printLangs drops to one,
	 * the next four calls still show two, and the fifth shows one.
	 */
	@Test
	void printLanguageChangeIsNoticedWithinFiveCalls() {
		PrintControlUtils.getControlModel(null);
		System.setProperty("kd.printLangs", "zh_CN=简体中文");
		for (int i = 0; i < 4; i++) {
			assertEquals(2, prop(PrintControlUtils.getControlModel(null), "Page", "PageSetting", "PrintLang").getJSONObject("Editor").getJSONArray("Enum").size());
		}
		assertEquals(1, prop(PrintControlUtils.getControlModel(null), "Page", "PageSetting", "PrintLang").getJSONObject("Editor").getJSONArray("Enum").size());
	}

	/** The model file missing from the classpath: the project's classes run in a loader that does not find it. */
	@Test
	void unreadableModelFails() throws Exception {
		// The test fails to find the model file and expects KDBizException with the message
		// "模型数据获取失败。".
		ClassLoader app = PrintControlUtils.class.getClassLoader();
		// Child-first loader: kd.* classes are defined again from the application loader's bytes,
		// so PrintControlUtils lives here and its resource lookups go through getResource below.
		// Other classes go to the parent. The class-loading lock and findLoadedClass keep each
		// class defined once.
		ClassLoader missingModel = new ClassLoader(app) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("kd.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
							byte[] b = in.readAllBytes();
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c;
				}
			}

			@Override
			public URL getResource(String name) {
				// Only the designer model XML is hidden; every other resource still resolves.
				return name.endsWith("control/PrintDesignModel.xml") ? null : super.getResource(name);
			}
		};
		// Invoked by reflection because this Class differs from the imported one. The failure
		// comes wrapped in InvocationTargetException, and its class is compared by name for the
		// same reason.
		Class<?> utils = missingModel.loadClass(PrintControlUtils.class.getName());
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> utils.getMethod("getControlModel", String.class).invoke(null, (Object) null));
		assertEquals("kd.bos.exception.KDBizException", e.getCause().getClass().getName());
		assertEquals("模型数据获取失败。", e.getCause().getMessage());
	}
}
