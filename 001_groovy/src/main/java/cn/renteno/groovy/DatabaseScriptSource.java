package cn.renteno.groovy;

import cn.renteno.groovy.script.GroovyScriptFactory;

import java.util.Objects;

import org.springframework.scripting.ScriptSource;

/**
 * Script text held by a GroovyScriptFactory under a bean name. The text is read from the factory
 * each time, since Spring's post-processor keeps one source per bean for good.
 */
public class DatabaseScriptSource implements ScriptSource {

    private final String beanName;
    private final GroovyScriptFactory groovyScriptFactory;
    private volatile String lastReadScript;

    public DatabaseScriptSource(String beanName, GroovyScriptFactory groovyScriptFactory) {
        this.beanName = beanName;
        this.groovyScriptFactory = groovyScriptFactory;
    }

    @Override
    public String getScriptAsString() {
        lastReadScript = groovyScriptFactory.getByBeanName(beanName).getGroovyContent();
        return lastReadScript;
    }

    @Override
    public boolean isModified() {
        return !Objects.equals(lastReadScript, groovyScriptFactory.getByBeanName(beanName).getGroovyContent());
    }

    @Override
    public String suggestedClassName() {
        return beanName;
    }

    @Override
    public String toString() {
        return "database:" + beanName;
    }
}
