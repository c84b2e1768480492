/*
 * One groovy_script row; Lombok @Data adds accessors, equals, hashCode and toString, and id comes
 * from the table's identity column.
 */
package cn.renteno.groovy.mysql.model;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A row of the groovy_script table (schema: groovy_script.sql).
 */
@Data
@Table(name = "groovy_script")
public class DBGroovyScript {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String code;
    private String beanName;
    private String groovyScript;
    private String systemLabel;
    /**
     * The tests set gmt_modify with NOW(3) to mark a row as changed for the scheduled load.
     */
    private Date gmtModify;
}
