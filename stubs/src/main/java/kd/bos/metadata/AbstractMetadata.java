// Stand-in for the host platform: a business object's design metadata (form or entity) read by MetadataDao.
package kd.bos.metadata;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractMetadata {
	private final String key;
	private final String name;

	protected AbstractMetadata(JSONObject doc) {
		this.key = doc.getString("number");
		this.name = doc.getString("name");
	}

	/** The form or entity number. */
	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
