/*
 * Abstract Orika mapper: subclasses register class maps in configure, which ConfigurableMapper
 * invokes during initialization.
 */
package cn.renteno.groovy.engine;

import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.impl.ConfigurableMapper;

public abstract class GroovyObjMapping extends ConfigurableMapper {

    protected abstract void configure(MapperFactory factory);

}
