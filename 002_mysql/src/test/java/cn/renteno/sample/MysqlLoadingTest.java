/*
 * Boot tests of loading scripts from a groovy_script table, with the scheduler on, label "test"
 * and a cron firing every second. Before the context starts, rowsBeforeStartup creates the table
 * and inserts five rows, and the datasource properties point Spring at the same database. The
 * tests change rows through jdbc and then poll the loaded beans with awaitParse, since reloads
 * happen on the scheduler's thread. The loading bean is a spy, so one test can make it fail for a
 * while and then restore it.
 */
package cn.renteno.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.reset;

import cn.renteno.groovy.engine.GroovyBaseRequestDTO;
import cn.renteno.groovy.engine.GroovyParser;
import cn.renteno.groovy.mysql.GroovyScriptLoadingMysql;
import cn.renteno.groovy.mysql.mapper.DBGroovyScriptMapper;

import groovy.lang.GroovyObject;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Needs the MariaDB database that .ci/run creates; -Ddb.url, -Ddb.user and -Ddb.password point
 * elsewhere.
 */
@SpringBootTest(classes = MysqlLoadingTest.TestApp.class, properties = {
        "spring.groovy.mysql-script.scheduler.enable=true",
        "spring.groovy.mysql-script.scheduler.system-label=test",
        "spring.groovy.mysql-script.scheduler.cron=* * * * * ?"})
class MysqlLoadingTest {

    @SpringBootApplication
    static class TestApp {
    }

    // Each setting falls back to its default when the system property is absent; jdbc is static so
    // the @BeforeAll method can use it before the context exists.
    static final String URL = System.getProperty("db.url", "jdbc:mysql://localhost:3306/groovy_test");
    static final String USER = System.getProperty("db.user", "groovy");
    static final String PASSWORD = System.getProperty("db.password", "groovy");
    static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, USER, PASSWORD));

    @Autowired
    private ApplicationContext context;
    @SpyBean
    private GroovyScriptLoadingMysql groovyScriptLoadingMysql;
    @Autowired
    private DBGroovyScriptMapper dbGroovyScriptMapper;

    @DynamicPropertySource
    static void datasource(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> URL);
        registry.add("spring.datasource.username", () -> USER);
        registry.add("spring.datasource.password", () -> PASSWORD);
    }

    @BeforeAll
    static void rowsBeforeStartup() {
        // Runs the schema script and then empties the table, so each run starts from exactly the
        // five rows below.
        new ResourceDatabasePopulator(new ClassPathResource("groovy_script.sql")).execute(jdbc.getDataSource());
        jdbc.update("DELETE FROM groovy_script");
        // Bean names are code plus "Parser", e.g. aParser; only row b gets label "other", so
        // startup must skip it.
        for (String code : new String[] {"a", "b", "c", "d", "e"}) {
            jdbc.update("INSERT INTO groovy_script (code, bean_name, groovy_script, system_label) VALUES (?, ?, ?, ?)",
                    code, code + "Parser", script(code), code.equals("b") ? "other" : "test");
        }
    }

    static String script(String word) {
        return "import cn.renteno.groovy.engine.*\n"
                + "class P implements GroovyParser<GroovyBaseRequestDTO, R> { R parse(GroovyBaseRequestDTO req) { new R(text: '" + word + " ' + req.scriptId) } }\n"
                + "class R extends GroovyBaseResponseDTO { String text }";
    }

    @SuppressWarnings("unchecked")
    private String parse(String beanName) {
        GroovyBaseRequestDTO req = new GroovyBaseRequestDTO();
        // With scriptId "x" the scripts answer word plus " x", e.g. "a x".
        req.setScriptId("x");
        return (String) ((GroovyObject) context.getBean(beanName, GroovyParser.class).parse(req)).getProperty("text");
    }

    /**
     * Waits up to ten seconds for scheduled loads to serve the expected answer.
     */
    private void awaitParse(String beanName, String expected) throws InterruptedException {
        String answer = null;
        // At most 50 tries 200 ms apart, about ten seconds, stopping as soon as the answer
        // matches.
        for (int i = 0; i < 50 && !expected.equals(answer); i++) {
            Thread.sleep(200);
            try {
                answer = parse(beanName);
            } catch (RuntimeException reloading) {
                answer = null;
            }
        }
        assertEquals(expected, answer);
    }

    @Test
    void startupLoadsOnlyRowsOfTheLabel() throws Exception {
        assertEquals("a x", parse("aParser"));
        assertFalse(context.containsBean("bParser"));
        // A label with no rows gives null.
        assertNull(groovyScriptLoadingMysql.loadingGroovyScriptFromMysql("no-such-label", null));
    }

    @Test
    void scheduledLoadServesModifiedRow() throws Exception {
        assertEquals("c x", parse("cParser"));
        // Raising gmt_modify is what lets the scheduled load see row c as changed.
        jdbc.update("UPDATE groovy_script SET groovy_script = ?, gmt_modify = NOW(3) WHERE code = 'c'", script("changed"));
        awaitParse("cParser", "changed x");
    }

    @Test
    void unmarkedChangeWaitsForUpdateReloadById() throws Exception {
        // gmt_modify is left as it was, and after more than two cron ticks the old answer "d x" is
        // still served.
        jdbc.update("UPDATE groovy_script SET groovy_script = ? WHERE code = 'd'", script("marked"));
        Thread.sleep(2500);
        assertEquals("d x", parse("dParser"));
        Long id = jdbc.queryForObject("SELECT id FROM groovy_script WHERE code = 'd'", Long.class);
        // updateReloadById reports one updated row for the single id, and the scheduler then
        // serves the new text.
        assertEquals(1, dbGroovyScriptMapper.updateReloadById(Collections.singleton(id)));
        awaitParse("dParser", "marked x");
    }

    @Test
    void failedScheduledLoadIsRetriedFromTheSameTime() throws Exception {
        // Every scheduled load throws for about 1.5 s while row e is changed; after reset the real
        // method runs again.
        doThrow(new IOException("database down")).when(groovyScriptLoadingMysql).loadingGroovyScriptFromMysql(any(), any());
        jdbc.update("UPDATE groovy_script SET groovy_script = ?, gmt_modify = NOW(3) WHERE code = 'e'", script("retried"));
        Thread.sleep(1500);
        reset(groovyScriptLoadingMysql);
        // The change made during the failures must still be loaded, so a failed run does not move
        // the load point past it.
        awaitParse("eParser", "retried x");
    }
}
