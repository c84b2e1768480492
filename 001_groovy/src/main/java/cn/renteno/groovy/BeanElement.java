package cn.renteno.groovy;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BeanElement extends GroovyBaseDTO {
    @NotBlank
    private String beanName;
    /**
     * Filled by GroovyScriptBeanReader.getBeans with the canonical class name, not the simple
     * name.
     */
    private String classSimpleName;
}
