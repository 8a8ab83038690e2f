// Stand-in for the host platform: the old barcode control (codeType names the symbology, e.g. "code128", "qrcode").
package kd.bos.metadata.print.control;

public class Barcode extends Text {
	private String codeType;

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}
}
