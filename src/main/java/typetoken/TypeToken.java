package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Forces clients to create a
 * subclass of this class which enables retrieval the type information even at
 * runtime.
 *
 * <p>
 * For example, to create a type literal for {@code List<String>}, you can
 * create an empty anonymous inner class:
 *
 * <pre> {@code
 *
 * TypeToken<List<String>> list = new TypeToken<List<String>>() {};
 * }</pre>
 */
public class TypeToken<T> {
    /**
     * Derived once from the canonical type in each constructor and never reassigned; hashCode
     * returns the cached hash.
     */
    final Type type;
    final Class<? super T> rawType;
    final int hash;

    /**
     * Constructs a new type literal. Derives represented class from type
     * parameter.
     *
     * <p>Clients create an empty anonymous subclass. Doing so embeds the type
     * parameter in the anonymous class's type hierarchy so we can reconstitute it
     * at runtime despite erasure.
     */
    @SuppressWarnings("unchecked")
    protected TypeToken() {
        // getClass() is the anonymous subclass, so its generic superclass still carries the type
        // argument that erasure drops from T.
        this.type = captureSuperclassType(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    /**
     * Constructs a type literal manually.
     */
    @SuppressWarnings("unchecked")
    TypeToken(Type type) {
        // A null type throws here, before any field is set.
        $Gson$Preconditions.checkNotNull(type);
        // Canonicalizing makes tokens built from different Type implementations of the same type
        // compare and hash alike.
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    /**
     * Returns type literal for {@code type}.
     */
    public static <T> TypeToken<T> of(Class<T> type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns type literal for {@code type}. Note that this results in an object
     * whose type is {@code TypeToken<capture of ?>}.
     */
    public static TypeToken<?> ofType(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns the first type argument of the generic superclass of the given class.
     */
    static Type captureSuperclassType(Class<?> superclass) {
        Type type = superclass.getGenericSuperclass();

        // Only the direct superclass is read, so a subclass must extend TypeToken with a concrete
        // argument itself; a raw subclass fails here.
        if (type instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterizedType = (ParameterizedType) type;

        // Index 0 is right because TypeToken declares exactly one type parameter.
        return $Gson$Types.canonicalize(parameterizedType.getActualTypeArguments()[0]);
    }

    /**
     * Returns the raw (non-generic) type for this type.
     */
    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type getType() {
        return type;
    }

    /**
     * Equality looks only at the type, so of(String.class) equals new TypeToken<String>() {}.
     */
    @Override public final boolean equals(Object o) {
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override public final int hashCode() {
        return this.hash;
    }

    @Override public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
