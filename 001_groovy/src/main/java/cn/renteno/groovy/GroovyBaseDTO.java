package cn.renteno.groovy;

import java.io.Serializable;

/**
 * Serializable base of the library's models; it declares no fields.
 */
public class GroovyBaseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

}
