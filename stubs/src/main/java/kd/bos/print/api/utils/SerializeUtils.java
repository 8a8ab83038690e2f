// Stand-in for the host platform: JSON (de)serialisation of print objects, maps, lists and beans (fastjson).
package kd.bos.print.api.utils;

import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.writer.ObjectWriter;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;

public class SerializeUtils {

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** Binds the JSON to the class (maps keep their key order, lists, beans by property name); blank text or null gives null. */
	public static <T> T fromJsonString(String json, Class<T> cls) {
		if (json == null || json.isBlank() || "null".equals(json.trim())) {
			return null;
		}
		if (cls == Map.class) {
			return cls.cast(JSON.parseObject(json, Feature.OrderedField));
		}
		return JSON.parseObject(json, cls, Feature.OrderedField);
	}

	/** Writes a template as its stored map and a control as its property map. */
	public static class ModelWriter implements ObjectWriter<Object> {
		@Override
		public void write(JSONWriter writer, Object obj, Object fieldName, Type fieldType, long features) {
			if (obj == null) {
				writer.writeNull();
			} else if (obj instanceof PrintMetadata) {
				writer.write(((PrintMetadata) obj).toMap());
			} else {
				writer.write(((Control) obj).properties());
			}
		}
	}
}
