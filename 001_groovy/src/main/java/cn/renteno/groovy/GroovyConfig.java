/*
 * Spring configuration that scans the cn.renteno.groovy package and provides an in-memory
 * GroovyScriptFactory as the default script store.
 */
package cn.renteno.groovy;

import cn.renteno.groovy.script.GroovyScriptFactory;
import cn.renteno.groovy.script.GroovyScriptMemoryFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "cn.renteno.groovy")
public class GroovyConfig {

    private static final Logger log = LoggerFactory.getLogger(GroovyConfig.class);
    /**
     * ConditionalOnMissingBean means this default is created only when the context has no other
     * GroovyScriptFactory bean, so an application can supply its own.
     */
    @Bean
    @ConditionalOnMissingBean
    public GroovyScriptFactory groovyScriptMemoryFactory() {
        return new GroovyScriptMemoryFactory();
    }

}
