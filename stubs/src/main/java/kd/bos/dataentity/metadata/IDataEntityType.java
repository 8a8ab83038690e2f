// Stand-in for the host platform: an entity type (name, table alias, properties).
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
	String getName();

	/** The table name. */
	String getAlias();

	IDataEntityProperty findProperty(String name);

	List<? extends IDataEntityProperty> getProperties();
}
