/*
 * Builds a nested map model from the bundled PrintDesignModel.xml resource, optionally folding an
 * extension file chosen by ext into the parsed root first. The public read(String) opens the
 * resource, lets extModelParser merge the extension into the root element, then hands the root to
 * read(Element, String). That method maps each child tag to its element data and expands the
 * Controls tag into a list of control maps through readControl. Categories without Property
 * children are filled by readCommonProp, so controls can share common property sets.
 */
package kd.bos.print.business.control;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 打印设计模型读取器：读取 /control/PrintDesignModel.xml（及其扩展），控件的属性分类取自公共属性文件
 */
public class PrintDesignModelReader extends BaseModelReader {

	private static final String MODEL_TYPE = "PrintDesignModel";

	private static final String MODEL_FILE = "/control/PrintDesignModel.xml";

	/**
	 * Example: ext "abc" gives /control/PrintDesignModel_abc.xml.
	 */
	private static final String EXT_MODEL_FILE = "/control/PrintDesignModel_%s.xml";

	public Object read(String ext) throws Exception {
		try (InputStream in = this.getClass().getResourceAsStream(MODEL_FILE)) {
			Element root = getDocument(in).getRootElement();
			// With a null ext only the base file is read; the merge must happen before read(root,
			// ext) so extension elements show up in the model.
			if (ext != null) {
				extModelParser(String.format(EXT_MODEL_FILE, ext), ext, root);
			}
			return read(root, ext);
		}
	}

	/**
	 * 根元素的子元素按标签放入模型，Controls 下每个控件转成一个Map
	 */
	@Override
	protected Object read(Element root, String ext) throws Exception {
		Map model = new HashMap();
		for (Element element : root.elements()) {
			if ("Controls".equals(element.getName())) {
				List<Map> controls = new ArrayList<>(10);
				for (Element controlEl : element.elements()) {
					controls.add(readControl(controlEl, ext));
				}
				// Keys are tag names, so a later element with the same tag replaces an earlier
				// one.
				model.put(element.getName(), controls);
			} else {
				model.put(element.getName(), getElementData(element, MODEL_TYPE));
			}
		}
		return model;
	}

	/**
	 * 控件：属性转Map，Category 子元素汇总到 Categories。
	 * 空的分类从公共属性文件读取，带 Property 子元素的分类是控件自己的属性。
	 */
	private Map readControl(Element controlEl, String ext) throws Exception {
		Map control = elementAttributeToObj(controlEl, MODEL_TYPE);
		List<Map> categories = new ArrayList<>(10);
		for (Element child : controlEl.elements()) {
			if (!"Category".equals(child.getName())) {
				control.put(child.getName(), getElementData(child, MODEL_TYPE));
				continue;
			}
			Map category = elementAttributeToObj(child, MODEL_TYPE);
			List<Map> properties;
			// An empty Category works as a reference: its properties come from the common property
			// file, looked up by the category Id.
			if (child.elements().isEmpty()) {
				properties = readCommonProp(child.attributeValue("Id"), ext);
			} else {
				properties = new ArrayList<>(10);
				for (Element propertyEl : child.elements()) {
					properties.add(elementToObject(propertyEl, MODEL_TYPE));
				}
			}
			category.put("Properties", properties);
			categories.add(category);
		}
		// Categories is always set, as an empty list when the control has no Category child.
		control.put("Categories", categories);
		return control;
	}
}
