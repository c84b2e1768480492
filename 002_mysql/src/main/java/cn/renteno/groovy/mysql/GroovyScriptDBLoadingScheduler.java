/*
 * Loads Groovy scripts from MySQL once at startup and then on a cron schedule, passing each load
 * to GroovyScriptLoadingMysql. The startup load in afterPropertiesSet passes no time, so it asks
 * for every script of systemLabel. Each scheduled run passes lastGmtModify, the start time of the
 * last successful load. Both paths depend on the enable flag, which is bound with systemLabel from
 * the spring.groovy.mysql-script.scheduler properties.
 */
package cn.renteno.groovy.mysql;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.xml.sax.SAXException;

import tk.mybatis.spring.annotation.MapperScan;

@Configuration
@EnableScheduling
@MapperScan("cn.renteno.groovy.mysql.mapper")
@Data
@ConfigurationProperties(prefix = "spring.groovy.mysql-script.scheduler")
public class GroovyScriptDBLoadingScheduler implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(GroovyScriptDBLoadingScheduler.class);
    private boolean enable;
    private String systemLabel;
    @Autowired
    private GroovyScriptLoadingMysql groovyScriptLoadingMysql;
    /**
     * Static, so every instance of this class shares it. It stays null until a load succeeds, and
     * while it is null a scheduled run asks for all rows and skips unloading.
     */
    private static Date lastGmtModify;
    /**
     * The default means second 0, minute 0 of every hour.
     */
    @Value("${spring.groovy.mysql-script.scheduler.cron:0 0 0/1 * * ?}")
    private String cron;

    @Bean("groovyScriptDBLoadingTask")
    @ConditionalOnExpression("${spring.groovy.mysql-script.scheduler.enable:false}")
    public TaskScheduler groovyScriptDBLoadingTask() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(5);
        scheduler.setThreadNamePrefix("groovyScriptDBLoadingTask: ");
        scheduler.initialize();
        // The expression is parsed here, so a malformed cron value fails this bean's creation.
        Trigger trigger = new CronTrigger(cron);
        scheduler.schedule(() -> {
            log.info("groovy script loading from groovyScriptDBLoadingTask begin");
            Set<String> msgs = null;
            // Taken before the query, so a row modified while this load runs is fetched by the next.
            Date loadStart = new Date();
            try {
                msgs = groovyScriptLoadingMysql.loadingGroovyScriptFromMysql(this.systemLabel, this.lastGmtModify);
                // Set only when the load succeeded, so the next run retries from the same time.
                this.lastGmtModify = loadStart;
            } catch (ParserConfigurationException | IOException | TransformerException | SAXException e) {
                log.error("groovy script loading from groovyScriptDBLoadingTask exception", e);
            }
            // msgs stays null when the load threw or found no rows, and StringUtils.join then
            // yields null instead of throwing.
            log.info("groovy script loading from groovyScriptDBLoadingTask finished:{}", StringUtils.join(msgs, ";"));
        }, trigger);
        return scheduler;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("groovy script loading from mysql,enable:{}", enable);
        if (!enable) {
            return;
        }
        Date loadStart = new Date();
        try {
            // A null time asks for all rows and keeps GroovyScriptLoadingMysql from unloading
            // anything first.
            Set<String> msgs = groovyScriptLoadingMysql.loadingGroovyScriptFromMysql(this.systemLabel, null);
            this.lastGmtModify = loadStart;
            log.error("groovy script loading from mysql finished:{}", StringUtils.join(msgs, ";"));
        } catch (Exception e) {
            log.error("groovy script loading from mysql exceptoin", e);
        }
    }
}
