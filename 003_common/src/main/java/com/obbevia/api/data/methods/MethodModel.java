package com.obbevia.api.data.methods;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * A method of a library, compared by value. For Java: the class in internal form
 * ({@code com/example/Foo}), the method name and the argument descriptor without the return type
 * ({@code (Ljava/lang/String;)}), as {@code com.obbevia.methods.MethodInfo} holds them. For Python:
 * the module ({@code pkg.mod}) as class name, the function as method name, no descriptor.
 */
@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MethodModel {

    private final String className;
    private final String methodName;
    private final String descriptor;

    @JsonCreator
    public MethodModel(@JsonProperty("className") String className,
                       @JsonProperty("methodName") String methodName,
                       @JsonProperty("descriptor") String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodModel)) {
            return false;
        }
        MethodModel other = (MethodModel) o;
        return Objects.equals(className, other.className)
                && Objects.equals(methodName, other.methodName)
                && Objects.equals(descriptor, other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, descriptor);
    }
}
