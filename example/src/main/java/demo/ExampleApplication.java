/*
 * Web application that serves POST /groovy/parse: the request's scriptId is looked up in the
 * GroovyScriptFactory to find the bean name of its script, and the GroovyParser bean of that name
 * in the context parses the same request. For scriptId "1" mapped to echoParser, the echoParser
 * bean answers.
 */
package demo;

import cn.renteno.groovy.engine.GroovyBaseRequestDTO;
import cn.renteno.groovy.engine.GroovyBaseResponseDTO;
import cn.renteno.groovy.engine.GroovyParser;
import cn.renteno.groovy.script.GroovyScriptFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    private GroovyScriptFactory groovyScriptFactory;
    @Autowired
    private ApplicationContext applicationContext;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @SuppressWarnings("unchecked")
    @PostMapping("/groovy/parse")
    public GroovyBaseResponseDTO parse(@RequestBody GroovyBaseRequestDTO request) {
        String beanName = groovyScriptFactory.getByScriptId(request.getScriptId()).getBeanName();
        // The bean must already be loaded and be a GroovyParser, or getBean throws.
        return applicationContext.getBean(beanName, GroovyParser.class).parse(request);
    }
}
