package com.obbevia.methods;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The methods one scanned class defines, looked up by name and descriptor without return type.
 */
class ClassInfo {

  private final ImmutableMap<String, MethodInfo> methods;

  /**
   * A bridge method shares its name and stripped descriptor with the method it bridges to; the
   * one that is not synthetic is kept.
   */
  ClassInfo(Collection<MethodInfo> methods) {
    Map<String, MethodInfo> byKey = new LinkedHashMap<>();
    for (MethodInfo method : methods) {
      String key = key(method.getMethodName(), method.getDesc());
      MethodInfo previous = byKey.get(key);
      if (previous == null || previous.getAttributes().contains(MethodInfo.Attribute.SYNTHETIC)) {
        byKey.put(key, method);
      }
    }
    this.methods = ImmutableMap.copyOf(byKey);
  }

  /**
   * Returns null when the class defines no such method.
   */
  MethodInfo getMethodFromNameAndDesc(String name, String strippedDesc) {
    return methods.get(key(name, strippedDesc));
  }

  Collection<MethodInfo> getMethods() {
    return methods.values();
  }

  private static String key(String name, String strippedDesc) {
    return name + strippedDesc;
  }
}
