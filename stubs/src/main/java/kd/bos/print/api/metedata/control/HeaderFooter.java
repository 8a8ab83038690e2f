// Stand-in for the host platform: a page header (type "Header") or footer band.
package kd.bos.print.api.metedata.control;

public class HeaderFooter extends BaseControl {
}
