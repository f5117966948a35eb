package com.obbevia.bytecode;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Multiset;
import com.google.common.primitives.Ints;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Conversions between the plain and hashed fingerprints, diff helpers and the SHA-256 digests
 * the hashed fingerprints are made of.
 */
final class Util {

    private Util() {
    }

    static ImmutableMap<String, MethodFingerprint> immutableMapConstruct(final Map<String, List<Integer>> methodsMap) {
        final ImmutableMap.Builder<String, MethodFingerprint> builder = new ImmutableMap.Builder<>();
        for (Map.Entry<String, List<Integer>> entry : methodsMap.entrySet()) {
            builder.put(entry.getKey(), new MethodFingerprint(ImmutableList.copyOf(entry.getValue())));
        }
        return builder.build();
    }

    /**
     * The hashed keys cannot be turned back into names, so they become their decimal strings.
     */
    static ImmutableMap<String, MethodFingerprint> immutableMapInttoString(final ImmutableMap<Integer, HashedMethodFingerprint> methodsMap) {
        final ImmutableMap.Builder<String, MethodFingerprint> builder = new ImmutableMap.Builder<>();
        for (Map.Entry<Integer, HashedMethodFingerprint> entry : methodsMap.entrySet()) {
            builder.put(entry.getKey().toString(), new MethodFingerprint(entry.getValue().getOpCodes()));
        }
        return builder.build();
    }

    static ImmutableSet<String> immutableSetInttoString(final ImmutableSet<Integer> set) {
        final ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<>();
        for (Integer i : set) {
            builder.add(i.toString());
        }
        return builder.build();
    }

    /**
     * The items of {@code after} that {@code before} lacks, in the order of {@code after}. Each
     * occurrence counts, so an opcode found twice in {@code after} and once in {@code before} is
     * added once.
     */
    static <T> ImmutableList<T> addedItems(final Collection<T> before, final Collection<T> after) {
        final Multiset<T> remaining = HashMultiset.create(before);
        final ImmutableList.Builder<T> added = new ImmutableList.Builder<>();
        for (T item : after) {
            if (!remaining.remove(item)) {
                added.add(item);
            }
        }
        return added.build();
    }

    /**
     * The methods found in both maps whose opcodes differ, each with its diff from {@code before}
     * to {@code after}.
     */
    static ImmutableMap<String, MethodDiffInfo> changedMethods(final ImmutableMap<String, MethodFingerprint> before,
                                                                final ImmutableMap<String, MethodFingerprint> after) {
        final ImmutableMap.Builder<String, MethodDiffInfo> changed = new ImmutableMap.Builder<>();
        for (Map.Entry<String, MethodFingerprint> entry : before.entrySet()) {
            final MethodFingerprint other = after.get(entry.getKey());
            if (other != null && !entry.getValue().getOpCodes().equals(other.getOpCodes())) {
                changed.put(entry.getKey(), entry.getValue().diffMethod(other));
            }
        }
        return changed.build();
    }

    static byte[] hashInts(final Iterable<Integer> ints) {
        final MessageDigest digest = DigestUtils.getSha256Digest();
        for (Integer i : ints) {
            digest.update(Ints.toByteArray(i));
        }
        return digest.digest();
    }

    static byte[] hashBytes(final List<byte[]> bytes) {
        final MessageDigest digest = DigestUtils.getSha256Digest();
        for (byte[] b : bytes) {
            digest.update(b);
        }
        return digest.digest();
    }

    /**
     * Method keys become their {@code String.hashCode()}; of two keys with the same hash code
     * the later one is kept.
     */
    static ImmutableSortedMap<Integer, HashedMethodFingerprint> immutableMapStringtoImmutableSortedMapInt(final ImmutableMap<String, MethodFingerprint> methodsMap) {
        final TreeMap<Integer, HashedMethodFingerprint> hashed = new TreeMap<>();
        for (Map.Entry<String, MethodFingerprint> entry : methodsMap.entrySet()) {
            hashed.put(entry.getKey().hashCode(), new HashedMethodFingerprint(entry.getValue()));
        }
        return ImmutableSortedMap.copyOfSorted(hashed);
    }

    static ImmutableSortedSet<Integer> immutableSetStringtoImmutableSortedSetInt(final ImmutableSet<String> set) {
        final ImmutableSortedSet.Builder<Integer> builder = ImmutableSortedSet.naturalOrder();
        for (String s : set) {
            builder.add(s.hashCode());
        }
        return builder.build();
    }
}
