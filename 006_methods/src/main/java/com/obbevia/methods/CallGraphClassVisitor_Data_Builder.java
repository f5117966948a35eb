/*
 * Collects the parts of a CallGraphClassVisitor.Data step by step and turns them into an immutable
 * value. Four single-valued attributes (version, callGraph, className, instantiatedTypes) must
 * each be set before build succeeds, and _unsetProperties records which are still missing; the
 * seven collection attributes start empty and may stay empty. Every mutator changes the builder
 * and returns it cast to the Builder subclass for chaining, while getters expose read-only live
 * views. build copies the collections into Guava immutable collections inside Value, and
 * buildPartial does the same into Partial, which keeps its own copy of the missing-attribute set
 * and refuses reads of absent scalars. Both mergeFrom overloads seed this builder from another
 * source, adding to collections rather than replacing them.
 */
package com.obbevia.methods;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the mutable state behind CallGraphClassVisitor.Data.Builder, which extends this class
 * (clear assigns a new Builder to a variable of this type); every mutator ends by casting this to
 * Builder so calls chain on the subclass type.
 */
abstract class CallGraphClassVisitor_Data_Builder {

  /**
   * Copies every attribute of a complete Data into a fresh builder; because mergeFrom(Data) reads
   * all four scalars unconditionally, passing a Partial with an unset scalar throws
   * UnsupportedOperationException from that Partial's getter.
   */
  public static CallGraphClassVisitor.Data.Builder from(CallGraphClassVisitor.Data value) {
    return new CallGraphClassVisitor.Data.Builder()
      .mergeFrom(value);
  }
  /**
   * Used only by Partial.toString; skipNulls drops the nulls that mark unset scalars, so neither a
   * "null" entry nor a doubled separator appears.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();
  /**
   * Stays 0 until setVersion runs; only _unsetProperties tells this default apart from an explicit
   * 0.
   */
  private int version;
  private CallGraph callGraph;
  private String className;
  /**
   * Insertion-ordered, so a built value lists keys in the order they were first put; re-putting an
   * existing key replaces the BitSet but keeps its position.
   */
  private final LinkedHashMap<String, BitSet> cones = new LinkedHashMap<String, BitSet>();
  private final LinkedHashMap<MethodInfo, BitSet> appliesTo = new LinkedHashMap<MethodInfo, BitSet>();
  /**
   * A list, not a set: duplicates and order are kept exactly as added, so each element's index
   * depends on the order of adds.
   */
  private final ArrayList<String> integerToClass = new ArrayList<String>();
  private final LinkedHashMap<String, ClassInfo> classNameToClassInfo = new LinkedHashMap<String, ClassInfo>();
  /**
   * Keyed by class name; one name may hold several methods, even the same method twice, kept in
   * insertion order.
   */
  private final LinkedListMultimap<String, MethodInfo> classToAppliesToMethods = LinkedListMultimap.create();
  private final ArrayList<MethodInfo> reflectedMethods = new ArrayList<MethodInfo>();
  private final LinkedHashMap<String, Integer> classToInteger = new LinkedHashMap<String, Integer>();
  private BitSet instantiatedTypes;
  /**
   * Starts with all four required scalars; each setter removes its entry and only clear puts them
   * back, so build requires this set to be empty.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * The toString names appear in the "Not set: %s" message of build, listed by EnumSet in
   * declaration order, e.g. "Not set: [callGraph, instantiatedTypes]".
   */
  private enum Property {
    VERSION("version"),
    CALL_GRAPH("callGraph"),
    CLASS_NAME("className"),
    INSTANTIATED_TYPES("instantiatedTypes");

    private final String name;

    Property(String name) {
      this.name = name;
    }
    
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * No range check: any int, including 0 and negatives, is accepted and marks version as set.
   */
  public CallGraphClassVisitor.Data.Builder setVersion(int version) {
    this.version = version;
    _unsetProperties.remove(Property.VERSION);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code version} attribute
   */
  public int getVersion() {
    // Throws IllegalStateException until setVersion or a merge has run, so the default 0 is never
    // returned as if it were a real value.
    Preconditions.checkState(!_unsetProperties.contains(Property.VERSION),
          "version not set");
    return version;
  }

  public CallGraphClassVisitor.Data.Builder setCallGraph(CallGraph callGraph) {
    // A null argument throws NullPointerException before any state changes, so the attribute stays
    // unset.
    this.callGraph = Preconditions.checkNotNull(callGraph);
    _unsetProperties.remove(Property.CALL_GRAPH);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code callGraph} attribute
   */
  public CallGraph getCallGraph() {
    Preconditions.checkState(!_unsetProperties.contains(Property.CALL_GRAPH),
          "callGraph not set");
    return callGraph;
  }

  public CallGraphClassVisitor.Data.Builder setClassName(String className) {
    this.className = Preconditions.checkNotNull(className);
    _unsetProperties.remove(Property.CLASS_NAME);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code className} attribute
   */
  public String getClassName() {
    Preconditions.checkState(!_unsetProperties.contains(Property.CLASS_NAME),
          "className not set");
    return className;
  }

  /**
   * A null key or value throws NullPointerException; a duplicate key overwrites the previous
   * BitSet. The BitSet is stored by reference, so later changes the caller makes to it show
   * through in the builder and in built values.
   */
  public CallGraphClassVisitor.Data.Builder putCones(String key, BitSet value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    cones.put(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder putAllCones(Map<? extends String, ? extends BitSet> map) {
    // Entries are added one at a time, so a null key or value partway through throws after the
    // earlier entries have already been stored.
    for (Map.Entry<? extends String, ? extends BitSet> entry : map.entrySet()) {
      putCones(entry.getKey(), entry.getValue());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * Removing an absent key does nothing; only a null key is rejected.
   */
  public CallGraphClassVisitor.Data.Builder removeCones(String key) {
    Preconditions.checkNotNull(key);
    cones.remove(key);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearCones() {
    cones.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code cones} mapping
   */
  public Map<String, BitSet> getCones() {
    // Read-only but live: later puts and removes on this builder are visible through a map
    // obtained earlier.
    return Collections.unmodifiableMap(cones);
  }

  /**
   * Same rules as putCones: nulls rejected, a duplicate MethodInfo key replaces the old BitSet,
   * and key matching follows MethodInfo's equals and hashCode.
   */
  public CallGraphClassVisitor.Data.Builder putAppliesTo(MethodInfo key, BitSet value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    appliesTo.put(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder putAllAppliesTo(Map<? extends MethodInfo, ? extends BitSet> map) {
    for (Map.Entry<? extends MethodInfo, ? extends BitSet> entry : map.entrySet()) {
      putAppliesTo(entry.getKey(), entry.getValue());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder removeAppliesTo(MethodInfo key) {
    Preconditions.checkNotNull(key);
    appliesTo.remove(key);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearAppliesTo() {
    appliesTo.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code appliesTo} mapping
   */
  public Map<MethodInfo, BitSet> getAppliesTo() {
    return Collections.unmodifiableMap(appliesTo);
  }

  /**
   * Appends at the end, so the new element's index equals the list size before the call; adding
   * "A" then "B" to an empty list puts "B" at index 1.
   */
  public CallGraphClassVisitor.Data.Builder addIntegerToClass(String element) {
    this.integerToClass.add(Preconditions.checkNotNull(element));
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder addIntegerToClass(String... elements) {
    // Presizing only avoids repeated growth; a null array throws NullPointerException here before
    // anything is added, while a null element throws after the earlier elements are already in.
    this.integerToClass.ensureCapacity(this.integerToClass.size() + elements.length);
    for (String element : elements) {
      addIntegerToClass(element);
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder addAllIntegerToClass(Iterable<? extends String> elements) {
    // Only a Collection reports its size up front; other Iterables are added without presizing.
    if (elements instanceof Collection<?>) {
      this.integerToClass.ensureCapacity(this.integerToClass.size() + ((Collection<?>) elements).size());
    }
    for (String element : elements) {
      addIntegerToClass(element);
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * Empties the list, so the next add lands at index 0 again.
   */
  public CallGraphClassVisitor.Data.Builder clearIntegerToClass() {
    integerToClass.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code integerToClass} list
   */
  public List<String> getIntegerToClass() {
    // Live read-only view, like getCones.
    return Collections.unmodifiableList(integerToClass);
  }

  /**
   * Nulls rejected; a second put for the same class name replaces the earlier ClassInfo in place.
   */
  public CallGraphClassVisitor.Data.Builder putClassNameToClassInfo(String key, ClassInfo value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    classNameToClassInfo.put(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder putAllClassNameToClassInfo(Map<? extends String, ? extends ClassInfo> map) {
    for (Map.Entry<? extends String, ? extends ClassInfo> entry : map.entrySet()) {
      putClassNameToClassInfo(entry.getKey(), entry.getValue());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder removeClassNameToClassInfo(String key) {
    Preconditions.checkNotNull(key);
    classNameToClassInfo.remove(key);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearClassNameToClassInfo() {
    classNameToClassInfo.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code classNameToClassInfo} mapping
   */
  public Map<String, ClassInfo> getClassNameToClassInfo() {
    return Collections.unmodifiableMap(classNameToClassInfo);
  }

  public CallGraphClassVisitor.Data.Builder putClassToAppliesToMethods(String key, MethodInfo value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    // Unlike the map attributes, a repeated key adds another value instead of replacing; putting
    // ("A", m) twice stores two entries for "A".
    classToAppliesToMethods.put(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * The key is null-checked only inside putClassToAppliesToMethods, so an empty values iterable
   * with a null key adds nothing and throws nothing.
   */
  public CallGraphClassVisitor.Data.Builder putAllClassToAppliesToMethods(String key, Iterable<? extends MethodInfo> values) {
    for (MethodInfo value : values) {
      putClassToAppliesToMethods(key, value);
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder putAllClassToAppliesToMethods(Multimap<? extends String, ? extends MethodInfo> multimap) {
    // asMap groups values by key, so each key's values are appended in their source order through
    // the per-key overload.
    for (Map.Entry<? extends String, ? extends Collection<? extends MethodInfo>> entry : multimap.asMap().entrySet()) {
      putAllClassToAppliesToMethods(entry.getKey(), entry.getValue());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder removeClassToAppliesToMethods(String key, MethodInfo value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    // Removes a single matching key-value pair; if the pair was put twice, one copy remains.
    classToAppliesToMethods.remove(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder removeAllClassToAppliesToMethods(String key) {
    Preconditions.checkNotNull(key);
    // Drops every value under the key; an unknown key leaves the multimap unchanged.
    classToAppliesToMethods.removeAll(key);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearClassToAppliesToMethods() {
    classToAppliesToMethods.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code classToAppliesToMethods} mapping
   */
  public ListMultimap<String, MethodInfo> getClassToAppliesToMethods() {
    // Live read-only view typed as ListMultimap, so get returns a key's values in insertion order.
    return Multimaps.unmodifiableListMultimap(classToAppliesToMethods);
  }

  /**
   * Duplicates are kept; list order is the order of adds.
   */
  public CallGraphClassVisitor.Data.Builder addReflectedMethods(MethodInfo element) {
    this.reflectedMethods.add(Preconditions.checkNotNull(element));
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder addReflectedMethods(MethodInfo... elements) {
    this.reflectedMethods.ensureCapacity(this.reflectedMethods.size() + elements.length);
    for (MethodInfo element : elements) {
      addReflectedMethods(element);
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder addAllReflectedMethods(Iterable<? extends MethodInfo> elements) {
    if (elements instanceof Collection<?>) {
      this.reflectedMethods.ensureCapacity(this.reflectedMethods.size() + ((Collection<?>) elements).size());
    }
    for (MethodInfo element : elements) {
      addReflectedMethods(element);
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearReflectedMethods() {
    reflectedMethods.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code reflectedMethods} list
   */
  public List<MethodInfo> getReflectedMethods() {
    return Collections.unmodifiableList(reflectedMethods);
  }

  /**
   * The int is boxed for storage; a later put for the same key overwrites the number.
   */
  public CallGraphClassVisitor.Data.Builder putClassToInteger(String key, int value) {
    Preconditions.checkNotNull(key);
    classToInteger.put(key, value);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder putAllClassToInteger(Map<? extends String, ? extends Integer> map) {
    for (Map.Entry<? extends String, ? extends Integer> entry : map.entrySet()) {
      // getValue is unboxed to int for the call, so a null Integer value throws
      // NullPointerException here, after earlier entries were stored.
      putClassToInteger(entry.getKey(), entry.getValue());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder removeClassToInteger(String key) {
    Preconditions.checkNotNull(key);
    classToInteger.remove(key);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder clearClassToInteger() {
    classToInteger.clear();
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code classToInteger} mapping
   */
  public Map<String, Integer> getClassToInteger() {
    return Collections.unmodifiableMap(classToInteger);
  }

  /**
   * Stored by reference like the BitSets in the maps; the builder does not copy it.
   */
  public CallGraphClassVisitor.Data.Builder setInstantiatedTypes(BitSet instantiatedTypes) {
    this.instantiatedTypes = Preconditions.checkNotNull(instantiatedTypes);
    _unsetProperties.remove(Property.INSTANTIATED_TYPES);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * @return The value of the {@code instantiatedTypes} attribute
   */
  public BitSet getInstantiatedTypes() {
    // Throws IllegalStateException until setInstantiatedTypes or a merge sets it; once set it is
    // never null because the setter rejects null.
    Preconditions.checkState(!_unsetProperties.contains(Property.INSTANTIATED_TYPES),
          "instantiatedTypes not set");
    return instantiatedTypes;
  }

  /**
   * Scalars are overwritten, while collections are merged: keys from value replace matching map
   * keys here, and list and multimap entries are appended, so integerToClass ["X"] merged with
   * ["X", "Y"] becomes ["X", "X", "Y"]. Every getter of value is called, so value must have all
   * four scalars set.
   */
  public CallGraphClassVisitor.Data.Builder mergeFrom(CallGraphClassVisitor.Data value) {
    setVersion(value.getVersion());
    setCallGraph(value.getCallGraph());
    setClassName(value.getClassName());
    putAllCones(value.getCones());
    putAllAppliesTo(value.getAppliesTo());
    addAllIntegerToClass(value.getIntegerToClass());
    putAllClassNameToClassInfo(value.getClassNameToClassInfo());
    putAllClassToAppliesToMethods(value.getClassToAppliesToMethods());
    addAllReflectedMethods(value.getReflectedMethods());
    putAllClassToInteger(value.getClassToInteger());
    setInstantiatedTypes(value.getInstantiatedTypes());
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  public CallGraphClassVisitor.Data.Builder mergeFrom(CallGraphClassVisitor.Data.Builder template) {
    // Reads the template's missing-attribute set directly so unset scalars can be skipped instead
    // of triggering the IllegalStateException its getters throw.
    EnumSet<Property> _templateUnset = ((CallGraphClassVisitor_Data_Builder) template)._unsetProperties;
    // A scalar unset in the template leaves this builder's own value and set-state untouched; only
    // scalars the template has set are copied.
    if (!_templateUnset.contains(Property.VERSION)) {
      setVersion(template.getVersion());
    }
    if (!_templateUnset.contains(Property.CALL_GRAPH)) {
      setCallGraph(template.getCallGraph());
    }
    if (!_templateUnset.contains(Property.CLASS_NAME)) {
      setClassName(template.getClassName());
    }
    // Collections are always merged as in mergeFrom(Data), reading the template's backing
    // collections rather than its read-only views.
    putAllCones(((CallGraphClassVisitor_Data_Builder) template).cones);
    putAllAppliesTo(((CallGraphClassVisitor_Data_Builder) template).appliesTo);
    addAllIntegerToClass(((CallGraphClassVisitor_Data_Builder) template).integerToClass);
    putAllClassNameToClassInfo(((CallGraphClassVisitor_Data_Builder) template).classNameToClassInfo);
    putAllClassToAppliesToMethods(((CallGraphClassVisitor_Data_Builder) template).classToAppliesToMethods);
    addAllReflectedMethods(((CallGraphClassVisitor_Data_Builder) template).reflectedMethods);
    putAllClassToInteger(((CallGraphClassVisitor_Data_Builder) template).classToInteger);
    if (!_templateUnset.contains(Property.INSTANTIATED_TYPES)) {
      setInstantiatedTypes(template.getInstantiatedTypes());
    }
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /** Clears all attributes. */
  public CallGraphClassVisitor.Data.Builder  clear() {
    // A fresh builder supplies the default field values and the full unset set, so clear matches
    // the field initializers without repeating them.
    CallGraphClassVisitor_Data_Builder _template = new CallGraphClassVisitor.Data.Builder();
    version = _template.version;
    callGraph = _template.callGraph;
    className = _template.className;
    // The final collections are emptied in place, so views returned by earlier getter calls now
    // show empty contents.
    cones.clear();
    appliesTo.clear();
    integerToClass.clear();
    classNameToClassInfo.clear();
    classToAppliesToMethods.clear();
    reflectedMethods.clear();
    classToInteger.clear();
    instantiatedTypes = _template.instantiatedTypes;
    // Refilling from the fresh builder marks all four scalars unset again, so build fails until
    // they are set anew.
    _unsetProperties.clear();
    _unsetProperties.addAll(_template._unsetProperties);
    return (CallGraphClassVisitor.Data.Builder) this;
  }

  /**
   * Builds an instance.
   * @throws IllegalStateException if any attributes are missing
   */
  public CallGraphClassVisitor.Data build() {
    // Fails with an IllegalStateException naming every missing scalar; empty collections never
    // cause a failure.
    Preconditions.checkState(_unsetProperties.isEmpty(), "Not set: %s", _unsetProperties);
    // The collections are copied, so the builder can be changed or cleared afterwards without
    // affecting the returned value.
    return new Value(this);
  }

  /**
   * Builds actual instance. Bypasses attributes check
   */
  @VisibleForTesting
  public CallGraphClassVisitor.Data buildPartial() {
    // Skips the check: unset scalars keep their defaults (0 or null) and the Partial's getters
    // refuse to return them.
    return new Partial(this);
  }

  /**
   * Complete immutable Data produced by build; its constructor is private, so instances come only
   * from this builder.
   */
  private static final class Value
      implements CallGraphClassVisitor.Data {
    private final int version;
    private final CallGraph callGraph;
    private final String className;
    private final Map<String, BitSet> cones;
    private final Map<MethodInfo, BitSet> appliesTo;
    private final List<String> integerToClass;
    private final Map<String, ClassInfo> classNameToClassInfo;
    private final Multimap<String, MethodInfo> classToAppliesToMethods;
    private final Collection<MethodInfo> reflectedMethods;
    private final Map<String, Integer> classToInteger;
    private final BitSet instantiatedTypes;

    /**
     * Guava copyOf copies the containers but not their elements, so the BitSet values and
     * callGraph are the same objects the builder held; the builder's iteration order is preserved.
     */
    private Value(CallGraphClassVisitor_Data_Builder builder) {
      this.version = builder.version;
      this.callGraph = builder.callGraph;
      this.className = builder.className;
      this.cones = ImmutableMap.copyOf(builder.cones);
      this.appliesTo = ImmutableMap.copyOf(builder.appliesTo);
      this.integerToClass = ImmutableList.copyOf(builder.integerToClass);
      this.classNameToClassInfo = ImmutableMap.copyOf(builder.classNameToClassInfo);
      // ImmutableListMultimap keeps duplicate pairs and per-key order; the cast widens it to the
      // field's Multimap type.
      this.classToAppliesToMethods = (Multimap<String, MethodInfo>) ImmutableListMultimap.copyOf(builder.classToAppliesToMethods);
      this.reflectedMethods = ImmutableList.copyOf(builder.reflectedMethods);
      this.classToInteger = ImmutableMap.copyOf(builder.classToInteger);
      // Assigned directly, so this BitSet object is shared with the builder rather than copied.
      this.instantiatedTypes = builder.instantiatedTypes;
    }

    /**
     * @return The value of the {@code version} attribute
     */
    @Override
    public int getVersion() {
      return version;
    }

    /**
     * @return The value of the {@code callGraph} attribute
     */
    @Override
    public CallGraph getCallGraph() {
      return callGraph;
    }

    /**
     * @return The value of the {@code className} attribute
     */
    @Override
    public String getClassName() {
      return className;
    }

    /**
     * @return The value of the {@code cones} mapping
     */
    @Override
    public Map<String, BitSet> getCones() {
      return cones;
    }

    /**
     * @return The value of the {@code appliesTo} mapping
     */
    @Override
    public Map<MethodInfo, BitSet> getAppliesTo() {
      return appliesTo;
    }

    /**
     * @return The value of the {@code integerToClass} list
     */
    @Override
    public List<String> getIntegerToClass() {
      return integerToClass;
    }

    /**
     * @return The value of the {@code classNameToClassInfo} mapping
     */
    @Override
    public Map<String, ClassInfo> getClassNameToClassInfo() {
      return classNameToClassInfo;
    }

    /**
     * @return The value of the {@code classToAppliesToMethods} mapping
     */
    @Override
    public Multimap<String, MethodInfo> getClassToAppliesToMethods() {
      return classToAppliesToMethods;
    }

    /**
     * @return The value of the {@code reflectedMethods} collection
     */
    @Override
    public Collection<MethodInfo> getReflectedMethods() {
      return reflectedMethods;
    }

    /**
     * @return The value of the {@code classToInteger} mapping
     */
    @Override
    public Map<String, Integer> getClassToInteger() {
      return classToInteger;
    }

    /**
     * @return The value of the {@code instantiatedTypes} attribute
     */
    @Override
    public BitSet getInstantiatedTypes() {
      return instantiatedTypes;
    }

    /**
     * This instance is equal to all instances of {@code Data} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // Only another Value can be equal; a Partial with identical attributes compares unequal
      // because its class differs.
      return another instanceof Value
          && equalTo((Value) another);
    }

    private boolean equalTo(Value another) {
      // version is compared with ==, the rest with Objects.equals, so list attributes must match
      // in order while the maps match regardless of order.
      return version == another.version
          && Objects.equals(callGraph, another.callGraph)
          && Objects.equals(className, another.className)
          && Objects.equals(cones, another.cones)
          && Objects.equals(appliesTo, another.appliesTo)
          && Objects.equals(integerToClass, another.integerToClass)
          && Objects.equals(classNameToClassInfo, another.classNameToClassInfo)
          && Objects.equals(classToAppliesToMethods, another.classToAppliesToMethods)
          && Objects.equals(reflectedMethods, another.reflectedMethods)
          && Objects.equals(classToInteger, another.classToInteger)
          && Objects.equals(instantiatedTypes, another.instantiatedTypes);
    }

    /**
     * Computes a hash code from attributes: {@code version}, {@code callGraph}, {@code className}, {@code cones}, {@code appliesTo}, {@code integerToClass}, {@code classNameToClassInfo}, {@code classToAppliesToMethods}, {@code reflectedMethods}, {@code classToInteger}, {@code instantiatedTypes}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      // Hashes the same eleven attributes that equalTo compares, so equal values get equal hash
      // codes; version is boxed for Objects.hash.
      return Objects.hash(version, callGraph, className, cones, appliesTo, integerToClass, classNameToClassInfo, classToAppliesToMethods, reflectedMethods, classToInteger, instantiatedTypes);
    }

    /**
     * Prints the immutable value {@code Data} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // Prints every attribute in declaration order; build guarantees all scalars are set, so none
      // is omitted.
      return new StringBuilder("Data{")
          .append("version=").append(version)
          .append(", ").append("callGraph=").append(callGraph)
          .append(", ").append("className=").append(className)
          .append(", ").append("cones=").append(cones)
          .append(", ").append("appliesTo=").append(appliesTo)
          .append(", ").append("integerToClass=").append(integerToClass)
          .append(", ").append("classNameToClassInfo=").append(classNameToClassInfo)
          .append(", ").append("classToAppliesToMethods=").append(classToAppliesToMethods)
          .append(", ").append("reflectedMethods=").append(reflectedMethods)
          .append(", ").append("classToInteger=").append(classToInteger)
          .append(", ").append("instantiatedTypes=").append(instantiatedTypes)
          .append("}").toString();
    }
  }

  /**
   * Data returned by buildPartial; it remembers which scalars were unset and throws
   * UnsupportedOperationException when one is read, while the collection getters always succeed.
   */
  private static final class Partial
      implements CallGraphClassVisitor.Data {
    private final int version;
    private final CallGraph callGraph;
    private final String className;
    private final Map<String, BitSet> cones;
    private final Map<MethodInfo, BitSet> appliesTo;
    private final List<String> integerToClass;
    private final Map<String, ClassInfo> classNameToClassInfo;
    private final Multimap<String, MethodInfo> classToAppliesToMethods;
    private final Collection<MethodInfo> reflectedMethods;
    private final Map<String, Integer> classToInteger;
    private final BitSet instantiatedTypes;
    /**
     * This snapshot's own record of missing scalars, taken at construction.
     */
    private final EnumSet<Property> _unsetProperties;

    Partial(CallGraphClassVisitor_Data_Builder builder) {
      this.version = builder.version;
      this.callGraph = builder.callGraph;
      this.className = builder.className;
      this.cones = ImmutableMap.copyOf(builder.cones);
      this.appliesTo = ImmutableMap.copyOf(builder.appliesTo);
      this.integerToClass = ImmutableList.copyOf(builder.integerToClass);
      this.classNameToClassInfo = ImmutableMap.copyOf(builder.classNameToClassInfo);
      this.classToAppliesToMethods = (Multimap<String, MethodInfo>) ImmutableListMultimap.copyOf(builder.classToAppliesToMethods);
      this.reflectedMethods = ImmutableList.copyOf(builder.reflectedMethods);
      this.classToInteger = ImmutableMap.copyOf(builder.classToInteger);
      this.instantiatedTypes = builder.instantiatedTypes;
      // Cloned because the builder's set keeps changing as setters run; sharing it would let later
      // builder calls change what this value reports.
      this._unsetProperties = builder._unsetProperties.clone();
    }

    /**
     * @return The value of the {@code version} attribute
     * @throws UnsupportedOperationException if the attribute is unset
     */
    @Override
    public int getVersion() {
      // Throws UnsupportedOperationException, not the builder's IllegalStateException, for an
      // unset scalar.
      if (_unsetProperties.contains(Property.VERSION)) {
        throw new UnsupportedOperationException("version not set");
      }
      return version;
    }

    /**
     * @return The value of the {@code callGraph} attribute
     * @throws UnsupportedOperationException if the attribute is unset
     */
    @Override
    public CallGraph getCallGraph() {
      if (_unsetProperties.contains(Property.CALL_GRAPH)) {
        throw new UnsupportedOperationException("callGraph not set");
      }
      return callGraph;
    }

    /**
     * @return The value of the {@code className} attribute
     * @throws UnsupportedOperationException if the attribute is unset
     */
    @Override
    public String getClassName() {
      if (_unsetProperties.contains(Property.CLASS_NAME)) {
        throw new UnsupportedOperationException("className not set");
      }
      return className;
    }

    /**
     * @return The value of the {@code cones} mapping
     */
    @Override
    public Map<String, BitSet> getCones() {
      return cones;
    }

    /**
     * @return The value of the {@code appliesTo} mapping
     */
    @Override
    public Map<MethodInfo, BitSet> getAppliesTo() {
      return appliesTo;
    }

    /**
     * @return The value of the {@code integerToClass} list
     */
    @Override
    public List<String> getIntegerToClass() {
      return integerToClass;
    }

    /**
     * @return The value of the {@code classNameToClassInfo} mapping
     */
    @Override
    public Map<String, ClassInfo> getClassNameToClassInfo() {
      return classNameToClassInfo;
    }

    /**
     * @return The value of the {@code classToAppliesToMethods} mapping
     */
    @Override
    public Multimap<String, MethodInfo> getClassToAppliesToMethods() {
      return classToAppliesToMethods;
    }

    /**
     * @return The value of the {@code reflectedMethods} collection
     */
    @Override
    public Collection<MethodInfo> getReflectedMethods() {
      return reflectedMethods;
    }

    /**
     * @return The value of the {@code classToInteger} mapping
     */
    @Override
    public Map<String, Integer> getClassToInteger() {
      return classToInteger;
    }

    /**
     * @return The value of the {@code instantiatedTypes} attribute
     * @throws UnsupportedOperationException if the attribute is unset
     */
    @Override
    public BitSet getInstantiatedTypes() {
      if (_unsetProperties.contains(Property.INSTANTIATED_TYPES)) {
        throw new UnsupportedOperationException("instantiatedTypes not set");
      }
      return instantiatedTypes;
    }

    /**
     * This instance is equal to all instances of {@code Data} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // Only Partial instances compare; a Partial never equals a Value.
      return another instanceof Partial
          && equalTo((Partial) another);
    }

    /**
     * Also compares the unset sets, so two partials with the same field values but different
     * missing attributes are unequal, e.g. one with version explicitly 0 and one with version
     * unset.
     */
    private boolean equalTo(Partial another) {
      return version == another.version
          && Objects.equals(callGraph, another.callGraph)
          && Objects.equals(className, another.className)
          && Objects.equals(cones, another.cones)
          && Objects.equals(appliesTo, another.appliesTo)
          && Objects.equals(integerToClass, another.integerToClass)
          && Objects.equals(classNameToClassInfo, another.classNameToClassInfo)
          && Objects.equals(classToAppliesToMethods, another.classToAppliesToMethods)
          && Objects.equals(reflectedMethods, another.reflectedMethods)
          && Objects.equals(classToInteger, another.classToInteger)
          && Objects.equals(instantiatedTypes, another.instantiatedTypes)
          && Objects.equals(_unsetProperties, another._unsetProperties);
    }

    /**
     * Computes a hash code from attributes: {@code version}, {@code callGraph}, {@code className}, {@code cones}, {@code appliesTo}, {@code integerToClass}, {@code classNameToClassInfo}, {@code classToAppliesToMethods}, {@code reflectedMethods}, {@code classToInteger}, {@code instantiatedTypes}, {@link Partial#_unsetProperties}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      // Includes _unsetProperties so the hash stays consistent with equalTo.
      return Objects.hash(version, callGraph, className, cones, appliesTo, integerToClass, classNameToClassInfo, classToAppliesToMethods, reflectedMethods, classToInteger, instantiatedTypes, _unsetProperties);
    }

    /**
     * Prints the immutable value {@code Data} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // Unset scalars map to null and are dropped by COMMA_JOINER, so a partial with only
      // className "Foo" set prints as "partial Data{className=Foo, cones={}, ...}" with no version
      // or instantiatedTypes entries.
      return "partial Data{"
          + CallGraphClassVisitor_Data_Builder.COMMA_JOINER.join(new Object[] {
              !_unsetProperties.contains(Property.VERSION) ? "version=" + version : null,
              !_unsetProperties.contains(Property.CALL_GRAPH) ? "callGraph=" + callGraph : null,
              !_unsetProperties.contains(Property.CLASS_NAME) ? "className=" + className : null,
              "cones=" + cones,
              "appliesTo=" + appliesTo,
              "integerToClass=" + integerToClass,
              "classNameToClassInfo=" + classNameToClassInfo,
              "classToAppliesToMethods=" + classToAppliesToMethods,
              "reflectedMethods=" + reflectedMethods,
              "classToInteger=" + classToInteger,
              !_unsetProperties.contains(Property.INSTANTIATED_TYPES) ? "instantiatedTypes=" + instantiatedTypes : null
            })
          + "}";
    }
  }
}
