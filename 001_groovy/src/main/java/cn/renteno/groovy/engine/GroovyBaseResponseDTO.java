/*
 * Empty response base type that adds no fields beyond GroovyBaseDTO.
 */
package cn.renteno.groovy.engine;

import cn.renteno.groovy.GroovyBaseDTO;

import lombok.Data;

@Data
public class GroovyBaseResponseDTO extends GroovyBaseDTO {

}
