// Stand-in for the host platform: a layout grid (fixed rows and columns).
package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.BaseControl;

public class LayoutGrid extends BaseControl {
}
