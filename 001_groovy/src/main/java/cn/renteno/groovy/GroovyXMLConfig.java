/*
 * Builds Spring beans XML text in memory, one lang:groovy bean per script. The private constructor
 * starts a namespace-aware DOM whose root beans element carries an xsi:schemaLocation naming the
 * beans and lang schemas. Callers go through builder(), chain any number of config calls, then
 * call build(). build() serializes the shared document without clearing it, so a second build
 * after more config calls also holds the earlier beans.
 */
package cn.renteno.groovy;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a Spring beans XML document with one lang:groovy bean per config call.
 */
public class GroovyXMLConfig {

    private static final String BEANS_NS = "http://www.springframework.org/schema/beans";
    private static final String LANG_NS = "http://www.springframework.org/schema/lang";

    private final Document document;
    private final Element beans;

    private GroovyXMLConfig() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().newDocument();
        beans = document.createElementNS(BEANS_NS, "beans");
        // The schemaLocation value is space-separated pairs of namespace and XSD location: beans
        // namespace, its spring-beans.xsd, lang namespace, its spring-lang.xsd.
        beans.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
                BEANS_NS + " " + BEANS_NS + "/spring-beans.xsd " + LANG_NS + " " + LANG_NS + "/spring-lang.xsd");
        document.appendChild(beans);
    }

    public static GroovyXMLConfig builder() throws ParserConfigurationException {
        return new GroovyXMLConfig();
    }

    /**
     * Elements are appended in call order, and a repeated beanName is not checked, so it yields
     * two elements with the same id.
     */
    public GroovyXMLConfig config(String beanName, String scriptSourceLocator) {
        Element groovy = document.createElementNS(LANG_NS, "lang:groovy");
        // Both attributes are set without a namespace, as plain attributes of the lang:groovy
        // element.
        groovy.setAttribute("id", beanName);
        groovy.setAttribute("script-source", scriptSourceLocator);
        beans.appendChild(groovy);
        return this;
    }

    public String build() throws TransformerException {
        StringWriter writer = new StringWriter();
        // newTransformer() with no stylesheet is the identity transform, so the DOM is written out
        // as is into the StringWriter.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
