/*
 * Test helper that resets the host, points metadata at test resources, and saves templates through
 * PrintTplService. saveTpl stores a demo_bill template with related source demo_ref and text t1
 * bound to billno, plus zh_CN and en_US language rows. count and one run raw SQL on basedata for
 * assertions.
 */
package kd.bos.print.business;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadataL;
import kd.bos.print.business.metedata.service.PrintTplService;

/** Templates stored as the designer leaves them: a text bound to demo_bill, a related source, two languages. */
public class TplFixture {
	/**
	 * An extra control for moreControls: an image whose upload binding names resource 777. The
	 * leading comma lets it follow t1 in the page array.
	 */
	public static final String IMAGE = ",{\"type\":\"Image\",\"id\":\"i1\",\"key\":\"i1\",\"parentId\":\"p1\",\"bindType\":\"upload\",\"bindField\":\"777\"}";

	public static void reset() {
		Host.reset();
		System.setProperty("kd.metadataDir", "src/test/resources/metadata");
	}

	public static String saveTpl(String number, String fixedLang, String moreControls) {
		String id = DB.genStringId("t_svc_printmeta");
		DesignMetadata meta = new DesignMetadata();
		meta.setId(id);
		meta.setNumber(number);
		meta.setFormId("demo_bill");
		meta.setEntityId("md_demo_bill");
		meta.setlName(new LocaleString("zh_CN", number + "名"));
		// refDs is a JSON string nested inside the data, hence the doubly escaped quotes.
		meta.setData("{\"id\":\"" + id + "\",\"key\":\"" + number + "\",\"entityId\":\"md_demo_bill\",\"formId\":\"demo_bill\",\"fixedLang\":\""
				+ fixedLang + "\",\"refDs\":\"[{\\\"number\\\":\\\"demo_ref\\\",\\\"entityId\\\":\\\"md_demo_ref\\\",\\\"formId\\\":\\\"demo_ref\\\"}]\","
				+ "\"paper\":{\"id\":\"p1\",\"key\":\"" + number + "\",\"name\":{\"zh_CN\":\"" + number + "名\"},\"height\":297,\"marginTop\":10,\"marginBottom\":10},"
				+ "\"pages\":[[{\"type\":\"Text\",\"id\":\"t1\",\"key\":\"t1\",\"parentId\":\"p1\",\"dataSource\":\"demo_bill\",\"bindField\":\"billno\","
				+ "\"y\":20,\"height\":10,\"text\":{\"zh_CN\":\"单号\"}}" + moreControls + "]]}");
		new PrintTplService().save(meta, List.of(lang(id, "zh_CN", number + "名", "单号"), lang(id, "en_US", number + " EN", "No.")));
		return id;
	}

	private static AbstractDesignMetadataL lang(String id, String locale, String name, String text) {
		DesignMetadataL l = new DesignMetadataL();
		l.setId(id);
		l.setLocaleId(locale);
		l.setName(name);
		// Each language row keys t1's text as "t1.text", so en_US gives "No." where zh_CN gives
		// "单号".
		l.setData("{\"name\":\"" + name + "\",\"t1.text\":\"" + text + "\"}");
		return l;
	}

	public static int count(String sql, Object... params) {
		// The caller supplies everything after FROM, for example count("t_svc_printmeta where
		// fid=?", id). An empty result gives 0.
		return DB.query(DBRoute.basedata, "select count(*) from " + sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	public static String one(String sql, Object... params) {
		// First column of the first row as text, or null when no row matches.
		return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
	}
}
