// Stand-in for the host platform: reads business metadata, one JSON file <number>.json per form in the folder of setting kd.metadataDir.
package kd.bos.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * File format: {number, id, name, workflow, fields:[{key, name, type, baseEntity, noDisplayScaleZero}],
 * entries:[{key, name, fields, subentries:[{key, name, fields}]}]}. Field types: text, localetext, combo,
 * decimal, integer, date, basedata (baseEntity = the referenced entity number). The form and the entity of
 * a business object share one metadata id.
 */
public class MetadataDao {

	public static String getIdByNumber(String number, MetaCategory category) {
		JSONObject doc = readByNumber(number);
		return doc == null ? null : doc.getString("id");
	}

	public static String getNumberById(String id) {
		JSONObject doc = readById(id);
		return doc == null ? null : doc.getString("number");
	}

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		JSONObject doc = readById(id);
		if (doc == null) {
			return null;
		}
		return category == MetaCategory.Form ? new FormMetadata(doc) : new EntityMetadata(doc);
	}

	private static JSONObject readByNumber(String number) {
		String dir = System.getProperty("kd.metadataDir");
		if (dir == null || number == null) {
			return null;
		}
		File file = new File(dir, number + ".json");
		return file.isFile() ? read(file) : null;
	}

	private static JSONObject readById(String id) {
		String dir = System.getProperty("kd.metadataDir");
		File[] files = dir == null || id == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".json"));
		if (files != null) {
			for (File file : files) {
				JSONObject doc = read(file);
				if (id.equals(doc.getString("id"))) {
					return doc;
				}
			}
		}
		return null;
	}

	private static JSONObject read(File file) {
		try {
			return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read metadata " + file, e);
		}
	}
}
