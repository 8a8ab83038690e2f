/*
 * Converts data grids, sub data grids and layout grids into the matching new grid type, with
 * position and background colour. Data grids also get their data source. The link between parent
 * and sub grids is written on both sides: a sub grid stores its parent id and direction, and a
 * data grid lists the ids of the sub grids found in the context's mapItems.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.SubDataGrid;
import kd.bos.print.api.metedata.control.Control;

/**
 * 数据表格、子数据表格、布局表格 → 同类表格（嵌套表格转换前已提到画布并换算为绝对坐标）
 */
public class GridConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		// SubDataGrid is tested first, so a control that is also a DataGrid is still typed as a
		// sub grid; anything else becomes a layout grid.
		String type = source instanceof SubDataGrid ? "SubDataGrid" : source instanceof DataGrid ? "DataGrid" : "LayoutGrid";
		Map<String, Object> props = base(type, source);
		position(props, source);
		putIfSet(props, "backColor", source.getBackColor());
		if (source instanceof DataGrid) {
			dataSource(props, source, context);
		}
		if (source instanceof SubDataGrid) {
			SubDataGrid subGrid = (SubDataGrid) source;
			props.put("parentGridId", subGrid.getParentGridId());
			// A blank direction defaults to right.
			props.put("subGridDirection", StringUtils.isBlank(subGrid.getDirection()) ? "right" : subGrid.getDirection());
		} else if (source instanceof DataGrid) {
			props.put("subGridId", getSubGridIds(source.getId(), context));
		}
		return result(props);
	}

	// 挂在该数据表格上的子数据表格
	private List<String> getSubGridIds(String gridId, Map<String, Object> context) {
		// Each call scans every control in mapItems. A grid with no sub grids, or a context with
		// no mapItems, gets an empty list, not null.
		List<String> ids = new ArrayList<>(1);
		Map<String, BaseControl<?>> mapItems = (Map<String, BaseControl<?>>) context.get("mapItems");
		if (mapItems != null) {
			for (BaseControl<?> control : mapItems.values()) {
				if (control instanceof SubDataGrid && gridId.equals(((SubDataGrid) control).getParentGridId())) {
					ids.add(control.getId());
				}
			}
		}
		return ids;
	}
}
