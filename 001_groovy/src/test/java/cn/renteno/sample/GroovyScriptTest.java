/*
 * Spring Boot tests of loading Groovy scripts as GroovyParser beans. TestApp imports
 * script-factories.xml, which the tests expect to supply echoParser under script id "1", plus
 * inlineParser and classpathParser. Each test adds scripts to the one shared GroovyScriptFactory
 * with setScripts and then loads, unloads or reloads them through GroovyScriptBeanReader. Every
 * test in this class shares one context, so new scripts use ids 2 to 4, apart from "1".
 * OwnFactoryApp is started separately to check startup with an application-supplied factory.
 */
package cn.renteno.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renteno.groovy.BeanElement;
import cn.renteno.groovy.GroovyScriptBeanReader;
import cn.renteno.groovy.engine.GroovyBaseRequestDTO;
import cn.renteno.groovy.engine.GroovyObjMapping;
import cn.renteno.groovy.engine.GroovyParser;
import cn.renteno.groovy.script.GroovyScript;
import cn.renteno.groovy.script.GroovyScriptFactory;
import cn.renteno.groovy.script.GroovyScriptMemoryFactory;

import groovy.lang.GroovyObject;

import java.util.Collections;
import java.util.Set;

import ma.glasnost.orika.MapperFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@SpringBootTest(classes = GroovyScriptTest.TestApp.class)
class GroovyScriptTest {

    @SpringBootApplication
    @ImportResource("classpath:script-factories.xml")
    static class TestApp {
    }

    /**
     * Not part of TestApp: it is only started by its own SpringApplicationBuilder runs, and it
     * defines the sole GroovyScriptFactory bean, named ownFactory.
     */
    @Configuration
    @EnableAutoConfiguration
    static class OwnFactoryApp {
        @Bean
        GroovyScriptFactory ownFactory() {
            return new GroovyScriptMemoryFactory();
        }
    }

    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private GroovyScriptBeanReader reader;
    @Autowired
    private GroovyScriptFactory factory;

    /**
     * The Groovy source answers with the word, a space and the request's scriptId, so script("2",
     * "helloParser", "hello") parsed with scriptId "2" gives "hello 2".
     */
    static GroovyScript script(String id, String beanName, String word) {
        return new GroovyScript(id, beanName, "import cn.renteno.groovy.engine.*\n"
                + "class P implements GroovyParser<GroovyBaseRequestDTO, R> { R parse(GroovyBaseRequestDTO req) { new R(text: '" + word + " ' + req.scriptId) } }\n"
                + "class R extends GroovyBaseResponseDTO { String text }");
    }

    @SuppressWarnings("unchecked")
    private String parse(String beanName, String scriptId) {
        GroovyBaseRequestDTO req = new GroovyBaseRequestDTO();
        req.setScriptId(scriptId);
        return (String) ((GroovyObject) context.getBean(beanName, GroovyParser.class).parse(req)).getProperty("text");
    }

    @Test
    void configuredScriptIsParserBeanFoundByScriptId() {
        assertEquals("echoParser", factory.getByScriptId("1").getBeanName());
        assertEquals("echo 1", parse(factory.getByScriptId("1").getBeanName(), "1"));
    }

    @Test
    void loadUnloadAndReloadChangedScript() throws Exception {
        GroovyScript hello = script("2", "helloParser", "hello");
        // The factory is given the script first and the reader loads it after, the order every
        // test here follows.
        factory.setScripts(Collections.singleton(hello));
        // loadScript answers with one "id:beanName" string per loaded script, here
        // "2:helloParser".
        assertEquals(Collections.singleton("2:helloParser"), reader.loadScript(Collections.singleton(hello)));
        assertEquals("hello 2", parse("helloParser", "2"));
        // setScripts keeps the scripts it is not given
        assertEquals("echoParser", factory.getByScriptId("1").getBeanName());

        // Same id and bean name as hello, so setScripts replaces both map entries rather than
        // adding a second script.
        GroovyScript bye = script("2", "helloParser", "bye");
        factory.setScripts(Collections.singleton(bye));
        // The set includes a name that was never loaded, and the test expects unloadScript to pass
        // over it without throwing.
        reader.unloadScript(Set.of("helloParser", "neverLoaded"));
        assertFalse(context.containsBeanDefinition("helloParser"));
        // After unloading, loading the same bean name again picks up the replaced text, giving
        // "bye 2" instead of "hello 2".
        reader.loadScript(Collections.singleton(bye));
        assertEquals("bye 2", parse("helloParser", "2"));
    }

    @Test
    void getBeansNamesParsersAndTheirClasses() {
        // getBeans pairs each bean of the given type with its class name, e.g. echoParser with
        // EchoParser.
        Set<BeanElement> beans = reader.getBeans(GroovyParser.class);
        assertTrue(beans.contains(new BeanElement("echoParser", "EchoParser")), beans.toString());
        assertTrue(beans.contains(new BeanElement("classpathParser", "ClasspathParser")), beans.toString());
        assertTrue(reader.getBeans(BeanElement.class).isEmpty());
    }

    @Test
    void badScriptsAreRefusedBeforeAnyDefinition() {
        GroovyScript good = script("3", "goodParser", "good");
        GroovyScript broken = new GroovyScript("4", "brokenParser", "class Broken {");
        factory.setScripts(Set.of(good, broken));
        // One script that does not compile makes the whole set fail, and the next asserts show
        // that the good script got no bean definition either.
        assertThrows(Exception.class, () -> reader.loadScript(Set.of(good, broken)));
        assertFalse(context.containsBeanDefinition("goodParser"));
        assertFalse(context.containsBeanDefinition("brokenParser"));
        assertThrows(IllegalArgumentException.class, () -> reader.loadScript(Collections.emptySet()));
        assertThrows(IllegalArgumentException.class, () -> reader.loadScript(null));
    }

    @Test
    void scriptFactoryBeansWithInlineAndClasspathLocators() {
        assertEquals("inline", parse("inlineParser", "x"));
        assertEquals("classpath", parse("classpathParser", "x"));
    }

    @Test
    void appFactoryReplacesMemoryFactoryAndEmptyConfigFailsStartup() {
        // --spring.config.name=none stops the test's application properties from being read, so
        // the groovy config property stays unset and no parsers are created.
        try (ConfigurableApplicationContext own = new SpringApplicationBuilder(OwnFactoryApp.class).web(WebApplicationType.NONE)
                .run("--spring.config.name=none")) {
            assertEquals(Set.of("ownFactory"), own.getBeansOfType(GroovyScriptFactory.class).keySet());
            assertTrue(own.getBeansOfType(GroovyParser.class).isEmpty());
        }
        // Setting spring.groovy.config.enable=true makes startup load scripts from ownFactory,
        // which was never given any, so the run fails.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(OwnFactoryApp.class).web(WebApplicationType.NONE).run("--spring.config.name=none", "--spring.groovy.config.enable=true"));
        // Startup wraps the failure in outer exceptions, so the loop walks getCause to the
        // innermost one to check its message.
        while (e.getCause() != null) {
            e = (Exception) e.getCause();
        }
        assertEquals("groovy script config is empty", e.getMessage());
    }

    @Test
    void objMappingMapsWithItsClassMap() {
        GroovyObjMapping mapping = new GroovyObjMapping() {
            @Override
            protected void configure(MapperFactory factory) {
                // Orika maps GroovyScript.id to BeanElement.className, and byDefault maps fields
                // of the same name, so ("1", "echoParser", "x") becomes BeanElement("echoParser",
                // "1").
                factory.classMap(GroovyScript.class, BeanElement.class).field("id", "className").byDefault().register();
            }
        };
        assertEquals(new BeanElement("echoParser", "1"), mapping.map(new GroovyScript("1", "echoParser", "x"), BeanElement.class));
    }
}
