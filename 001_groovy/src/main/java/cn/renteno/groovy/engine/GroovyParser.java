package cn.renteno.groovy.engine;

/**
 * The type bounds make every parser take a request that carries a scriptId.
 */
public interface GroovyParser<REQ extends GroovyBaseRequestDTO, RES extends GroovyBaseResponseDTO> {

    /**
     * parse
     *
     * @param req params
     * @return view object
     */
    RES parse(REQ req);

}
