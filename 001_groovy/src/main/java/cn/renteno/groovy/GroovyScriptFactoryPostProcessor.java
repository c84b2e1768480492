/*
 * Tells Spring's script post processor where a script bean's source comes from, based on the
 * prefix of its locator. "inline:" treats the rest of the locator as the script text. "database:"
 * fetches the script by bean name from the injected GroovyScriptFactory. Any other locator is
 * loaded as a resource.
 */
package cn.renteno.groovy;

import cn.renteno.groovy.script.GroovyScriptFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.scripting.ScriptSource;
import org.springframework.scripting.support.ResourceScriptSource;
import org.springframework.scripting.support.ScriptFactoryPostProcessor;
import org.springframework.scripting.support.StaticScriptSource;
import org.springframework.stereotype.Service;

@Service
public class GroovyScriptFactoryPostProcessor extends ScriptFactoryPostProcessor {

    @Autowired
    private GroovyScriptFactory groovyScriptFactory;

    @Override
    protected ScriptSource convertToScriptSource(String beanName, String scriptSourceLocator, ResourceLoader resourceLoader) {
        if(scriptSourceLocator.startsWith("inline:")){
            // For example "inline:return 1" yields the script text "return 1", with the bean name
            // used as the source's class name.
            return new StaticScriptSource(scriptSourceLocator.substring("inline:".length()), beanName);
        }
        // scripts held by the GroovyScriptFactory, looked up by bean name
        if (scriptSourceLocator.startsWith("database:")) {
            // For example "database:orderParser" gives the key "orderParser".
            String groovyTagId = StringUtils.substringAfter(scriptSourceLocator, "database:");
            return new DatabaseScriptSource(groovyTagId, groovyScriptFactory);
        }
        // Any other locator, such as a classpath path, is opened through Spring's resource loader.
        return new ResourceScriptSource(resourceLoader.getResource(scriptSourceLocator));
    }
}
