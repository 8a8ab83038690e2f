// Stand-in for the host platform: an upgrade step run after the SQL scripts of a version.
package kd.bos.service.upgrade;

public interface IUpgradeService {
	UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
