/*
 * Registers Groovy script beans in a running Spring context and removes them again. loadScript
 * compiles each script's source and builds bean-definition XML that points every bean at a
 * "database:" locator. It loads that XML into the context's bean factory and then attaches each
 * GroovyScriptFactoryPostProcessor, so the new definitions are turned into script beans.
 * unloadScript removes the named definitions and then has those post processors release what they
 * built. All methods rely on the ApplicationContext that Spring injects, so none may run before it
 * is set.
 */
package cn.renteno.groovy;

import cn.renteno.groovy.script.GroovyScript;

import com.google.common.collect.Sets;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.groovy.GroovyBeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.xml.sax.SAXException;

@Component
public class GroovyScriptBeanReader implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptBeanReader.class);
    private ConfigurableApplicationContext applicationContext;
    /**
     * Static, so one loader is shared by every instance; its parent is this class's loader, which
     * lets scripts resolve application classes while compiling.
     */
    private static final GroovyClassLoader groovyClassLoader = new GroovyClassLoader(GroovyScriptBeanReader.class.getClassLoader());

    public Set<String> loadScript(Set<GroovyScript> scripts)
            throws ParserConfigurationException, IOException, SAXException, TransformerException {
        // A null or empty set fails here with IllegalArgumentException before anything is compiled
        // or registered.
        Assert.notEmpty(scripts, "groovy script config is empty");
        GroovyXMLConfig builder = GroovyXMLConfig.builder();
        for (GroovyScript script : scripts) {
            //加载groovy script content
            groovyClassLoader.parseClass(script.getGroovyContent());
            //加载parse bean data
            builder.config(script.getBeanName(), StringUtils.join("database:", script.getBeanName()));
        }
        // The compiled classes served only that check: drop them, so reloads don't keep them all.
        groovyClassLoader.clearCache();
        String xml = builder.build();
        //加载bean definition
        loadBeanDefinitions(xml);
        //post process
        addBeanPostProcessor();
        // Reports each loaded script as "id:beanName", e.g. id 3 with bean "orderParser" gives
        // "3:orderParser".
        return scripts.stream().map(script -> script.getId() + ":" + script.getBeanName()).collect(Collectors.toSet());
    }

    /**
     * Definitions are removed first, and only then are the script post processors destroyed.
     */
    public void unloadScript(Set<String> beanNames) {
        //destroy bean definition
        destroyBeanDefinition(beanNames);
        //destroy script bean factory post processor
        destroyScriptBeanFactory();
    }

    public Set<BeanElement> getBeans(Class<?> clazz) {
        String[] beanNames = applicationContext.getBeanNamesForType(clazz);
        // No bean of the type yields an empty set rather than null.
        if (beanNames == null || beanNames.length <= 0) {
            return Sets.newHashSet();
        }
        return Arrays.stream(beanNames)
                .map(beanName -> {
                    // getBean creates the bean if it does not exist yet, so listing can trigger
                    // script compilation and construction.
                    Object bean = applicationContext.getBean(beanName, clazz);
                    return BeanElement.builder().beanName(beanName).className(bean.getClass().getCanonicalName()).build();
                }).collect(Collectors.toSet());
    }

    private void loadBeanDefinitions(String xml) {
        // The context's bean factory must also be a BeanDefinitionRegistry, or this cast throws
        // ClassCastException.
        GroovyBeanDefinitionReader reader = new GroovyBeanDefinitionReader((BeanDefinitionRegistry) applicationContext.getBeanFactory());
        reader.loadBeanDefinitions(new GroovyByteArrayResource(xml.getBytes(StandardCharsets.UTF_8), "groovy_temp.xml"));
    }

    private void addBeanPostProcessor() {
        // Matches prototypes as well as singletons, without eagerly initialising beans to decide
        // their type.
        String[] postProcessorNames = applicationContext.getBeanFactory().getBeanNamesForType(GroovyScriptFactoryPostProcessor.class, true, false);
        for (String postProcessorName : postProcessorNames) {
            // Adding the post processor to the factory makes it take part in creating the script
            // beans defined by the XML just loaded.
            this.applicationContext.getBeanFactory().addBeanPostProcessor((BeanPostProcessor) this.applicationContext.getBean(postProcessorName));
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Only a ConfigurableApplicationContext is accepted, since loading definitions and adding
        // post processors need its bean factory.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }


    /**
     * A name that cannot be removed, such as one with no definition, is logged and skipped, so the
     * remaining names are still processed.
     */
    public void destroyBeanDefinition(Set<String> beanNames) {
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) this.applicationContext.getAutowireCapableBeanFactory();
        for (String beanName : beanNames) {
            try {
                beanFactory.removeBeanDefinition(beanName);
                log.info("groovy script destroy bean definition:{}", beanName);
            } catch (Exception e) {
                log.error("groovy script destroy bean definition exception. skip:{}", beanName, e);
            }
        }
    }

    /**
     * Calls destroy on every GroovyScriptFactoryPostProcessor bean, so the script objects it built
     * are released, not just their definitions.
     */
    public void destroyScriptBeanFactory() {
        String[] postProcessorNames = applicationContext.getBeanFactory().getBeanNamesForType(GroovyScriptFactoryPostProcessor.class, true, false);
        for (String postProcessorName : postProcessorNames) {
            GroovyScriptFactoryPostProcessor processor = (GroovyScriptFactoryPostProcessor) applicationContext.getBean(postProcessorName);
            processor.destroy();
        }
    }

    public ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
