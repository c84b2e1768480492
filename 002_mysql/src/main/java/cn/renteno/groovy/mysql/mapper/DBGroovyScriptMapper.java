/*
 * Declares the MyBatis mapper for script rows. Generic CRUD comes from the tk.mybatis Mapper, and
 * the two custom statements bind their arguments by the @Param names.
 */
package cn.renteno.groovy.mysql.mapper;

import cn.renteno.groovy.mysql.model.DBGroovyScript;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DBGroovyScriptMapper extends Mapper<DBGroovyScript> {
    List<DBGroovyScript> selectGroovyScript(@Param("systemLabel") String systemLabel, @Param("lastGmtModify")Date lastGmtModify);

    int updateReloadById(@Param("ids") Set<Long> ids);
}
