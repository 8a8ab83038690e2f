/*
 * JAXB base for an exported template's main file. copyFrom fills id, number, version, data and
 * resources from a template row. On import, copyTo writes them back into a bean and rebuilds its
 * LocaleString name. writeLangFile marshals each locale row as its own .prtx file. @XmlTransient
 * keeps this class out of the schema, so its fields are marshalled as part of each concrete
 * subclass, with the lists wrapped in resources and metaLangs elements.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.TplResource;

/**
 * 导出模板主文件的公共内容：模板行、图片资源、多语言
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractTplXml implements IPrintBaseXml {

	private String id;
	private String number;
	private long modifyVersion;
	private String data;
	/**
	 * copyFrom replaces this list with the caller's list reference rather than a copy.
	 */
	@XmlElementWrapper(name = "resources")
	@XmlElement(name = "resource")
	private List<TplResource> resources = new ArrayList<>();
	/**
	 * Starts as an empty mutable list, as IPrintBaseXml requires; setMetaLangList can replace it.
	 */
	@XmlElementWrapper(name = "metaLangs")
	@XmlElement(name = "metaLang")
	private List<PrintMetaLangXml> metaLangList = new ArrayList<>();

	void copyFrom(AbstractDesignMetadata tplObj, List<TplResource> resources) {
		this.id = tplObj.getId();
		this.number = tplObj.getNumber();
		this.modifyVersion = tplObj.getModifyVersion();
		this.data = tplObj.getData();
		this.resources = resources;
	}

	/**
	 * 名称取各语言文件的名称，没有语言文件时取模板数据中的名称
	 */
	@SuppressWarnings("unchecked")
	void copyTo(AbstractDesignMetadata tplObj) {
		tplObj.setId(id);
		tplObj.setNumber(number);
		tplObj.setModifyVersion(modifyVersion);
		tplObj.setData(data);
		LocaleString name = new LocaleString();
		// Each language entry adds its name under its locale id, so zh_CN and en_US entries give a
		// two-entry name. When a locale id repeats, the later entry overwrites the earlier one.
		for (PrintMetaLangXml lang : metaLangList) {
			name.put(lang.getLocalId(), lang.getName());
		}
		// With no language entries, the name map from the data JSON's "name" field is used
		// instead. A missing or non-map value leaves the name empty.
		if (name.isEmpty()) {
			Object dataName = ((Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class)).get("name");
			if (dataName instanceof Map) {
				name.putAll((Map<String, String>) dataName);
			}
		}
		tplObj.setlName(name);
	}

	/**
	 * 一个语言行写一个 <编码>_<语言>.prtx 文件
	 */
	static void writeLangFile(String localPath, PrintMetadata metadata, AbstractDesignMetadataL langTpl)
			throws IOException, JAXBException {
		PrintMetaLangXml langXml = new PrintMetaLangXml();
		langXml.setId(langTpl.getId());
		langXml.setNumber(metadata.getKey());
		langXml.setLocalId(langTpl.getLocaleId());
		langXml.setName(langTpl.getName());
		langXml.setData(langTpl.getData());
		// For example, key P001 with locale en_US gives P001_en_US.prtx under localPath. An
		// existing file of that name is overwritten.
		String fileName = localPath + File.separator + metadata.getKey() + "_" + langTpl.getLocaleId() + ".prtx";
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
			// Creates a new JAXBContext and marshaller on every call and writes the XML as UTF-8.
			JAXBContext.newInstance(PrintMetaLangXml.class).createMarshaller().marshal(langXml, writer);
		}
	}

	@Override
	public String getNumber() {
		return number;
	}

	public List<TplResource> getResources() {
		return resources;
	}

	@Override
	public List<PrintMetaLangXml> getMetaLangList() {
		return metaLangList;
	}

	@Override
	public void setMetaLangList(List<PrintMetaLangXml> metaLangList) {
		this.metaLangList = metaLangList;
	}
}
