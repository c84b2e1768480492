/*
 * Carries one bean's registered name and the class name of its runtime instance, built when the
 * bean reader lists the beans of a type.
 */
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
     * Canonical name of the bean's class.
     */
    private String className;
}
