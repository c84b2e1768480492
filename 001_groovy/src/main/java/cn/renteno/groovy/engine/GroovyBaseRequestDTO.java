/*
 * Request base type that names a stored script by scriptId, which bean validation requires to be
 * non-blank.
 */
package cn.renteno.groovy.engine;

import cn.renteno.groovy.GroovyBaseDTO;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class GroovyBaseRequestDTO extends GroovyBaseDTO {

    @Schema(description = "脚本编号，对应DB中的配置")
    @NotBlank
    private String scriptId;

}
