/*
 * Data holder for one Groovy script: an id, a bean name and the script source, all required
 * non-blank.
 */
package cn.renteno.groovy.script;

import cn.renteno.groovy.GroovyBaseDTO;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's generated equals and hashCode compare only these three fields, not inherited ones,
 * which matters when scripts sit in a Set.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GroovyScript extends GroovyBaseDTO {

    @Schema(description = "groovy脚本Id")
    @NotBlank
    private String id;

    @Schema(description = "groovy脚本实例化对象名")
    @NotBlank
    private String beanName;

    @Schema(description = "groovy脚本内容")
    @NotBlank
    private String groovyContent;

}
