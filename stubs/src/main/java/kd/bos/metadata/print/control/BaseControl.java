// Stand-in for the host platform: base of the old template model's controls (positions are texts such as "12.5mm").
package kd.bos.metadata.print.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * @param <T> the control's own kind (not used by the callers)
 */
public abstract class BaseControl<T> {
	private String id;
	private String key;
	private String parentId;
	private int index;
	private LocaleString name;
	private LocaleString x = new LocaleString("0mm");
	private LocaleString y = new LocaleString("0mm");
	private LocaleString width;
	private LocaleString height;
	private String backColor;
	private String foreColor;
	private String dataSource;
	private String bindType;
	private String bindField;
	private LocaleString bindText;
	private boolean bold;
	private boolean italic;
	private boolean underLine;
	private boolean shrink;
	private boolean wrapText;
	private String fontName;
	private Float fontSize;
	private String horAlignment;
	private String verAlignment;
	private String format;
	private String script;
	private Style style;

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public LocaleString getX() {
		return x;
	}

	public void setX(LocaleString x) {
		this.x = x;
	}

	public LocaleString getY() {
		return y;
	}

	public void setY(LocaleString y) {
		this.y = y;
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public String getBindField() {
		return bindField;
	}

	public void setBindField(String bindField) {
		this.bindField = bindField;
	}

	public LocaleString getBindText() {
		return bindText;
	}

	public void setBindText(LocaleString bindText) {
		this.bindText = bindText;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public void setUnderLine(boolean underLine) {
		this.underLine = underLine;
	}

	public boolean isShrink() {
		return shrink;
	}

	public void setShrink(boolean shrink) {
		this.shrink = shrink;
	}

	public boolean isWrapText() {
		return wrapText;
	}

	public void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public Float getFontSize() {
		return fontSize;
	}

	public void setFontSize(Float fontSize) {
		this.fontSize = fontSize;
	}

	public String getHorAlignment() {
		return horAlignment;
	}

	public void setHorAlignment(String horAlignment) {
		this.horAlignment = horAlignment;
	}

	public String getVerAlignment() {
		return verAlignment;
	}

	public void setVerAlignment(String verAlignment) {
		this.verAlignment = verAlignment;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", key=" + key + "]";
	}
}
