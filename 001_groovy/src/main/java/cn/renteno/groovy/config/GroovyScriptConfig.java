/*
 * Loads the Groovy scripts listed under spring.groovy.config at startup when enable is true. It
 * first hands the script set to the GroovyScriptFactory, then asks GroovyScriptBeanReader to
 * register them as beans, and finally logs the loaded scripts and the GroovyParser beans found.
 */
package cn.renteno.groovy.config;

import cn.renteno.groovy.BeanElement;
import cn.renteno.groovy.GroovyScriptBeanReader;
import cn.renteno.groovy.engine.GroovyParser;
import cn.renteno.groovy.script.GroovyScript;
import cn.renteno.groovy.script.GroovyScriptFactory;

import java.io.IOException;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.xml.sax.SAXException;

@Configuration
@ConfigurationProperties(prefix = "spring.groovy.config")
@Data
public class GroovyScriptConfig {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptConfig.class);
    /**
     * 是否开启动态执行groovy的功能
     */
    private boolean enable;
    /**
     * Bound from the groovy-scripts entries under spring.groovy.config; each script's bean name
     * becomes the name of the bean it defines.
     */
    private Set<GroovyScript> groovyScripts;
    @Autowired
    private GroovyScriptBeanReader groovyScriptBeanReader;
    @Autowired
    private GroovyScriptFactory groovyScriptFactory;

    /**
     * Runs once after properties are bound and both collaborators are injected.
     */
    @PostConstruct
    public void loadingGroovyScript() {
        log.info("groovy script loading from config,enable:{}", enable);
        if (!enable) {
            return;
        }
        // The factory must hold the scripts before loadScript, because the "database:" locators it
        // generates are resolved through this factory.
        groovyScriptFactory.setScripts(groovyScripts);
        // Stays null when loading throws one of the caught exceptions; the log then prints null
        // instead of a joined list.
        Set<String> msgs = null;
        try {
            msgs = groovyScriptBeanReader.loadScript(groovyScripts);
        } catch (ParserConfigurationException | IOException | TransformerException | SAXException e) {
            log.error("groovy script loading from config exception", e);
        }
        // Runs even after a failed load, so the log still shows whatever GroovyParser beans exist.
        Set<BeanElement> elements = groovyScriptBeanReader.getBeans(GroovyParser.class);
        log.info("groovy script loading from config finished:{},Beans:{}", StringUtils.join(msgs, ","), elements);
    }

}
