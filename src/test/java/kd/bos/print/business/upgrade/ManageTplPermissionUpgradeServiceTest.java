/*
 * Runs the post-SQL step of ManageTplPermissionUpgradeService and inspects its UpgradeResult. The
 * kd.perm property seeds existing grants beforehand, and checkFunctionPermission for user 1 in org
 * 100 reads grants back, returning 1 when granted and 0 when not. Both the success and failure
 * paths report level "warning".
 */
package kd.bos.print.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ManageTplPermissionUpgradeServiceTest {

	@BeforeEach
	void setUp() {
		Host.reset();
	}

	private static int granted(String entity, String item) {
		return PermissionServiceHelper.checkFunctionPermission(1L, 100L, entity, item);
	}

	@Test
	void appendsPermissionItemsOfHolders() {
		// Seeds two existing grants in the form entity/item; the upgrade is expected to add items
		// for whoever holds them.
		System.setProperty("kd.perm", "bos_manageprinttpl/1ZY4IEXNSZB/,bos_prt_font/47156aff000000ac");
		UpgradeResult result = new ManageTplPermissionUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
		assertTrue(result.isSuccess());
		assertEquals("warning", result.getEl());

		// The seed property is cleared before checking, so the grants checked below are the ones
		// the upgrade wrote.
		System.clearProperty("kd.perm");
		assertEquals(1, granted("bos_manageprinttpl", "40YI21Q8DCMN"));
		assertEquals(1, granted("bos_prt_font", "0=KX5+QVF5+R"));
		// The same item is not granted on bos_printingscheme, so the appended grants are tied to
		// specific entities.
		assertEquals(0, granted("bos_printingscheme", "0=KX5+QVF5+R"));
	}

	@Test
	void failingAppendReportsFailure() {
		// 权限授权表不可用时追加失败
		DB.execute(DBRoute.basedata, "drop table t_host_permgrant", new Object[0]);
		// Without the grant table the append fails. The result is not a success and carries error
		// info, but the level stays "warning".
		UpgradeResult result = new ManageTplPermissionUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
		assertFalse(result.isSuccess());
		assertEquals("warning", result.getEl());
		assertNotNull(result.getErrorInfo());
	}
}
