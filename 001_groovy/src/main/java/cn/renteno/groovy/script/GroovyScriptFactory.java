package cn.renteno.groovy.script;

import java.util.Set;

public interface GroovyScriptFactory {

    /**
     * Scripts that are equal by GroovyScript.equals collapse into one entry of this Set.
     */
    void setScripts(Set<GroovyScript> scriptsSet);

    /**
     * Query groovy script
     * by alias
     *
     * @param beanName groovy script name
     * @return groovy script
     */
    GroovyScript getByBeanName(String beanName);

    GroovyScript getByScriptId(String scriptId);

}
