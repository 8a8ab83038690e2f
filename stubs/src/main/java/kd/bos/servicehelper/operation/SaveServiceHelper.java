// Stand-in for the host platform: saves entity objects (insert or update by pk) in one transaction.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
	public static DynamicObject[] save(DynamicObject[] objs) {
		try (TXHandle h = TX.required()) {
			for (DynamicObject o : objs) {
				EntityStore.save(o);
			}
		}
		return objs;
	}

	public static DynamicObject save(DynamicObject obj) {
		return save(new DynamicObject[] { obj })[0];
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	public static void update(DynamicObject obj) {
		save(new DynamicObject[] { obj });
	}
}
