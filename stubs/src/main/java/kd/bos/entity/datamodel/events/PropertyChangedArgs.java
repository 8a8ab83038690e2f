// Stand-in for the host platform: a field value changed.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;

	public PropertyChangedArgs(Object source, IDataEntityProperty property) {
		super(source);
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}
}
