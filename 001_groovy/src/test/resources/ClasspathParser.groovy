import cn.renteno.groovy.engine.*

class ClasspathParser implements GroovyParser<GroovyBaseRequestDTO, ClasspathResponse> {
    ClasspathResponse parse(GroovyBaseRequestDTO req) { new ClasspathResponse(text: 'classpath') }
}

class ClasspathResponse extends GroovyBaseResponseDTO { String text }
