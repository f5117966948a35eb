package com.obbevia.methods;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * A method named by its class (internal name, with slashes), its name and its descriptor without the
 * return type. Equality ignores the attributes, since callees are built without them.
 */
public final class MethodInfo {

  /**
   * Properties read from the access flags of a defined method.
   */
  public enum Attribute {
    ABSTRACT,
    SYNTHETIC
  }

  private final String className;
  private final String methodName;
  private final String desc;
  private final Set<Attribute> attributes;

  public MethodInfo(String className, String methodName, String desc) {
    this(className, methodName, desc, EnumSet.noneOf(Attribute.class));
  }

  public MethodInfo(String className, String methodName, String desc, EnumSet<Attribute> attributes) {
    this.className = className;
    this.methodName = methodName;
    this.desc = desc;
    this.attributes = Collections.unmodifiableSet(Sets.newEnumSet(attributes, Attribute.class));
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getDesc() {
    return desc;
  }

  public Set<Attribute> getAttributes() {
    return attributes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MethodInfo that = (MethodInfo) o;
    return Objects.equals(className, that.className)
        && Objects.equals(methodName, that.methodName)
        && Objects.equals(desc, that.desc);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, methodName, desc);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("className", className)
        .add("methodName", methodName)
        .add("desc", desc)
        .toString();
  }
}
