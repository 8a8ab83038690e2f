/*
 * Bean for one print resource row. The same object also travels inside an exported template's
 * resources list, where AbstractTplXml marshals it as resource elements. Under the standard JAXB
 * mapping, the byte array data is written as base64 text and createtime as an XML dateTime. The
 * numeric ids and size are primitive longs, so an unset value reads as 0 rather than null.
 */
package kd.bos.print.business.metedata.bean;

import java.util.Date;

/**
 * 打印资源（t_svc_printresource 一行），也随模板导出到XML
 */
public class TplResource {

	/**
	 * Primitive long id; reads as 0 when never set.
	 */
	private long rcId;

	private byte[] data;

	private String url;

	private String filename;

	private String powerscope;

	private String type;

	private String filetype;

	private long filesize;

	private String printtplid;

	private long creatorid;

	private Date createtime;

	public long getRcId() {
		return rcId;
	}

	public void setRcId(long rcId) {
		this.rcId = rcId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPowerscope() {
		return powerscope;
	}

	public void setPowerscope(String powerscope) {
		this.powerscope = powerscope;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getPrinttplid() {
		return printtplid;
	}

	public void setPrinttplid(String printtplid) {
		this.printtplid = printtplid;
	}

	public long getCreatorid() {
		return creatorid;
	}

	public void setCreatorid(long creatorid) {
		this.creatorid = creatorid;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
