/*
 * Loads print-designer model XML from classpath resources and turns its elements into maps. The
 * SAX reader rejects DOCTYPE declarations and external entities. extModelParser can merge an
 * extension XML into the main tree first: each Action element in the extension adds, modifies or
 * deletes children of the matching node. elementToObject converts attributes (booleans, localized
 * strings) and child tags (function results, parsed JSON, or text) into one map. readCommonProp
 * combines these steps for the shared property file, caches the per-category lists by language and
 * extension, and returns a deep copy of the cached list.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 模板模型读取器基类
 */
public abstract class BaseModelReader {

    /**
     * Created lazily and reused by getDocument and readCommonProp for the lifetime of this reader
     * instance.
     */
    private SAXReader saxReader;

    /**
     * Static and shared by all readers, so concurrent requests may fill it. The key is language +
     * category Id + extension, and one file read fills every category at once.
     */
    private static Map<String, List<Map>> propertiesCache = new ConcurrentHashMap<>();

    /**
     * 获取saxReader实例
     *
     * @return
     */
    private SAXReader getSaxReader() {
        // Features are set only when the reader is first created. A parser that does not support a
        // feature throws SAXException, which is ignored, and the reader is still used.
        if (saxReader == null) {
            saxReader = new SAXReader();
            try {
                saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
        }
        return saxReader;
    }

    /**
     * 读取模板模型
     *
     * @param ele
     * @return
     * @throws Exception
     */
    protected Object read(Element ele) throws Exception {
        // Default implementation returns null; concrete readers override the variant they need.
        return null;
    }

    protected Object read(Element element,String ext) throws Exception {
        return null;
    }

    /**
     * 模型文件解析（扩展模型解析成主模型）
     *
     * @param extFileName
     * @throws IOException
     * @throws DocumentException
     */
    protected final void extModelParser(String extFileName, String ext, Element rootElement) throws IOException, DocumentException {
        // The extension is applied only when the root carries an Ext attribute containing ext as a
        // substring. For example, Ext="esc;up" matches both "esc" and "up".
        if (rootElement.attribute("Ext") != null && rootElement.attributeValue("Ext").contains(ext)) {
            try (InputStream extIn = this.getClass().getResourceAsStream(extFileName)) {
                extActionExe(rootElement, getDocument(extIn).getRootElement());
            }
        }
    }

    /**
     * 开始执行扩展
     *
     * @param root
     * @param extEle
     */
    private void extActionExe(Element root, Element extEle) {
        // Non-Action elements are only descended into. Each Action found is applied against the
        // main tree, starting from the main root again each time.
        if (extEle == null) {
            return;
        }
        if ("Action".equals(extEle.getName())) {
            // 找到层级
            String cmd = extEle.attribute("Cmd").getValue();
            // Collects the Action's ancestors in the extension tree, outermost first, because push
            // adds to the front and pop takes from the front. The same tag-name path is then
            // followed down the main tree, and an ancestor with no same-named child at the current
            // position leaves root where it is.
            Deque<Element> groupDeque = new LinkedList<>();
            Element cur = extEle.getParent();
            while (cur != null) {
                groupDeque.push(cur);
                cur = cur.getParent();
            }
            while (!groupDeque.isEmpty()) {
                Element ancestor = groupDeque.pop();
                List<Element> elements = root.elements(ancestor.getName());
                // When several siblings share the tag name, the one whose Id equals the extension
                // ancestor's Id is chosen. If the ancestor has no Id or nothing matches, this
                // level is skipped and root stays put.
                if (elements.size() > 1) {
                    Attribute idAttr = ancestor.attribute("Id");
                    if (idAttr == null) {
                        continue;
                    }
                    String id = idAttr.getValue();
                    Optional<Element> idOp = elements.stream().filter(f -> id.equals(f.attribute("Id").getValue())).findFirst();
                    if (!idOp.isPresent()) {
                        continue;
                    }
                    root = idOp.get();
                } else if (elements.size() == 1) {
                    root = elements.get(0);
                }
            }
            // Children are detached from the extension document before being added, because a
            // dom4j node cannot have two parents.
            if ("Add".equals(cmd)) {
                for (Element extChildEle : extEle.elements()) {
                    root.add(extChildEle.detach());
                }
            } else {
                // The first child of the target whose Id equals the Action's Id is acted on, and
                // the break stops the scan right after. Any other Cmd value matches but changes
                // nothing.
                for (Element ele : root.elements()) {
                    String id = ele.attribute("Id").getValue();
                    if (id.equals(extEle.attribute("Id").getValue())) {
                        if ("Modify".equals(cmd)) {
                            String target = extEle.attribute("Target").getValue();
                            // Target names child tags separated by colons, e.g. "Editor:Default".
                            // Each named child is removed and replaced by the Action's child of
                            // the same name, which is appended, so it ends up last.
                            String[] targetLabels = target.split(":");
                            for (String targetLabel : targetLabels) {
                                Element modifyEle = extEle.element(targetLabel);
                                ele.remove(ele.element(targetLabel));
                                ele.add(modifyEle.detach());
                            }
                        } else if ("Delete".equals(cmd)) {
                            root.remove(ele);
                        }
                        break;
                    }
                }
            }
        } else {
            for (Element extChildEle : extEle.elements()) {
                extActionExe(root, extChildEle);
            }
        }
    }

    protected Document getDocument(InputStream in) throws DocumentException {
        SAXReader reader = getSaxReader();
        return reader.read(in);
    }

    /**
     * XML to Map
     *
     * @param element
     * @return
     */
    protected Map elementToObject(Element element, String modelType) {
        // Child tags are merged after attributes, so a child tag overrides an attribute with the
        // same name.
        Map node = elementAttributeToObj(element, modelType);
        node.putAll(elementTagToObj(element, modelType));
        return node;
    }

    /**
     * 属性转换
     *
     * @param categoryEl
     * @param modelType
     * @return
     */
    protected Map elementAttributeToObj(Element categoryEl, String modelType) {
        // Desc, Lang and LangConvert are dropped. The exact values "true" and "false" become
        // Booleans before any localization check. Attributes named in Lang (semicolon-separated)
        // are loaded through ResManager under the key Id_attribute. For example, Id="FontSize" and
        // Lang="Name" look up "FontSize_Name" in "bos-print-CommonProperties". With no Id the key
        // becomes "_Name".
        List<Attribute> attributes = categoryEl.attributes();
        Map node = new HashMap(attributes.size());
        Attribute langAttr = categoryEl.attribute("Lang");
        String[] langAttrNames = null;
        if (langAttr != null && langAttr.getValue() != null) {
            langAttrNames = langAttr.getValue().split(";");
        }
        Attribute idAttr = categoryEl.attribute("Id");
        String prefix = "";
        if (idAttr != null && idAttr.getValue() != null) {
            prefix = idAttr.getValue();
        }
        for (Attribute attribute : attributes) {
            String key = attribute.getName();
            String value = attribute.getValue();
            if ("Desc".equals(key) || "Lang".equals(key) || "LangConvert".equals(key)) {
                continue;
            }
            if ("true".equals(value) || "false".equals(value)) {
                node.put(key, Boolean.parseBoolean(value));
            } else {
                if (langAttrNames != null && ArrayUtils.contains(langAttrNames, key)) {
                    node.put(key, ResManager.loadKDString(value, prefix + "_" + key, "bos-print-" + modelType));
                } else {
                    node.put(key, value);
                }
            }
        }
        return node;
    }

    /**
     * 标签转换
     *
     * @param categoryEl
     * @param modelType
     * @return
     */
    protected Map elementTagToObj(Element categoryEl, String modelType) {
        // Keys are child tag names, so a repeated tag keeps only the value of its last occurrence.
        Map node = new HashMap();
        Iterator<Element> iterator = categoryEl.elementIterator();
        while (iterator.hasNext()) {
            Element child = iterator.next();
            node.put(child.getName(), getElementData(child, modelType));
        }
        return node;
    }

    /**
     * 元素转对象
     *
     * @param element
     * @return
     */
    protected Object getElementData(Element element, String modelType) {
        // DataType picks the conversion: Function calls DesignModelFunction with the Method
        // attribute; Array and JSON parse the text with fastjson. Every branch except Function
        // passes its value, with the element, to PrintModelLangUtil.convert.
        String dataType = element.attributeValue("DataType");
        if ("Function".equals(dataType)) {
            String method = element.attributeValue("Method");
            return DesignModelFunction.executeMethod(method);
        } else if ("Array".equals(dataType)) {
            JSONArray jsonArray = (JSONArray) JSONArray.parse(element.getText());
            return PrintModelLangUtil.convert(jsonArray, element, modelType);
        } else if ("JSON".equals(dataType)) {
            JSONObject jsonObject = JSONObject.parseObject(element.getText());
            return PrintModelLangUtil.convert(jsonObject, element, modelType);
        }
        return PrintModelLangUtil.convert(element.getText(), element, modelType);
    }

    /**
     * 从公共属性xml文件读取属性
     *
     * @param key 类别
     * @param ext 扩展
     * @return
     * @throws Exception
     */
    protected List<Map> readCommonProp(String key, String ext) throws Exception {
        // The cache key concatenates language, category Id and ext. A null ext becomes the text
        // "null" in both put and get, e.g. "zh_CNFontnull". On a miss the whole file is parsed and
        // every category is stored, after which the requested key is read again.
        String lang = RequestContext.get().getLang().toString();
        String cacheKey = lang + key + ext;
        List<Map> properties = propertiesCache.get(cacheKey);
        if (properties == null) {
            try (InputStream in = this.getClass().getResourceAsStream("/control/CommonProperties.xml")) {
                SAXReader reader = getSaxReader();
                Document doc = reader.read(in);
                Element rootElement = doc.getRootElement();
                // 加载扩展配置文件
                if (ext != null) {
                    extModelParser(String.format("/control/CommonProperties_%s.xml", ext), ext, rootElement);
                }
                for (Iterator propertyCategoryIte = rootElement.elementIterator(); propertyCategoryIte.hasNext(); ) {
                    Element propertiesEl = (Element) propertyCategoryIte.next();
                    List<Map> propertyList = new ArrayList<>(10);

                    for (Element element : propertiesEl.elements()) {
                        Map commonProperties = elementToObject(element, "CommonProperties");
                        // 根据语言判断对齐方式
                        if ("HorAlignment".equals(commonProperties.get("Id"))) {
                            IInteService service = ServiceFactory.getService(IInteService.class);
                            if ("rtl".equals(service.queryDirectionByLang(lang))) {
                                JSONObject editor = (JSONObject) commonProperties.get("Editor");
                                editor.put("Default", "right");
                            }
                        }
                        propertyList.add(commonProperties);
                    }
                    propertiesCache.put(lang + propertiesEl.attributeValue("Id") + ext, propertyList);
                }
            }
            properties = propertiesCache.get(cacheKey);
        }
        // The JSON round trip yields new maps and lists, so callers can change the result without
        // altering the cached lists.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(properties), List.class);
    }

}
