/*
 * Converts a flat map of signal parameters to and from XML. Each entry becomes a child element of
 * a single root element, using the key as the tag and the value as the text. Decoding reads only
 * the root's direct children back into a HashMap. For example, {cmd=login} encodes as a root
 * element containing one cmd element with the text login.
 */
package com.shenzhouying.dom4jXml;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 信令的XML编解码：参数表的每一项是根元素下的一个子元素
 */
public final class XmlTool {

    /** 参数表转为XML文档，声明为UTF-8，null值写为空 */
    public static String xmlEncoder(Map<String, String> params) {
        // asXML on a dom4j Document starts with the XML declaration, so the output is a full
        // document and not just the root element.
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("root");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Children appear in the map's iteration order, so a HashMap gives no fixed element
            // order.
            root.addElement(entry.getKey()).setText(entry.getValue() == null ? "" : entry.getValue());
        }
        return document.asXML();
    }

    /** XML文档根元素的子元素转为参数表 */
    public static Map<String, String> xmlDecoder(String xml) throws DocumentException {
        Map<String, String> map = new HashMap<String, String>();
        // parseText throws DocumentException on malformed text. Only direct children are read, and
        // getText returns an element's own text without its nested elements.
        for (Element element : DocumentHelper.parseText(xml).getRootElement().elements()) {
            // When two children share a name, the later one overwrites the earlier in the map.
            map.put(element.getName(), element.getText());
        }
        return map;
    }
}
