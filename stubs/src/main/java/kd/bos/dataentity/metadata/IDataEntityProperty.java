// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	/** The column name: field x is column fx. */
	String getAlias();
}
