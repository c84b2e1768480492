/*
 * Turns script rows read through DBGroovyScriptMapper into GroovyScript objects and hands them to
 * the factory and the bean reader. A null time marks the startup load, where the scripts are
 * loaded directly. A non-null time marks a scheduled reload, where the bean names in the batch are
 * unloaded first and then loaded again. The reader's messages go back to the caller for logging.
 */
package cn.renteno.groovy.mysql;

import cn.renteno.groovy.GroovyScriptBeanReader;
import cn.renteno.groovy.mysql.mapper.DBGroovyScriptMapper;
import cn.renteno.groovy.mysql.model.DBGroovyScript;
import cn.renteno.groovy.script.GroovyScript;
import cn.renteno.groovy.script.GroovyScriptFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class GroovyScriptLoadingMysql {
    private static final Logger log = LoggerFactory.getLogger(GroovyScriptLoadingMysql.class);
    @Autowired
    private DBGroovyScriptMapper dbGroovyScriptMapper;
    @Autowired
    private GroovyScriptBeanReader groovyScriptBeanReader;
    @Autowired
    private GroovyScriptFactory groovyScriptFactory;

    public Set<String> loadingGroovyScriptFromMysql(String systemLabel,Date lastGmtModify) throws ParserConfigurationException, IOException, TransformerException, SAXException {
        List<DBGroovyScript> dbGroovyScripts = dbGroovyScriptMapper.selectGroovyScript(systemLabel,lastGmtModify);
        // When nothing matches, the method returns null instead of an empty set, so callers must
        // accept null.
        if(dbGroovyScripts==null||dbGroovyScripts.isEmpty()){
            log.info("loading groovy script from mysql,is empty");
            return null;
        }
        // Each row's code becomes the script id, and its bean name is kept for the unload step.
        Set<GroovyScript> scripts = dbGroovyScripts.stream().map(script -> GroovyScript.builder()
                .id(script.getCode())
                .beanName(script.getBeanName())
                .groovyContent(script.getGroovyScript())
                .build()).collect(Collectors.toSet());
        // The factory receives only this batch, and it gets it before the reader loads it.
        groovyScriptFactory.setScripts(scripts);
        // After startup the batch's names may be defined already: free them before reloading.
        if (lastGmtModify != null) {
            groovyScriptBeanReader.unloadScript(scripts.stream().map(GroovyScript::getBeanName).collect(Collectors.toSet()));
        }
        return groovyScriptBeanReader.loadScript(scripts);
    }
}
