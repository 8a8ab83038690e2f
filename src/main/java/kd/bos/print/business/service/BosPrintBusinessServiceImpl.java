/*
 * Moves rows of t_svc_printresource between the database, TplResource beans and the attachment
 * file service. Reading maps each row of an IN query through toResource. Saving builds one
 * parameter array per resource and runs them as a single batch inside a transaction handle.
 * Deleting first collects the rows' URLs, deletes the rows, then removes each non-blank URL from
 * the attachment service.
 */
package kd.bos.print.business.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.business.metedata.bean.TplResource;

/**
 * 打印资源（t_svc_printresource）的读取、保存与删除
 */
public class BosPrintBusinessServiceImpl {

	/**
	 * The select and the insert share this column list. The insert's eleven placeholders and the
	 * SqlParameter order in saveTplResources must follow it, so adding a column means changing all
	 * three.
	 */
	private static final String RESOURCE_FIELDS = "fid,filename,filetype,ftype,filesize,fprinttplid,fpowerscope,fcreatorid,fcreatetime,furl,fdata";

	/**
	 * 按资源id读取打印资源（导出模板时随模板写出）
	 */
	public static List<TplResource> getFileListInfo(List<Long> resourceIds) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select " + RESOURCE_FIELDS + " from t_svc_printresource where ");
		sql.appendIn("fid", resourceIds);
		return DB.query(DBRoute.basedata, sql, rs -> {
			List<TplResource> resources = new ArrayList<>(10);
			while (rs.next()) {
				resources.add(toResource(rs));
			}
			return resources;
		});
	}

	/**
	 * Copies every column of the current row into a new TplResource; the caller advances the
	 * cursor. Columns read with getLong give 0 for SQL null.
	 */
	private static TplResource toResource(ResultSet rs) throws SQLException {
		TplResource resource = new TplResource();
		resource.setRcId(rs.getLong("fid"));
		resource.setFilename(rs.getString("filename"));
		resource.setFiletype(rs.getString("filetype"));
		resource.setType(rs.getString("ftype"));
		resource.setFilesize(rs.getLong("filesize"));
		resource.setPrinttplid(rs.getString("fprinttplid"));
		resource.setPowerscope(rs.getString("fpowerscope"));
		resource.setCreatorid(rs.getLong("fcreatorid"));
		resource.setCreatetime(rs.getTimestamp("fcreatetime"));
		resource.setUrl(rs.getString("furl"));
		resource.setData(rs.getBytes("fdata"));
		return resource;
	}

	/**
	 * 保存打印资源，所属id（fprinttplid）为 tplId
	 */
	public void saveTplResources(String tplId, List<TplResource> resources) {
		String insertSql = "insert into t_svc_printresource(" + RESOURCE_FIELDS + ") values(?,?,?,?,?,?,?,?,?,?,?)";
		List<Object[]> rows = new ArrayList<>(resources.size());
		// Every row is stored with tplId as its owner, whatever printtplid the bean held, so
		// resources read from one template are bound to the one being saved.
		for (TplResource resource : resources) {
			rows.add(new SqlParameter[]{
					new SqlParameter("fid", Types.BIGINT, resource.getRcId()),
					new SqlParameter("filename", Types.NVARCHAR, resource.getFilename()),
					new SqlParameter("filetype", Types.VARCHAR, resource.getFiletype()),
					new SqlParameter("ftype", Types.VARCHAR, resource.getType()),
					new SqlParameter("filesize", Types.BIGINT, resource.getFilesize()),
					new SqlParameter("fprinttplid", Types.VARCHAR, tplId),
					new SqlParameter("fpowerscope", Types.VARCHAR, resource.getPowerscope()),
					new SqlParameter("fcreatorid", Types.BIGINT, resource.getCreatorid()),
					new SqlParameter("fcreatetime", Types.TIMESTAMP, resource.getCreatetime()),
					new SqlParameter("furl", Types.VARCHAR, resource.getUrl()),
					new SqlParameter("fdata", Types.BLOB, resource.getData())});
		}
		try (TXHandle tx = TX.required()) {
			DB.executeBatch(DBRoute.basedata, insertSql, rows);
		}
	}

	/**
	 * 删除id为 id 或属于 id 的打印资源
	 */
	public void deleteFile(long id) {
		// One WHERE clause serves both the URL query and the delete, so both touch the same rows.
		// Example: id 42 matches fid 42 and every row whose fprinttplid is "42".
		String where = " from t_svc_printresource where fid=? or fprinttplid=?";
		Object[] params = {new SqlParameter("fid", Types.BIGINT, id), new SqlParameter("fprinttplid", Types.VARCHAR, String.valueOf(id))};
		// URLs must be read before the delete, because the rows that hold them are gone
		// afterwards.
		List<String> urls = DB.query(DBRoute.basedata, "select furl" + where, params, rs -> {
			List<String> list = new ArrayList<>(2);
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		});
		try (TXHandle tx = TX.required()) {
			DB.execute(DBRoute.basedata, "delete" + where, params);
		}
		// 附件服务中的文件一并删除
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// Files are removed only after the delete's transaction block has closed; blank URLs are
		// skipped.
		for (String url : urls) {
			if (StringUtils.isNotBlank(url)) {
				fileService.delete(url);
			}
		}
	}
}
