package cn.renteno.groovy.script;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps scripts in memory by bean name and by id; setScripts adds or replaces and keeps the
 * others.
 */
public class GroovyScriptMemoryFactory implements GroovyScriptFactory {

    private final Map<String, GroovyScript> byBeanName = new ConcurrentHashMap<>();
    private final Map<String, GroovyScript> byScriptId = new ConcurrentHashMap<>();

    /**
     * A null set adds nothing, so the empty config fails later in loadScript.
     */
    @Override
    public void setScripts(Set<GroovyScript> scriptsSet) {
        if (scriptsSet == null) {
            return;
        }
        for (GroovyScript script : scriptsSet) {
            byBeanName.put(script.getBeanName(), script);
            byScriptId.put(script.getId(), script);
        }
    }

    @Override
    public GroovyScript getByBeanName(String beanName) {
        return byBeanName.get(beanName);
    }

    @Override
    public GroovyScript getByScriptId(String scriptId) {
        return byScriptId.get(scriptId);
    }
}
