/*
 * Checks TypeToken, which reads the type argument of an anonymous subclass: the captured
 * List<String> type and its toString, equality and hash codes against of and ofType, and the
 * RuntimeException thrown for a raw subclass.
 */
package typetoken;

import static org.junit.Assert.*;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import org.junit.Test;

public class TypeTokenTest {
    @Test public void anonymousSubclassCapturesTheTypeArgument() {
        // The empty braces make an anonymous subclass, whose generic superclass keeps List<String>
        // at run time.
        TypeToken<List<String>> token = new TypeToken<List<String>>() {};
        assertEquals(List.class, token.getRawType());
        ParameterizedType type = (ParameterizedType) token.getType();
        assertEquals(String.class, type.getActualTypeArguments()[0]);
        assertEquals("java.util.List<java.lang.String>", token.toString());
    }

    @Test public void ofAndOfTypeEqualTheSubclassLiteral() {
        TypeToken<String> literal = new TypeToken<String>() {};
        assertEquals(literal, TypeToken.of(String.class));
        assertEquals(literal.hashCode(), TypeToken.ofType(String.class).hashCode());
        assertNotEquals(literal, TypeToken.of(Integer.class));
    }

    @SuppressWarnings("rawtypes")
    @Test public void rawSubclassIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TypeToken() {});
        assertEquals("Missing type parameter.", e.getMessage());
    }
}
