// Stand-in for the host platform: deletes entity rows (and their _l rows).
package kd.bos.servicehelper.operation;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entityName, Object[] pks) {
		try (TXHandle h = TX.required()) {
			return EntityStore.delete(entityName, pks);
		}
	}

	public static int delete(String entityName, QFilter[] filters) {
		try (TXHandle h = TX.required()) {
			return EntityStore.delete(entityName, filters);
		}
	}
}
