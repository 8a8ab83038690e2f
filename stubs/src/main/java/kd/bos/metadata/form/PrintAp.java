// Stand-in for the host platform: root of an old print template (the paper, its plug-ins and data sources).
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class PrintAp {
	private String id;
	private String key;
	private LocaleString name;
	private List<String> plugins;
	private String refQueryDataSource;
	private String customDataSource;
	private String paperType;
	private String width;
	private String height;
	private String marginTop;
	private String marginBottom;
	private String marginLeft;
	private String marginRight;
	private String orientation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<String> plugins) {
		this.plugins = plugins;
	}

	public String getRefQueryDataSource() {
		return refQueryDataSource;
	}

	public void setRefQueryDataSource(String refQueryDataSource) {
		this.refQueryDataSource = refQueryDataSource;
	}

	public String getCustomDataSource() {
		return customDataSource;
	}

	public void setCustomDataSource(String customDataSource) {
		this.customDataSource = customDataSource;
	}

	public String getPaperType() {
		return paperType;
	}

	public void setPaperType(String paperType) {
		this.paperType = paperType;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(String marginTop) {
		this.marginTop = marginTop;
	}

	public String getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(String marginBottom) {
		this.marginBottom = marginBottom;
	}

	public String getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(String marginLeft) {
		this.marginLeft = marginLeft;
	}

	public String getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(String marginRight) {
		this.marginRight = marginRight;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return "PrintAp[id=" + id + ", key=" + key + "]";
	}
}
