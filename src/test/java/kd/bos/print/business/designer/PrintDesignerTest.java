/*
 * Tests the print designer form on a template that setUp stores before each test. A test opens the
 * designer on it, reads the metadata sent with the client "open" call, edits a JSON copy of it,
 * posts it back with postDesignerContent and then clicks save, preview or update. Results are
 * checked through the view's messages, controls, opened URLs and recorded client calls, and
 * through rows read with the fixture's one and count queries. Some behaviour is switched by system
 * properties set inside a test, for example the print limit, preview mode or isv id.
 */
package kd.bos.print.business.designer;

import static kd.bos.print.business.TplFixture.count;
import static kd.bos.print.business.TplFixture.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Label;
import kd.bos.host.HostView;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.TplFixture;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.servicehelper.log.LogServiceHelper;

/** The designer on a stored print template: open, save, preview, update. */
class PrintDesignerTest {
	/**
	 * Id of the template stored in setUp; every test except the parameterized read-only one works
	 * on this template.
	 */
	private String id;

	@BeforeEach
	void setUp() {
		TplFixture.reset();
		// Stores template number "tpl_a"; the two empty strings are passed to the fixture as they
		// are.
		id = TplFixture.saveTpl("tpl_a", "", "");
	}

	static HostView open(String tplId) {
		// The parameters are copied into a HashMap so the view gets a modifiable map rather than
		// the immutable one Map.of builds.
		return HostView.open("ide_printdesigner", new HashMap<>(Map.of("id", tplId)));
	}

	/** The args of the last client call of that method. */
	static Object[] call(HostView v, String method) {
		Object[] found = null;
		// Each recorded call is an array whose index 0 is the target control, index 1 the method
		// name and index 2 the argument. A later match overwrites an earlier one, so the last call
		// wins, and null is returned when none matched, which the print limit test relies on.
		for (Object[] c : v.clientCalls()) {
			if (method.equals(c[1])) {
				found = c;
			}
		}
		return found;
	}

	/** What the client posts back: the metadata it was opened with (a mutable copy). */
	static Map<String, Object> content(HostView v) {
		// Throws NullPointerException when no "open" call was recorded, so use it only on views
		// that opened.
		Map<?, ?> open = (Map<?, ?>) call(v, "open")[2];
		// Serialising to JSON and parsing again builds new nested maps and lists, so edits never
		// reach the map held in the recorded call.
		return SerializeUtils.fromJsonString(SerializeUtils.toJsonString(open.get("Metadata")), Map.class);
	}

	static Map<String, Object> paper(Map<String, Object> content) {
		// Returns the nested map itself, so puts on it change the content it came from.
		return (Map<String, Object>) content.get("paper");
	}

	static List<Map<String, Object>> page(Map<String, Object> content) {
		// "pages" is a list of pages, each a list of control maps; only the first page is
		// returned, and as the same list, so adds and puts edit the content.
		return ((List<List<Map<String, Object>>>) content.get("pages")).get(0);
	}

	static long version(String tplId) {
		// fmodify_v is read as text and parsed, so a missing row makes Long.parseLong fail.
		return Long.parseLong(one("select fmodify_v from t_svc_printmeta where fid=?", tplId));
	}

	@Test
	void openSendsTemplateDataSourcesAndFunctions() {
		HostView v = open(id);
		// Reads the recorded metadata directly rather than through content, because this test only
		// reads it.
		Map<String, Object> open = (Map<String, Object>) call(v, "open")[2];
		Map<String, Object> meta = (Map<String, Object>) open.get("Metadata");
		assertEquals("zh_CN", paper(meta).get("language"));
		assertEquals("tpl_a", paper(meta).get("key"));
		assertEquals("单号", page(meta).get(0).get("text"));
		assertEquals(true, open.get("IsFirstVisit"));
		assertEquals(true, open.get("IsFirstUseGrid"));
		assertEquals("tpl_a名", ((Label) v.getControl("templatename")).getText());
		assertEquals(Boolean.TRUE, v.isVisible("wfsetting"));
		// Null means the view recorded no enabled state for update, while a read-only template
		// records FALSE.
		assertNull(v.isEnabled("update"));
		assertTrue(v.messages().isEmpty());

		// an entity without workflow keeps the workflow button hidden
		DesignMetadata ref = new DesignMetadata();
		ref.setNumber("tpl_ref");
		ref.setFormId("demo_ref");
		ref.setEntityId("md_demo_ref");
		ref.setlName(new LocaleString("客户模板"));
		ref.setData("{\"key\":\"tpl_ref\",\"entityId\":\"md_demo_ref\",\"formId\":\"demo_ref\",\"paper\":{\"id\":\"p1\"},\"pages\":[[]]}");
		new PrintTplService().save(ref);
		HostView refView = open(ref.getId());
		assertEquals("客户模板", ((Label) refView.getControl("templatename")).getText());
		assertEquals(Boolean.FALSE, refView.isVisible("wfsetting"));
	}

	static Stream<Arguments> readOnlyTemplates() {
		return Stream.of(Arguments.of("1", "isv_dev", "系统预置模板不支持修改，可通过复制模板后修改。"),
				Arguments.of("0", "isv_other", "开发商标识不同不支持修改，请复制后修改。"));
	}

	@ParameterizedTest
	@MethodSource("readOnlyTemplates")
	void presetOrForeignTemplateOpensWithNoticeAndUpdateDisabled(String tplType, String isv, String notice) {
		// The isv id is set only around the save and cleared before the open, so the template is
		// saved under one isv setting and opened with the property unset.
		System.setProperty("kd.isvId", isv);
		String other = TplFixture.saveTpl("tpl_b", "", "");
		PrintTplService service = new PrintTplService();
		DesignMetadata meta = service.getDesignMeta(other);
		// Changes only the template type; tplType "1" gives the preset notice and "0" with a
		// different isv gives the developer notice.
		meta.setTplType(tplType);
		service.update(meta);
		System.clearProperty("kd.isvId");

		HostView v = open(other);
		assertEquals(List.of(notice), v.messages());
		assertEquals(Boolean.FALSE, v.isEnabled("update"));
		assertEquals("tpl_b", paper(content(v)).get("key"));
	}

	@Test
	void printLimitAdmitsOnlyGrantedUsers() {
		// Turns the tenant print limit on; the denied view gets the notice and no "open" call.
		System.setProperty("kd.tenant.print.limit", "true");
		HostView denied = open(id);
		assertEquals(List.of("无权限访问打印模板。"), denied.messages());
		assertNull(call(denied, "open"));

		// The permission value is passed as given; with it the same template opens and sends
		// "open".
		System.setProperty("kd.perm", "bos_manageprinttpl/47150e89000000ac");
		assertTrue(call(open(id), "open") != null);
	}

	@Test
	void saveWritesTemplateLocaleRowsManagementRowAndLog() {
		long before = version(id);
		HostView v = open(id);
		Map<String, Object> content = content(v);
		// The number is stored both at the top level and in paper, so both are changed to
		// "tpl_a2".
		content.put("key", "tpl_a2");
		paper(content).put("key", "tpl_a2");
		paper(content).put("name", "新名称");
		page(content).get(0).put("text", "单据号");
		v.postDesignerContent("printdesigner", content);
		v.click("save");

		assertEquals(List.of("保存成功。"), v.messages());
		assertEquals("新名称", ((Label) v.getControl("templatename")).getText());
		assertEquals("tpl_a2", one("select fnumber from t_svc_printmeta where fid=?", id));
		assertTrue(one("select fdata from t_svc_printmeta where fid=?", id).contains("tpl_a2"));
		// The stored fstplid is a single space.
		assertEquals(" ", one("select fstplid from t_svc_printmeta where fid=?", id));
		assertEquals("1", one("select fmodifierid from t_svc_printmeta where fid=?", id));
		assertTrue(version(id) > before);
		// one row per language: the edited language takes the new texts, the other keeps its own
		assertEquals(2, count("t_svc_printmeta_l where fid=?", id));
		assertEquals("新名称", one("select fname from t_svc_printmeta_l where fid=? and flocaleid='zh_CN'", id));
		assertTrue(one("select fdata from t_svc_printmeta_l where fid=? and flocaleid='zh_CN'", id).contains("单据号"));
		assertEquals("tpl_a EN", one("select fname from t_svc_printmeta_l where fid=? and flocaleid='en_US'", id));
		assertTrue(one("select fdata from t_svc_printmeta_l where fid=? and flocaleid='en_US'", id).contains("No."));
		// The management row id is read as text and turned into a Long for the queries on
		// t_bas_printtplinfo and its locale table.
		String mgr = one("select fid from t_bas_printtplinfo where fprinttplid=?", id);
		assertEquals("tpl_a2", one("select fnumber from t_bas_printtplinfo where fid=?", Long.valueOf(mgr)));
		assertEquals("新名称", one("select fname from t_bas_printtplinfo_l where fid=? and flocaleid='zh_CN'", Long.valueOf(mgr)));
		// Exactly one log entry may match the form, the save operation and the new number.
		assertEquals(1, LogServiceHelper.entries().stream().filter(e -> "save".equals(e.get("opKey")) && "ide_printdesigner".equals(e.get("formId")) && String.valueOf(e.get("desc")).contains("tpl_a2")).count());

		// the stored template reopens as saved
		HostView again = open(id);
		assertEquals("单据号", page(content(again)).get(0).get("text"));
		assertEquals("新名称", ((Label) again.getControl("templatename")).getText());
	}

	static Stream<Arguments> refusals() {
		// Each case pairs the expected message with a change applied to the posted content after
		// the text edit. A change may also act on the database or on system properties before save
		// is clicked.
		return Stream.of(
				refusal("模板编码已存在，请重新输入。", (tplId, c) -> {
					// Stores another template with number "tpl_taken" first, so the posted key
					// collides with it.
					TplFixture.saveTpl("tpl_taken", "", "");
					paper(c).put("key", "tpl_taken");
				}),
				refusal("模板编码不允许为空，请检查。", (tplId, c) -> paper(c).put("key", "")),
				refusal("模板编码只能由字母、数字和下划线组成。", (tplId, c) -> paper(c).put("key", "tpl-a")),
				refusal("模板名称不允许为空，请检查。", (tplId, c) -> paper(c).put("name", "")),
				refusal("控件溢出画布可打印区域，请调整模板。", (tplId, c) -> page(c).get(0).put("y", 280)),
				refusal("内容区控件溢出至页眉或页脚，请调整模板。", (tplId, c) -> page(c).add(new HashMap<>(
						Map.of("type", "Header", "id", "h1", "key", "h1", "parentId", "p1", "y", 0, "height", 25)))),
				refusal("标识不允许重复【t1】，请检查。", (tplId, c) -> page(c).add(new HashMap<>(
						Map.of("type", "Text", "id", "t2", "key", "t1", "parentId", "p1", "y", 40, "height", 10)))),
				refusal("字段【单号】的数据源不存在，请检查。", (tplId, c) -> {
					page(c).get(0).put("dataSource", "demo_gone");
					page(c).get(0).put("bindText", "单号");
				}),
				refusal("模板不存在，或已被删除。", (tplId, c) -> DB.execute(DBRoute.basedata,
						"delete from t_svc_printmeta where fid=?", new Object[]{tplId})),
				refusal("系统预置模板不支持修改，可通过复制模板后修改。", (tplId, c) -> DB.execute(DBRoute.basedata,
						"update t_svc_printmeta set ftpltype='1' where fid=?", new Object[]{tplId})),
				refusal("当前套打模版创建组织和当前组织不一致，不能进行保存。", (tplId, c) -> {
					// Turns the organisation check on and gives the management row creating org
					// 200.
					System.setProperty("kd.param.printtpl_org_enable", "true");
					DB.execute(DBRoute.basedata, "update t_bas_printtplinfo set fcreateorg=200 where fprinttplid=?", new Object[]{tplId});
				}),
				refusal("平台正在进行系统升级，请稍后再试。", (tplId, c) -> System.setProperty("kd.deploying", "true")));
	}

	static Arguments refusal(String message, BiConsumer<String, Map<String, Object>> change) {
		// Puts the message first so each entry in refusals reads as message, then change.
		return Arguments.of(message, change);
	}

	@ParameterizedTest
	@MethodSource("refusals")
	void saveRefusesAndWritesNothing(String message, BiConsumer<String, Map<String, Object>> change) {
		long before = version(id);
		HostView v = open(id);
		Map<String, Object> content = content(v);
		// Marks the text with a value no stored row contains, so the like queries below find any
		// row that was written.
		page(content).get(0).put("text", "改过");
		change.accept(id, content);
		v.postDesignerContent("printdesigner", content);
		v.click("save");

		assertEquals(List.of(message), v.messages());
		assertEquals(0, count("t_svc_printmeta where fdata like '%改过%'"));
		assertEquals(0, count("t_svc_printmeta_l where fdata like '%改过%'"));
		assertTrue(LogServiceHelper.entries().isEmpty());
		// Compares versions only while the row exists, since version fails on the deleted-template
		// case.
		if (count("t_svc_printmeta where fid=?", id) == 1) {
			assertEquals(before, version(id));
		}
	}

	@Test
	void previewOpensUrlAndDingTalkSendsSecureUrl() throws Exception {
		HostView v = open(id);
		Map<String, Object> content = content(v);
		page(content).get(0).put("text", "预览中");
		v.postDesignerContent("printdesigner", content);
		v.click("preview");
		// The first preview opens exactly one URL, carrying the template id, language and a
		// metaUrl key.
		String url = v.openedUrls().get(0);
		assertTrue(url.startsWith("print/preview.do?tplId=" + id + "&lang=zh_CN&metaUrl="), url);
		// the previewed content is what the designer holds, not the stored template
		String metaUrl = URLDecoder.decode(url.substring(url.indexOf("&metaUrl=") + 9), StandardCharsets.UTF_8);
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(metaUrl)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("预览中"));
		}

		// With this switch on, a second preview opens no new URL and ends in an "openUrl" client
		// action whose URL carries a printUid.
		System.setProperty("kd.print.dingtalk", "true");
		v.click("preview");
		assertEquals(1, v.openedUrls().size());
		// The last recorded client call is the action sent by the second preview.
		Object[] action = v.clientCalls().get(v.clientCalls().size() - 1);
		assertEquals("action", action[0]);
		assertEquals("openUrl", action[1]);
		Map<String, Object> param = (Map<String, Object>) action[2];
		String secure = (String) param.get("url");
		assertTrue(secure.startsWith("print/preview.do?tplId=" + id) && secure.contains("&printUid="), secure);
		assertEquals("1", param.get("openStyle"));
	}

	@Test
	void updateAsksClientForPrintData() {
		HostView v = open(id);
		v.click("update");
		// Index 0 of the recorded call is the target control, here the designer control.
		assertEquals("printdesigner", call(v, "getPrintData")[0]);
		assertTrue(v.messages().isEmpty());
	}
}
