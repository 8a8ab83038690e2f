// Stand-in for the host platform: how a shown form is displayed.
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage
}
